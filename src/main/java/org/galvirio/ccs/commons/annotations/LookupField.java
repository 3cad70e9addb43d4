package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the agent fills with a component of the field's type found in its tree (or,
 * for a List field, with every component of the element type).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LookupField {

    /**
     * Where to look for the component.
     */
    enum Strategy {
        TREE
    }

    Strategy strategy() default Strategy.TREE;
}
