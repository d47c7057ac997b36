/*
 * Callback reporting that the item at a position changed its checked state.
 */
package com.callanex.streamlab;

public interface ItemChangeListener {
    void onItemChanged(int position, boolean checked);
}
