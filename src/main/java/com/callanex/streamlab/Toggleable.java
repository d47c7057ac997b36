/*
 * Single-method contract reporting whether the implementer is enabled.
 */
package com.callanex.streamlab;

public interface Toggleable {
    boolean isEnabled();
}
