/*
 * Runnable that carries one channel to a MainActivity action picked by action: 0 plays it, 1 shows
 * its info, 2 opens its menu, and any other value selects its group under the key "group:" plus
 * the group name.
 */
package com.callanex.streamlab;

public final class MainActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final ChannelInfo playlist;

    public MainActionTask(MainActivity activity, ChannelInfo channel, int action) {
        this.action = action;
        this.activity = activity;
        this.playlist = channel;
    }

    @Override
    public void run() {
        int action = this.action;
        ChannelInfo playlist = this.playlist;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.playChannel(playlist);
                return;
            case 1:
                activity.showChannelInfo(playlist);
                return;
            case 2:
                activity.showChannelMenu(playlist);
                return;
            default:
                activity.selectGroup("group:" + playlist.group);
                return;
        }
    }
}
