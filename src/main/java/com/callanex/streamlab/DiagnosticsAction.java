package com.callanex.streamlab;

public final class DiagnosticsAction implements ValueProvider, BooleanCheck {
    public final MainActivity activity;

    public DiagnosticsAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getValue() {
        int counter = MainActivity.counter;
        return activity.buildDiagnosticReport();
    }

    /**
     * Reports cancellation once the activity is destroyed or the current thread is interrupted.
     */
    @Override
    public boolean get() {
        int counter = MainActivity.counter;
        return activity.isDestroyed() || Thread.currentThread().isInterrupted();
    }
}
