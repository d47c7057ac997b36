// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (play-services-cast-framework),
// playing the stand-in receiver's side as well: load() takes the request's media, fetches it the way a
// receiver's player would (off the main thread), and reports on the main looper: the load result, then
// the media status (LOADING, BUFFERING, PLAYING, or IDLE with reason ERROR plus onMediaError when the
// media cannot be fetched or is not what its content type says). The served data classes (MediaInfo,
// MediaStatus, MediaError, MediaLoadRequestData, Status) are used as served. See stubs/README.md.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.cast.framework.CastSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RemoteMediaClient {
    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;
    public static final int STATUS_REPLACED = 2103;

    /**
     * The real Callback also declares onMetadataUpdated, onQueueStatusUpdated,
     * onSendingRemoteMediaRequest and more, but this stub has only these two.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {}

        public void onMediaError(MediaError error) {}
    }

    public interface MediaChannelResult extends Result {
        MediaError getMediaError();
    }

    private final CastSession session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final ExecutorService receiver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cast-receiver");
        t.setDaemon(true);
        return t;
    });
    private MediaStatus status;
    private int loadGeneration;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public MediaInfo getMediaInfo() {
        return status == null ? null : status.getMediaInfo();
    }

    public MediaStatus getMediaStatus() {
        return status;
    }

    public boolean isPlaying() {
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Nothing checks the calling thread here, while the real client must be called on the main
     * thread and throws otherwise.
     */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        Pending pending = new Pending();
        if (!session.isConnected()) {
            pending.complete(new Status(CommonStatusCodes.API_NOT_CONNECTED), null);
            return pending;
        }
        MediaInfo media = request.getMediaInfo();
        int generation = ++loadGeneration;
        publish(media, MediaStatus.PLAYER_STATE_LOADING, MediaStatus.IDLE_REASON_NONE);
        receiver.execute(() -> {
            String problem = fetch(media);
            mainHandler.post(() -> answer(pending, media, generation, problem));
        });
        return pending;
    }

    /**
     * The result completes at once, unlike the real stop, whose result completes only when the
     * receiver replies.
     */
    public PendingResult<MediaChannelResult> stop() {
        Pending pending = new Pending();
        if (!session.isConnected()) {
            pending.complete(new Status(CommonStatusCodes.API_NOT_CONNECTED), null);
            return pending;
        }
        loadGeneration++;
        publish(null, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        pending.complete(new Status(STATUS_SUCCEEDED), null);
        return pending;
    }

    // Receiver side of a load. "unreachable:" means the receiver could not get the media and rejects
    // the load; "undecodable:" means it got it but cannot play it (an error during playback).
    private void answer(Pending pending, MediaInfo media, int generation, String problem) {
        if (generation != loadGeneration || !session.isConnected()) {
            pending.complete(new Status(STATUS_REPLACED), null);
            return;
        }
        boolean hls = isHls(media);
        if (problem != null && problem.startsWith("unreachable:")) {
            MediaError error = new MediaError.Builder().setType(MediaError.ERROR_TYPE_LOAD_FAILED)
                    .setDetailedErrorCode(hls ? MediaError.DetailedErrorCode.HLS_NETWORK_MASTER_PLAYLIST : MediaError.DetailedErrorCode.MEDIA_NETWORK)
                    .setReason(MediaError.ERROR_REASON_GENERIC_LOAD_ERROR).build();
            pending.complete(new Status(STATUS_FAILED, problem), error);
            publish(media, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            return;
        }
        pending.complete(new Status(STATUS_SUCCEEDED), null);
        publish(media, MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        if (problem != null) {
            MediaError error = new MediaError.Builder().setType(MediaError.ERROR_TYPE_ERROR)
                    .setDetailedErrorCode(hls ? MediaError.DetailedErrorCode.HLS_SEGMENT_PARSING : MediaError.DetailedErrorCode.MEDIA_SRC_NOT_SUPPORTED)
                    .setReason(MediaError.ERROR_REASON_NOT_SUPPORTED).build();
            mainHandler.post(() -> {
                if (generation != loadGeneration) return;
                for (Callback c : new ArrayList<>(callbacks)) c.onMediaError(error);
                publish(media, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            });
        } else {
            mainHandler.post(() -> {
                if (generation == loadGeneration) publish(media, MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            });
        }
    }

    private static boolean isHls(MediaInfo media) {
        String type = media.getContentType();
        return type != null && (type.equalsIgnoreCase("application/x-mpegURL") || type.equalsIgnoreCase("application/vnd.apple.mpegurl"));
    }

    // Reads the start of the media as the receiver's player would; null when it looks playable.
    private static String fetch(MediaInfo media) {
        String url = media.getContentId();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            int code = connection.getResponseCode();
            if (code >= 400) return "unreachable: HTTP " + code;
            byte[] head = new byte[64];
            int n = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
            }
            if (n == 0) return "undecodable: empty";
            if (isHls(media) && !new String(head, 0, n, StandardCharsets.UTF_8).trim().startsWith("#EXTM3U")) return "undecodable: not a playlist";
            return null;
        } catch (Exception e) {
            return "unreachable: " + e.getClass().getSimpleName();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void publish(MediaInfo media, int playerState, int idleReason) {
        status = new MediaStatus.Builder().setMediaInfo(media).setPlayerState(playerState).setIdleReason(idleReason).build();
        mainHandler.post(() -> {
            for (Callback c : new ArrayList<>(callbacks)) c.onStatusUpdated();
        });
    }

    private final class Pending extends PendingResult<MediaChannelResult> {
        private final CountDownLatch done = new CountDownLatch(1);
        private MediaChannelResult result;
        private ResultCallback<? super MediaChannelResult> callback;
        private boolean canceled;

        void complete(Status status, MediaError error) {
            result = new MediaChannelResult() {
                @Override public Status getStatus() { return status; }
                @Override public MediaError getMediaError() { return error; }
            };
            done.countDown();
            deliver();
        }

        private void deliver() {
            ResultCallback<? super MediaChannelResult> cb = callback;
            MediaChannelResult r = result;
            if (cb == null || r == null || canceled) return;
            callback = null;
            mainHandler.post(() -> cb.onResult(r));
        }

        /**
         * This waits even on the main thread, unlike the real PendingResult, whose await throws
         * when called on the UI thread.
         */
        @Override public MediaChannelResult await() {
            try { done.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return result;
        }

        /**
         * On timeout this returns null, while the real one returns a result carrying a timeout
         * status.
         */
        @Override public MediaChannelResult await(long time, TimeUnit unit) {
            try { done.await(time, unit); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return result;
        }

        /**
         * This only sets a flag, unlike the real cancel, which completes the result with a
         * canceled status.
         */
        @Override public void cancel() { canceled = true; }

        @Override public boolean isCanceled() { return canceled; }

        @Override public void setResultCallback(ResultCallback<? super MediaChannelResult> cb) {
            callback = cb;
            deliver();
        }

        /**
         * The timeout is ignored, while the real method fails the result with a timeout status
         * when it expires.
         */
        @Override public void setResultCallback(ResultCallback<? super MediaChannelResult> cb, long time, TimeUnit unit) {
            setResultCallback(cb);
        }
    }
}
