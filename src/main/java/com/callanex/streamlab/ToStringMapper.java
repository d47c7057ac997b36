package com.callanex.streamlab;

import java.util.function.Function;

/**
 * This is a raw Function that maps any input to its toString().
 */
public final class ToStringMapper implements Function {
    @Override
    public final Object apply(Object input) {
        return input.toString();
    }
}
