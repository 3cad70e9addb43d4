package org.galvirio.ccs.utilities.dispatch;

/**
 * Code to run when a call back arrives.
 */
public interface Invoker {

    Object invoke(Object... args) throws Exception;
}
