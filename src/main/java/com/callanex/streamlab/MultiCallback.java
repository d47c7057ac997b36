package com.callanex.streamlab;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;

/**
 * The receiver callback of a CastSessionController (kind 0): status updates and media errors of the
 * media it loaded. Other kinds do nothing.
 */
public final class MultiCallback extends RemoteMediaClient.Callback {

    public final int kind;
    public final Object target;

    public MultiCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onStart() {
        // No-op.
    }

    public final void onStop() {
        // No-op.
    }

    public final void onPause() {
        // No-op.
    }

    public final void onResume() {
        // No-op.
    }

    /**
     * Every receiver status update is checked against the controller's media; a receiver error
     * may schedule the one recheck.
     */
    @Override
    public void onStatusUpdated() {
        if (kind == 0) {
            ((CastSessionController) target).checkPlaybackState(true);
        }
    }

    /**
     * The error is ignored once the controller is released or has switched to fallback.
     */
    @Override
    public void onMediaError(MediaError error) {
        if (kind == 0) {
            CastSessionController cast = (CastSessionController) target;
            if (cast.released || cast.fallbackActive) {
                return;
            }
            MediaStatus status = cast.remoteMediaClient.getMediaStatus();
            MediaInfo media = status == null ? null : status.getMediaInfo();
            // It is also ignored when the receiver has no status or media, or is playing a URL
            // other than this controller's, so errors for other media never reach this session.
            if (media == null || !cast.mediaUrl.equals(media.getContentId())) {
                return;
            }
            cast.applyMediaError(error);
            // applyMediaError runs first. If it leaves the controller errored, only the status
            // text changes; otherwise the error is reported as a load error with code -3.
            if (cast.errored) {
                cast.updateStatus("接收端错误补充");
            } else {
                cast.onLoadError(-3, "接收端媒体错误");
            }
        }
    }

    public final void onErrorCleared(MediaError error) {
        // No-op.
    }

    public final void onEventEnd(String eventId, long timestamp, int reason, long startedAt, long endedAt) {
        // No-op.
    }

    public final void onQueueSynced(ArrayList queueItems, ArrayList sentIds, int actionId) {
        // No-op.
    }

    public final void onItemsAdded(int[] itemIds) {
        // No-op.
    }

    public final void onItemsMoved(int[] itemIds, int actionId) {
        // No-op.
    }

    public final void onItemsEvicted(int[] itemIds) {
        // No-op.
    }

    public final void onItemsCleared(int[] itemIds) {
        // No-op.
    }

    public final void onItemsReplaced(MediaQueueItem[] queueItems) {
        // No-op.
    }

    public final void onQueueCleared() {
        // No-op.
    }
}
