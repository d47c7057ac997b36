/*
 * Drives one attempt to play a channel on a cast receiver. loadMedia builds and sends the load
 * request; receiver status feeds checkPlaybackState, and load failures arrive in onLoadError.
 * Success is reported once through the listener with code 0. A failure either starts the single
 * original-entry retry, or ends the attempt by stopping the receiver, releasing this controller
 * and ending the cast session before the listener gets the code. loadMedia, checkPlaybackState and
 * onLoadError do nothing after release.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;

import java.lang.ref.WeakReference;
import java.net.URI;

// Tracks a single cast attempt: loads the channel on the receiver, follows the receiver status and
// retries once with the channel's original entry when a compatibility entry fails.
public final class CastSessionController {
    /**
     * Held weakly so a finished activity can be collected while casting goes on; get() may return
     * null later.
     */
    public final WeakReference activityRef;
    public final Context appContext;
    public final CastSession castSession;
    public final RemoteMediaClient remoteMediaClient;
    public final ChannelInfo media;
    public final ItemChangeListener listener;
    /**
     * In this code it is posted with a 30 s delay when the original-entry retry starts, and
     * cancelled once the receiver reports playing or the attempt fails.
     */
    public final ReceiverStatusCheck timeoutRunnable;
    /**
     * Posted 750 ms after a receiver error status so a later check can pick up the details;
     * retryScheduled keeps at most one pending.
     */
    public final ReceiverStatusCheck delayedCheckRunnable;
    /**
     * Registered on the remote media client at most once, by the first loadMedia, and unregistered
     * in release.
     */
    public final MultiCallback sessionCallback;
    /**
     * Holds CastSessionManager.currentMediaId as it stood at construction; loadMedia later
     * overwrites that field, so this keeps the earlier id for the stop check in onLoadError.
     */
    public final String defaultMediaId;
    public StreamOptions lastRequest;
    /**
     * repeatMode 3 marks the failed state set by onLoadError and freezes the flag updates in
     * checkPlaybackState; repeatMode 2 means the receiver was seen playing while repeatEnabled was
     * set.
     */
    public PlaybackFlags receiverState;
    public SdkErrorInfo errorDetails;
    public String mediaFormat, receiverStatus, statusText, diagnosticLog;
    public boolean retryScheduled, fallbackActive, fallbackTried, positionPending, released,
            listenerRegistered, receiverPlaying, errored, vod;
    /**
     * Load generation. It is bumped by each loadMedia and by the executor-based retry, and
     * loadMedia hands the new value to its LoadResultListener, so results of an older load can be
     * told apart.
     */
    public int sessionCount;
    public long resumePosition;
    public String mediaUrl;

    public CastSessionController(FragmentActivity activity, CastSession client, ChannelInfo media, ItemChangeListener listener) {
        this.receiverState = new PlaybackFlags();
        this.errorDetails = new SdkErrorInfo();

        this.defaultMediaId = CastSessionManager.currentMediaId;

        this.mediaFormat = "待识别";
        this.diagnosticLog = "";
        this.receiverStatus = "等待";
        this.statusText = "等待";

        this.timeoutRunnable = new ReceiverStatusCheck(this, 0);
        this.delayedCheckRunnable = new ReceiverStatusCheck(this, 1);

        this.sessionCallback = new MultiCallback(0, this);

        this.activityRef = new WeakReference(activity);
        this.appContext = activity.getApplicationContext();
        this.castSession = client;
        this.remoteMediaClient = client.getRemoteMediaClient();
        this.media = media;
        this.mediaUrl = media.url;
        this.listener = listener;
    }

    /**
     * Copies Cast SDK error details into errorDetails; a null error changes nothing, and missing
     * fields keep their old values.
     */
    public final void applyMediaError(MediaError mediaError) {
        if (mediaError != null) {
            SdkErrorInfo errorInfo = this.errorDetails;
            Integer receiverCode = mediaError.getDetailedErrorCode();
            String errorType = mediaError.getType();
            String errorReason = mediaError.getReason();
            if (receiverCode != null) {
                errorInfo.receiverCode = receiverCode;
            } else {
                errorInfo.getClass();
            }
            // Only known error names are kept; anything else is hidden.
            if (errorType != null) {
                errorInfo.errorType = !SdkErrorInfo.ERROR_CODES.contains(errorType) ? "其他（已隐藏）" : errorType;
            }
            if (errorReason != null) {
                errorInfo.errorReason = !SdkErrorInfo.ERROR_CODES.contains(errorReason) ? "其他（已隐藏）" : errorReason;
            }
        }
    }

    /**
     * Calling this twice is harmless because the released flag turns later calls into no-ops, and
     * the callback is unregistered only if loadMedia registered it.
     */
    public final void release() {
        if (!this.released) {
            this.released = true;
            Handler mainHandler = CastSessionManager.mainHandler;
            mainHandler.removeCallbacks(this.timeoutRunnable);
            mainHandler.removeCallbacks(this.delayedCheckRunnable);
            if (this.listenerRegistered) {
                this.remoteMediaClient.unregisterCallback(this.sessionCallback);
            }
        }
    }

    /**
     * Handles a receiver status snapshot; isRetry allows the 750 ms follow-up check to be
     * scheduled. Any content id other than mediaUrl is ignored, so the previous item's state never
     * counts as this attempt's result.
     */
    public final void checkPlaybackState(boolean isRetry) {
        if (!this.released && !this.fallbackActive) {
            MediaStatus mediaStatusHolder = this.remoteMediaClient.getMediaStatus();
            if (mediaStatusHolder != null) {
                MediaInfo mediaInfo = mediaStatusHolder.getMediaInfo();
                if (mediaInfo != null) {
                    if (this.mediaUrl.equals(mediaInfo.getContentId())) {
                        int playerState = mediaStatusHolder.getPlayerState();
                        int idleReason = mediaStatusHolder.getIdleReason();
                        this.receiverStatus = "state=" + playerState + " / idleReason=" + idleReason;
                        boolean isError = false;
                        if (playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_ERROR) {
                            isError = true;
                        }
                        // After a failure only the summary is refreshed with the new receiver
                        // state; updateStatus persists nothing here because the text is unchanged.
                        if (this.errored) {
                            this.updateStatus(this.statusText);
                            return;
                        }
                        ReceiverStatusCheck retryRunnable = this.delayedCheckRunnable;
                        if (isError) {
                            // retryScheduled stops repeated error statuses from stacking up more
                            // delayed checks.
                            if (isRetry && !this.retryScheduled) {
                                this.retryScheduled = true;
                                CastSessionManager.mainHandler.postDelayed(retryRunnable, 750L);
                            }
                            this.updateStatus("接收端报错，等待详细信息");
                            return;
                        }
                        // A non-error status cancels any pending follow-up and allows a new one
                        // after a later error.
                        Handler _mainHandler = CastSessionManager.mainHandler;
                        _mainHandler.removeCallbacks(retryRunnable);
                        this.retryScheduled = false;
                        boolean isPlaying = playerState == MediaStatus.PLAYER_STATE_PLAYING;
                        PlaybackFlags flags = this.receiverState;
                        // Example: with repeatEnabled set, a PLAYING state moves repeatMode to 2
                        // and the next block reports success; shuffleEnabled simply mirrors
                        // whether the state is PLAYING.
                        if (flags.repeatMode != 3) {
                            flags.shuffleEnabled = isPlaying;
                            if (flags.repeatEnabled && isPlaying) {
                                flags.repeatMode = 2;
                            }
                        }
                        // receiverPlaying makes the success report and the timeout cancel happen
                        // once per attempt.
                        if (flags.repeatMode == 2 && !this.receiverPlaying) {
                            this.receiverPlaying = true;
                            _mainHandler.removeCallbacks(this.timeoutRunnable);
                            this.updateStatus("接收端报告播放中（不能证明物理屏幕画面）");
                            this.listener.onItemChanged(0, true);
                            return;
                        }
                        this.updateStatus(this.receiverPlaying ? "接收端状态更新" : "等待接收端进入播放状态");
                    }
                }
            }
        }
    }

    /**
     * Ends or redirects the attempt after a load failure. While the executor-based retry runs
     * (fallbackActive), only code -2 is accepted, and once errored is set every later call is
     * ignored.
     */
    public final void onLoadError(int code, String statusTextString) {
        if (!this.released && !this.errored && (!this.fallbackActive || code == -2)) {
            boolean fallbackDone = this.fallbackTried;
            boolean playerReady = this.receiverPlaying;
            String media1 = this.media.url;
            String media2 = this.mediaUrl;
            String playerType = this.mediaFormat;
            // An HLS compatibility entry that failed to load is retried once with the original entry.
            if (!fallbackDone && !playerReady && (code == -3 || code == -5 || code == -6)
                    && "application/x-mpegURL".equals(playerType) && !media1.equals(media2)) {
                // Example: channel url A was sent as entry B with type application/x-mpegURL and
                // failed with -5, so a request for A is prepared; fallbackTried makes this the
                // only such retry.
                this.fallbackTried = true;
                Handler _mainHandler = CastSessionManager.mainHandler;
                _mainHandler.removeCallbacks(this.timeoutRunnable);
                _mainHandler.removeCallbacks(this.delayedCheckRunnable);
                this.retryScheduled = false;
                this.positionPending = false;
                String fallbackLog = this.diagnosticLog + "首次接收端结果：" + statusTextString + " / " + this.receiverStatus
                        + "\n" + this.errorDetails.describe()
                        + "\n兼容重试：恢复频道原始入口，仅重试一次\n";
                // Fresh flags and error info keep the first entry's results out of the retry's
                // status.
                this.receiverState = new PlaybackFlags();
                this.errorDetails = new SdkErrorInfo();
                this.receiverStatus = "等待原入口加载";
                // The retry keeps the detected mime type and the last request's HLS segment hints,
                // and its log carries the first attempt's outcome.
                StreamOptions fallbackRequest = new StreamOptions();
                fallbackRequest.mimeType = this.mediaFormat;
                fallbackRequest.source = this.media.url;
                StreamOptions lastRequest = this.lastRequest;
                fallbackRequest.name = lastRequest == null ? "" : lastRequest.name;
                fallbackRequest.language = lastRequest == null ? "" : lastRequest.language;
                fallbackRequest.log.append(fallbackLog);
                _mainHandler.postDelayed(this.timeoutRunnable, 30000L);
                StreamOptions fallbackLastRequest = this.lastRequest;
                // With no previous request, or one without video, the original entry is loaded at
                // once; otherwise it is probed again on castExecutor, with only the log passed
                // along.
                if (fallbackLastRequest == null || !fallbackLastRequest.hasVideo) {
                    this.loadMedia(fallbackRequest);
                    return;
                }
                this.fallbackActive = true;
                // Bumping the generation here means the failed load's generation no longer matches
                // the current count.
                this.sessionCount++;
                this.updateStatus("兼容入口失败，重新探测原入口");
                CastSessionManager.castExecutor.execute(new DispatchRunnable(this, 4, fallbackLog));
                return;
            }
            // Terminal failure: errored blocks further loads and error handling, and repeatMode 3
            // stops checkPlaybackState from changing the flags.
            this.errored = true;
            this.receiverState.repeatMode = 3;
            this.errorDetails.appHint = code;
            CastSessionManager.pendingContentId = this.media.url;
            Handler _mainHandler = CastSessionManager.mainHandler;
            _mainHandler.removeCallbacks(this.timeoutRunnable);
            _mainHandler.removeCallbacks(this.delayedCheckRunnable);
            this.updateStatus(statusTextString);
            if (CastSessionManager.activeSession == this) {
                MediaStatus mediaStatusHolder = this.remoteMediaClient.getMediaStatus();
                MediaInfo mediaInfo = mediaStatusHolder == null ? null : mediaStatusHolder.getMediaInfo();
                boolean currentSessionMatch = true;
                if (mediaInfo != null) {
                    String media2_ = this.mediaUrl;
                    String defaultMediaId = this.defaultMediaId;
                    String mediaInfoUrl = mediaInfo.getContentId();
                    // The receiver counts as ours when its content id equals this attempt's url or
                    // the id captured at construction; with no media info it is stopped anyway.
                    if ((media2_ == null || media2_.isEmpty() || !media2_.equals(mediaInfoUrl))
                            && (defaultMediaId == null || defaultMediaId.isEmpty() || !defaultMediaId.equals(mediaInfoUrl))) {
                        currentSessionMatch = false;
                    }
                }
                // Only stop the receiver while it still plays this attempt's media; failures are ignored.
                if (currentSessionMatch) {
                    try {
                        this.remoteMediaClient.stop();
                    } catch (RuntimeException e) {

                    }
                }
            }
            // Releasing before the session ends cancels both checks and unregisters the callback,
            // so no status arrives after the failure is final; activeSession is cleared only if it
            // still points here.
            this.release();
            if (CastSessionManager.activeSession == this) {
                CastSessionManager.activeSession = null;
            }
            // The final status records whether endCastSession confirmed the stop request.
            boolean stopRequested = CastSessionManager.endCastSession(this.appContext, this.castSession);
            MediaRouterGuard.hideMediaRouteDialogs((Context) this.activityRef.get());
            this.updateStatus(statusTextString + (stopRequested ? "；已请求自动停止投放并断开" : "；会话已变更或断开请求未确认"));
            // The listener hears about the failure last, after the receiver, the session and the
            // status are settled.
            this.listener.onItemChanged(code, false);
        }
    }

    /**
     * Rebuilds the summary from the current fields and publishes it to
     * CastSessionManager.mediaStatus on every call. It is written to preferences only when the
     * headline text changed, capped at 20000 characters.
     */
    public final void updateStatus(String statusTextString) {
        boolean statusUnchanged = this.statusText.equals(statusTextString);
        this.statusText = statusTextString;
        StringBuilder mediaStat = new StringBuilder();
        ChannelInfo media = this.media;
        String name = media.name;
        // A null name or one containing "://" is shown as a fixed placeholder; for other names
        // each line break becomes a space and the text is cut to 80 characters, so "News", a line
        // break, then "HD" shows as "News HD".
        String safeName = name == null ? "未命名" : name.contains("://") ? "地址播放" : name.replace('\n', ' ').replace('\r', ' ').substring(0, Math.min(name.length(), 80));
        mediaStat.append("频道=").append(safeName).append("\n");
        mediaStat.append(statusTextString).append("\n");
        mediaStat.append("格式=").append(this.mediaFormat).append("\n");
        mediaStat.append(this.diagnosticLog).append("\n");
        mediaStat.append(this.errorDetails.describe()).append("\n");
        mediaStat.append("接收端=").append(this.receiverStatus).append("\n");
        // This line only says whether key or note is set, never their values.
        mediaStat.append("自定义请求头=").append((media.key.isEmpty() && media.note.isEmpty()) ? "无" : "有（默认接收器不会继承）");
        String mediaStat2 = mediaStat.toString();
        CastSessionManager.mediaStatus = mediaStat2;
        if (!statusUnchanged) {
            SharedPreferences prefs = CastSessionManager.prefs;
            if (prefs != null) {
                prefs.edit().putString("last_media",
                        mediaStat2.substring(0, Math.min(mediaStat2.length(), 20000))).apply();
            }
        }
    }

    /**
     * Sends one load request built from builder and does nothing after release or failure; an
     * empty builder.source falls back to the channel url.
     */
    public final void loadMedia(StreamOptions builder) {
        if (!this.released && !this.errored) {
            this.lastRequest = builder;
            // The new generation is captured here so the result listener gets the value for this
            // exact request.
            int _sessionGen = this.sessionCount;
            int incremented = _sessionGen + 1;
            this.sessionCount = incremented;
            this.mediaUrl = builder.source.isEmpty() ? this.media.url : builder.source;
            this.mediaFormat = builder.mimeType;
            this.diagnosticLog = builder.log.toString();
            if (!this.listenerRegistered) {
                this.remoteMediaClient.registerCallback(this.sessionCallback);
                this.listenerRegistered = true;
            }
            this.updateStatus("已连接，正在加载频道");

            try {
                MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                String mediaName = this.media.name;
                metadata.putString(MediaMetadata.KEY_TITLE, mediaName);
                // A null or unparsable artwork value throws inside new URI and is treated as no
                // artwork.
                String artworkUrlStr = this.media.extra;
                // Only plain http(s) artwork without user info or fragment is sent to the receiver.
                try {
                    URI parsedUri = new URI(artworkUrlStr);
                    boolean isValidHttp = "http".equalsIgnoreCase(parsedUri.getScheme()) || "https".equalsIgnoreCase(parsedUri.getScheme());
                    if (!isValidHttp || parsedUri.getHost() == null || parsedUri.getUserInfo() != null || parsedUri.getFragment() != null) {
                        artworkUrlStr = "";
                    }
                } catch (Exception e) {
                    artworkUrlStr = "";
                }
                if (!artworkUrlStr.isEmpty()) {
                    WebImage artworkImage = new WebImage(Uri.parse(artworkUrlStr), 0, 0);
                    metadata.addImage(artworkImage);
                }
                String resolvedUrl = this.mediaUrl;
                String contentType_ = this.mediaFormat;
                int streamType = !this.vod ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
                // Empty hints become null so the HLS segment formats are left unset.
                String hlsSegFormat = !builder.name.isEmpty() ? builder.name : null;
                String hlsVideoCodec = !builder.language.isEmpty() ? builder.language : null;
                // The hint line is added to diagnosticLog after the first status update of this
                // load, so only later summaries show it.
                if (!builder.name.isEmpty()) {
                    StringBuilder hlsLabelBuilder = new StringBuilder();
                    hlsLabelBuilder.append(this.diagnosticLog).append("HLS分片提示=")
                            .append(builder.name).append(" / ").append(builder.language).append("\n");
                    this.diagnosticLog = hlsLabelBuilder.toString();
                }
                MediaInfo mediaInfo = new MediaInfo.Builder(resolvedUrl).setStreamType(streamType).setContentType(contentType_)
                        .setMetadata(metadata).setHlsSegmentFormat(hlsSegFormat).setHlsVideoSegmentFormat(hlsVideoCodec).build();
                // The next controller's constructor reads currentMediaId as its defaultMediaId;
                // requestedContentId keeps the channel's original url even when another entry is
                // loaded.
                CastSessionManager.currentMediaId = this.mediaUrl;
                CastSessionManager.requestedContentId = this.media.url;
                Boolean autoplay = Boolean.TRUE;
                long startTime = -1L;
                // Example: a vod item with resumePosition 45000 starts at 45000, while a live
                // channel or a position of 0 keeps -1.
                if (this.vod) {
                    long resumePosition = this.resumePosition;
                    if (resumePosition > 0L) {
                        startTime = resumePosition;
                    }
                }
                MediaLoadRequestData loadData = new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(autoplay)
                        .setCurrentTime(startTime).setPlaybackRate(1.0).build();
                // A client that is not connected still yields a (failed) pending result, so the
                // listener below is attached in both cases.
                PendingResult<RemoteMediaClient.MediaChannelResult> loadResult = this.remoteMediaClient.load(loadData);
                loadResult.setResultCallback(new LoadResultListener(this, incremented));
            } catch (RuntimeException runtimeException) {
                // An exception while building or sending the request ends the attempt through the
                // normal failure path with code -4, reporting only the exception's class name.
                this.onLoadError(-4, "加载请求异常：".concat(runtimeException.getClass().getSimpleName()));
            }
        }
    }
}
