package org.galvirio.ccs.monitor;

/**
 * A monitoring line. It has no members of its own; the deprecated
 * {@code org.galvirio.ccs.subsystem.monitor.Line} still extends it.
 */
public class Line {
}
