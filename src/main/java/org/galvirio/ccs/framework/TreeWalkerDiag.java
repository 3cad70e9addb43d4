package org.galvirio.ccs.framework;

/**
 * Diagnosis returned by a component visited in a tree walk.
 */
public enum TreeWalkerDiag {
    GO
}
