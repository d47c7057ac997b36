/*
 * A callback that answers a yes-or-no question each time get is called.
 */
package com.callanex.streamlab;

public interface BooleanCheck {
  boolean get();
}
