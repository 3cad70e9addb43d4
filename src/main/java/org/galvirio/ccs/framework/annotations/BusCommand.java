package org.galvirio.ccs.framework.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to add to a method to expose it as a command on the
 * command/reply bus.
 */
@Documented
@Target({ElementType.METHOD})
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface BusCommand {

    /**
     * Use this to set names for each of the arguments of the command.
     */
    String[] argNames() default {};

    /**
     * Add an extra bit of documentation for the command here.
     */
    String doc() default "";

    /**
     * Should the config facade call this command?
     */
    boolean configFacade() default false;

}
