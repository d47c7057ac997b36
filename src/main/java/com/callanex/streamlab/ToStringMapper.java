package com.callanex.streamlab;

import java.util.function.Function;

/**
 * This is a raw Function. Input that is not an Items.Item throws ClassCastException.
 */
public final class ToStringMapper implements Function {
    @Override
    public final Object apply(Object input) {
        return ((Items.Item) input).toString();
    }
}
