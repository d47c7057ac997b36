package com.callanex.streamlab;

public final class PrefIntSaver implements Runnable {
    public final SettingsScreen target;
    public final int value;
    public final int expected;
    public final String key;

    public PrefIntSaver(SettingsScreen target, int value, int expected, String key) {
        this.target = target;
        this.value = value;
        this.expected = expected;
        this.key = key;
    }

    @Override
    public final void run() {
        SettingsScreen screen = target;
        int value = this.value;
        // Choosing the value already in effect writes nothing and sends no change notification.
        if (value == expected) {
            return;
        }
        screen.prefs.edit().putInt(key, value).apply();
        screen.appState.onSettingChanged(screen.currentPage);
    }
}
