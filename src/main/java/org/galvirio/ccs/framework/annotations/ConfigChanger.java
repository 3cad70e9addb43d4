package org.galvirio.ccs.framework.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to label a method that will be called by the framework
 * when corresponding managed property changes its value. This method should
 * have the same signature as the property setter method.
 *
 *
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigChanger {

    /**
     * @return names of the parameters of the method signature.
     */
    String[] argNames() default {};

    /**
     * @return Documentation of the method include description of parameters.
     */
    String doc() default "";

    /**
     * @return the name of the corresponding property. If not set the name would
     * be detected from the method name. E.g. for the setter method
     * setExposureTime the property would be guessed as exposureTime.
     */
    String propertyName() default "";
}
