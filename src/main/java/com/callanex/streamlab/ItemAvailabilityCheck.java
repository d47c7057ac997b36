/*
 * Readiness check for one channel. It is ready only when the lock manager reports neither the app
 * nor the channel as locked and the channel is visible.
 */
package com.callanex.streamlab;

public final class ItemAvailabilityCheck implements ReadyCheck {
    public final MainActivity activity;
    public final ChannelInfo item;

    public ItemAvailabilityCheck(MainActivity mainActivity, ChannelInfo channelInfo) {
        this.activity = mainActivity;
        this.item = channelInfo;
    }

    @Override
    public boolean isReady() {
        MainActivity mainActivity = this.activity;
        ParentLockManager parentLockManager = mainActivity.cacheManager;
        ChannelInfo channelInfo = this.item;
        return !parentLockManager.isAppOrChannelLocked(channelInfo) && mainActivity.cacheManager.isVisible(channelInfo);
    }
}
