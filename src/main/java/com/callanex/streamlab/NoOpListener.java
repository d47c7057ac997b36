package com.callanex.streamlab;

public final class NoOpListener implements ProgressListener, ValueProvider {
    @Override
    public void onProgress(long current, long total) {
    }

    @Override
    public String getValue() {
        // Progress updates are ignored; the value is the exit report from AppInitializer.
        return AppInitializer.buildExitReport();
    }
}
