/*
 * Receives switch results from SettingsScreen: kind 0 handles parental control, kind 1 the home
 * screen's recent group and other kinds its favorites group.
 */
package com.callanex.streamlab;

public final class SettingToggleListener implements ResultCallback {
    public final int kind;
    public final SettingsScreen owner;

    public SettingToggleListener(SettingsScreen owner, int kind) {
        this.kind = kind;
        this.owner = owner;

    }

    @Override public final void onResult(boolean enabled) { switch (kind) { case 0: {
                SettingsScreen owner = this.owner;
                ParentLockManager lock = owner.parentalControl;
                // Without a PIN the value is not saved; the parents page opens and the set-PIN
                // dialog starts instead.
                if (!lock.hasPin()) {
                    owner.showPage("parents");
                    lock.showSetPinDialog(new SettingsNavigator(owner, 10));
                } else {
                    owner.prefs.edit().putBoolean("parent_enabled", enabled).apply();
                    owner.appState.refreshMenu();
                    owner.showPage("parents");
                }
                break; } case 1:
                owner.updateStringSet("home_hidden_groups", "@recent", !enabled); break;
            // Both home-group cases pass !enabled, so turning a switch on sends false for @recent
            // or @favorites.
            default:
                owner.updateStringSet("home_hidden_groups", "@favorites", !enabled); break; } }
}
