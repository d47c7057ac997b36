/*
 * Adapts MainActivity so a caller can get the diagnostic report as a value, and a boolean check
 * that is true once the activity is destroyed or the thread is interrupted.
 */
package com.callanex.streamlab;

public final class DiagnosticsAction implements ValueProvider, BooleanCheck {
    public final MainActivity activity;

    public DiagnosticsAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getValue() {
        return activity.buildDiagnosticReport();
    }

    @Override
    public boolean get() {
        return activity.isDestroyed() || Thread.currentThread().isInterrupted();
    }
}
