/*
 * Declares a deprecated marker annotation with no elements, which reflection can read at runtime.
 */
package org.galvirio.ccs.localdb;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With no target restriction, it can mark most kinds of declaration.
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface Trending {

}
