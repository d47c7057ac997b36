/*
 * Applies a chosen theme. When the value differs from the current one, it stores it as ui_theme
 * and notifies the app state with "theme"; choosing the current theme does nothing.
 */
package com.callanex.streamlab;

import android.view.View;

public final class ThemeOptionClickListener implements View.OnClickListener {
    public final int current;
    public final SettingsScreen owner;
    public final int value;

    public ThemeOptionClickListener(SettingsScreen settingsScreen, int n, int n2) {
        this.owner = settingsScreen;
        this.value = n;
        this.current = n2;
    }

    @Override
    public final void onClick(View view) {
        int n = this.value;
        if (n == this.current) {
            return;
        }
        this.owner.prefs.edit().putInt("ui_theme", n).apply();
        this.owner.appState.onSettingChanged("theme");
    }
}
