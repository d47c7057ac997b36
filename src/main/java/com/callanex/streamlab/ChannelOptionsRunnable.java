/*
 * Builds and shows the options dialog for one channel, titled with its display name. Clicks go to
 * ChannelMenuClickListener, which gets the same channel, states and index.
 */
package com.callanex.streamlab;

import com.callanex.streamlab.next.R;

import java.util.Collections;

public final class ChannelOptionsRunnable implements Runnable {
    public final SettingsScreen screen;
    public final ChannelInfo channel;
    public final boolean hidden;
    public final boolean locked;
    public final int index;

    public ChannelOptionsRunnable(SettingsScreen screen, ChannelInfo channel, boolean hidden, boolean locked, int index) {
        this.screen = screen;
        this.channel = channel;
        this.hidden = hidden;
        this.locked = locked;
        this.index = index;
    }

    @Override
    public final void run() {
        final SettingsScreen screen = this.screen;
        final ChannelInfo channel = this.channel;
        final boolean hidden = this.hidden;
        final boolean locked = this.locked;
        final int index = this.index;

        DialogBuilder builder = new DialogBuilder(screen.activity);
        builder.setTitle(screen.channelNames.displayName(channel));
        // Item order must match the positions ChannelMenuClickListener switches on: hide/show,
        // lock/unlock, favorite toggle, rename. Each label names the action opposite to the
        // current state. Favorite state is read from the favorites set when the dialog is built,
        // with an empty set when it is absent.
        builder.setItems(new String[]{hidden ? "显示频道" : "隐藏频道", locked ? "解除频道锁定" : "锁定频道", screen.prefs.getStringSet("favorites", Collections.emptySet()).contains(channel.url) ? "取消收藏" : "收藏频道", screen.activity.getString(R.string.rename_channel)}, new ChannelMenuClickListener(screen, channel, hidden, locked, index)).show();
    }
}
