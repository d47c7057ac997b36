/*
 * One small callback class that serves three interfaces, each reading owner and value differently.
 * As a listener event it reports a media item transition with value as the reason, as a toggle it
 * compares value with a JellyfinWebActivity session generation, and as a check it tests an
 * EpgManager for being closed or on a newer generation. Each method casts owner to its own type,
 * so the owner given must match the method that will be called.
 */
package com.callanex.streamlab;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class ChangeCallback implements BooleanCheck, Toggleable, ListenerSet.Event {
    public final int mode;
    public final Object owner;
    public final int value;

    public ChangeCallback(Object owner, int value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void invoke(Object target) {
        switch (this.mode) {
            default:
                MediaItem timelineSource = (MediaItem) this.owner;
                int value = this.value;
                ((Player.Listener) target).onMediaItemTransition(timelineSource, value);
                return;
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled exactly when the session generation has moved past the one captured here, which
        // marks this callback as stale.
        if (this.value != ((JellyfinWebActivity) this.owner).sessionGeneration) {
            return true;
        }
        return false;
    }

    @Override
    public boolean get() {
        EpgManager manager = (EpgManager) this.owner;
        int value = this.value;
        // Returns true (stop) once the manager is closed or its generation differs from the
        // captured one.
        if (!manager.closed && value == manager.generation) {
            return false;
        }
        return true;
    }
}
