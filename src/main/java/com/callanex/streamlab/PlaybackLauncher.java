/*
 * Captures the device, stream URL, request ID, media and success callback of one cast attempt.
 * launch adds a target and a DLNA flag and runs a CastTask with all of them on the activity's I/O
 * executor.
 */
package com.callanex.streamlab;

public final class PlaybackLauncher {
    public final MainActivity activity;

    public final DlnaDevice device;

    public final String url;

    public final long requestId;

    public final String media;

    public final Runnable onSuccess;

    public PlaybackLauncher(
            MainActivity activity,
            DlnaDevice device,
            String url,
            long requestId,
            String media,
            Runnable onSuccess) {
        this.activity = activity;
        this.device = device;
        this.url = url;
        this.requestId = requestId;
        this.media = media;
        this.onSuccess = onSuccess;
    }

    public final void launch(String target, boolean dlna) {
        MainActivity activity = this.activity;
        // Returns at once; the work runs on ioExecutor.
        activity.ioExecutor.execute(new CastTask(activity, target, dlna, device, url, requestId, media, onSuccess));
    }
}
