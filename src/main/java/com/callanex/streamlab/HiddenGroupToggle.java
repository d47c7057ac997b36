/*
 * Receives a settings switch's new state and stores it by kind. Kinds 0 and 2 pass the inverted
 * state for the key to updateStringSet on two different sets, and kind 1 writes a boolean
 * preference. Any other kind defers the change until the parental PIN step completes.
 */
package com.callanex.streamlab;

/** Handles one settings switch: hidden groups, a boolean preference or parent-protected groups. */
public final class HiddenGroupToggle implements ResultCallback {
    public final int kind;
    public final SettingsScreen owner;
    public final String key;

    public HiddenGroupToggle(SettingsScreen owner, String key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void onResult(boolean enabled) {
        switch (kind) {
            case 0:
                owner.updateStringSet("home_hidden_groups", key, !enabled);
                return;
            case 1:
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // menu refresh already sees the new value.
                owner.prefs.edit().putBoolean(key, enabled).apply();
                owner.appState.refreshMenu();
                return;
            case 2:
                owner.updateStringSet("hidden_groups", key, !enabled);
                return;
            default:
        }
        // Changing protected groups needs a parent PIN; set one first if none exists
        BackgroundTask4 change =
                new BackgroundTask4(owner, "parent_groups", key, enabled);
        ParentLockManager lock = owner.parentalControl;
        if (!lock.hasPin()) {
            lock.showSetPinDialog(change);
        } else {
            lock.requestParentPin(
                    "修改受保护的频道或分组", true, change, null);
        }
    }
}
