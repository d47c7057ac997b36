/*
 * Holds two plain flags, ready and active, with no methods or locking.
 */
package com.callanex.streamlab;

public final class TransitionGuard {
    public boolean ready;
    public boolean active;
}
