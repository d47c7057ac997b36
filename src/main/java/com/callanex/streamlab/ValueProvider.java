/*
 * Single-method interface for anything that supplies a string value on request.
 */
package com.callanex.streamlab;

public interface ValueProvider {
    String getValue();
}
