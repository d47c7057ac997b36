/*
 * A checked exception that carries only a message string.
 */
package com.callanex.streamlab;

public final class ValidationException extends Exception {
    public ValidationException(String msg) {
        super(msg);
    }
}
