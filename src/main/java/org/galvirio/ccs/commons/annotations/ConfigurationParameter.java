package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a configuration parameter, loaded and saved by the configuration service.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationParameter {

    /**
     * @return true for a parameter that is only set at startup
     */
    boolean isFinal() default false;

    /**
     * @return the configuration category
     */
    String category() default "";

    /**
     * @return the largest size of a collection, map or array value; 0 means no limit
     */
    int maxLength() default 0;
}
