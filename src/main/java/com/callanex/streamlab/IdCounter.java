/*
 * Hands out increasing ids starting at 1, clearing the label each time.
 */
package com.callanex.streamlab;

public final class IdCounter {
    public long counter;
    public String label;

    public long next() {
        this.label = "";
        return ++this.counter;
    }
}
