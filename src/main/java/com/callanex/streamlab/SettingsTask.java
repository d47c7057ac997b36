/*
 * Runnable that applies one settings action to a SettingsScreen according to kind: saving the
 * interface language, opening a group page, or asking to rename a group by its channel index.
 */
package com.callanex.streamlab;

import android.content.SharedPreferences;

import java.util.List;

public final class SettingsTask implements Runnable {
    public final SettingsScreen owner;
    public final String value;
    public final int kind;

    public SettingsTask(SettingsScreen owner, String value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        SettingsScreen owner = this.owner;
        switch (this.kind) {
            case 0:
                SharedPreferences prefs = owner.prefs;
                String oldLanguage = prefs.getString("ui_language", "system");
                String newLanguage = this.value;
                // Writes and notifies only on a real change; when nothing is saved, "system"
                // counts as the old value.
                if (!newLanguage.equals(oldLanguage)) {
                    prefs.edit().putString("ui_language", newLanguage).apply();
                    owner.appState.onSettingChanged("language");
                    return;
                }
                return;
            case 1:
                owner.showPage("group:" + this.value);
                return;
            default:
                List<ChannelInfo> channels = owner.channels;
                // The index sent belongs to the first channel in that group, e.g.
                // "rename_group:3"; if no channel has that group, nothing happens.
                for (int i = 0; i < channels.size(); i++) {
                    ChannelInfo channel = channels.get(i);
                    String group = channel.group;
                    if (this.value.equals(group)) {
                        owner.appState.showMessage("rename_group:" + i);
                        return;
                    }
                }
                return;
        }
    }
}
