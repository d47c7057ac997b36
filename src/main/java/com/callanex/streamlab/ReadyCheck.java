/*
 * Single-method contract reporting whether the implementer is ready.
 */
package com.callanex.streamlab;

public interface ReadyCheck {
    boolean isReady();
}
