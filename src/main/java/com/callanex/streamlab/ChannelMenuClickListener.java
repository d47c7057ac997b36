/*
 * Handles a choice in the per-channel dialog built by ChannelOptionsRunnable, keyed by item
 * position. 0 toggles the channel URL in hidden_channels. 1 toggles it in parent_channels behind
 * the parental PIN. 2 sends a favorite message for the channel index and redraws the current page.
 * Any other position sends a rename message.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

public final class ChannelMenuClickListener implements DialogInterface.OnClickListener {
    public final SettingsScreen screen;
    public final ChannelInfo channel;
    /**
     * hidden and locked are the states captured when the menu was built; each action writes the
     * opposite value.
     */
    public final boolean hidden;
    public final boolean locked;
    public final int index;

    public ChannelMenuClickListener(SettingsScreen screen, ChannelInfo channel, boolean hidden, boolean locked, int index) {
        this.screen = screen;
        this.channel = channel;
        this.hidden = hidden;
        this.locked = locked;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SettingsScreen screen = this.screen;
        ChannelInfo channel = this.channel;
        boolean hidden = this.hidden;
        boolean locked = this.locked;
        int index = this.index;
        String url = channel.url;
        EditorHolder appState = screen.appState;
        if (which == 0) {
            screen.updateStringSet("hidden_channels", url, !hidden);
        } else if (which == 1) {
            // With a PIN already set, the task runs only after requestParentPin passes. Without
            // one, it goes to showSetPinDialog, so changing locks always goes through the PIN
            // dialogs.
            boolean lock = !locked;
            BackgroundTask4 task = new BackgroundTask4(screen, "parent_channels", url, lock);
            ParentLockManager parentalControl = screen.parentalControl;
            if (parentalControl.hasPin()) {
                parentalControl.requestParentPin("修改受保护的频道或分组", true, task, null);
            } else {
                parentalControl.showSetPinDialog(task);
            }
        } else if (which == 2) {
            // Favorite and rename are passed to appState as text commands of the form
            // "favorite:<index>" and "rename_channel:<index>".
            appState.showMessage("favorite:" + index);
            screen.showPage(screen.currentPage);
        } else {
            appState.showMessage("rename_channel:" + index);
        }
    }
}
