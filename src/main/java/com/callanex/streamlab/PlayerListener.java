/*
 * Listens to one ExoPlayer and mirrors its events into MainActivity fields, the log, the
 * playing-state UI and the picture-in-picture parameters. Every callback first checks that
 * activity.player is still the instance this listener was built with, so events from a replaced
 * player are dropped. On an error it names the code, records renderer and cause-chain details, and
 * shows a failure message. It then decides from the HTTP status or the error code whether to hand
 * off to reportRetry or to mark playback failed and clear the retry timings. A live stream that
 * ends is routed to the same retry call.
 */
package com.callanex.streamlab;

import android.text.format.DateFormat;
import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Date;

public final class PlayerListener implements Player.Listener {
    public final MainActivity activity;
    /**
     * The player this listener was registered for; compared by identity with activity.player in
     * each callback.
     */
    public final ExoPlayer player;

    public PlayerListener(MainActivity activity, ExoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (activity.player != player) {
            return;
        }
        // Runs once per recovery: the equals check stops it from logging again while castErrorText
        // already holds "无". A player that failed sits in the idle state with an error set, so
        // this only fires after it leaves idle with no error, for example when prepared again.
        if (playbackState != Player.STATE_IDLE && player.getPlayerError() == null && !activity.castErrorText.equals("无")) {
            activity.castErrorText = "无";
            activity.appendLog("当前错误已解除 / 历史错误保留供排查");
        }
        // The playing state and picture-in-picture parameters are refreshed before the new state
        // is logged.
        MainActivity.refreshPlayingState(activity);
        activity.updatePictureInPictureParams();
        activity.appendLog("播放状态 ".concat(MainActivity.describeState(playbackState)));
        // The ended state while the current item is live is treated as an unexpected end and sent down the same retry
        // path as a connection failure.
        if (playbackState == Player.STATE_ENDED && player.isCurrentMediaItemLive()) {
            activity.reportRetry("直播意外结束");
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (activity.player == player) {
            MainActivity.refreshPlayingState(activity);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (activity.player != player) {
            return;
        }
        String errorName;
        // Maps error.errorCode to a readable name. Unlisted codes fall through to default. For example,
        // -101 and 999 become "invalid error code", and 1000000 or above becomes "custom error
        // code".
        switch (error.errorCode) {
            case -110:
                errorName = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                break;
            case -109:
                errorName = "ERROR_CODE_END_OF_PLAYLIST";
                break;
            case -108:
                errorName = "ERROR_CODE_SETUP_REQUIRED";
                break;
            case -107:
                errorName = "ERROR_CODE_SKIP_LIMIT_REACHED";
                break;
            case -106:
                errorName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                break;
            case -105:
                errorName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                break;
            case -104:
                errorName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                break;
            case -103:
                errorName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                break;
            case -102:
                errorName = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                break;
            case -100:
                errorName = "ERROR_CODE_DISCONNECTED";
                break;
            case -6:
                errorName = "ERROR_CODE_NOT_SUPPORTED";
                break;
            case -4:
                errorName = "ERROR_CODE_PERMISSION_DENIED";
                break;
            case -3:
                errorName = "ERROR_CODE_BAD_VALUE";
                break;
            case -2:
                errorName = "ERROR_CODE_INVALID_STATE";
                break;
            case 1000:
                errorName = "ERROR_CODE_UNSPECIFIED";
                break;
            case 1001:
                errorName = "ERROR_CODE_REMOTE_ERROR";
                break;
            case 1002:
                errorName = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                break;
            case 1003:
                errorName = "ERROR_CODE_TIMEOUT";
                break;
            case 1004:
                errorName = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                break;
            case 2000:
                errorName = "ERROR_CODE_IO_UNSPECIFIED";
                break;
            case 2001:
                errorName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                break;
            case 2002:
                errorName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                break;
            case 2003:
                errorName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                break;
            case 2004:
                errorName = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                break;
            case 2005:
                errorName = "ERROR_CODE_IO_FILE_NOT_FOUND";
                break;
            case 2006:
                errorName = "ERROR_CODE_IO_NO_PERMISSION";
                break;
            case 2007:
                errorName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                break;
            case 2008:
                errorName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                break;
            case 3001:
                errorName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                break;
            case 3002:
                errorName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                break;
            case 3003:
                errorName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                break;
            case 3004:
                errorName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                break;
            case 4001:
                errorName = "ERROR_CODE_DECODER_INIT_FAILED";
                break;
            case 4002:
                errorName = "ERROR_CODE_DECODER_QUERY_FAILED";
                break;
            case 4003:
                errorName = "ERROR_CODE_DECODING_FAILED";
                break;
            case 4004:
                errorName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                break;
            case 4005:
                errorName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                break;
            case 4006:
                errorName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                break;
            case 5001:
                errorName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                break;
            case 5002:
                errorName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                break;
            case 5003:
                errorName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                break;
            case 5004:
                errorName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                break;
            case 6000:
                errorName = "ERROR_CODE_DRM_UNSPECIFIED";
                break;
            case 6001:
                errorName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                break;
            case 6002:
                errorName = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                break;
            case 6003:
                errorName = "ERROR_CODE_DRM_CONTENT_ERROR";
                break;
            case 6004:
                errorName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                break;
            case 6005:
                errorName = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                break;
            case 6006:
                errorName = "ERROR_CODE_DRM_SYSTEM_ERROR";
                break;
            case 6007:
                errorName = "ERROR_CODE_DRM_DEVICE_REVOKED";
                break;
            case 6008:
                errorName = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                break;
            case 7000:
                errorName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            case 7001:
                errorName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            default:
                errorName = error.errorCode >= 1000000 ? "custom error code" : "invalid error code";
                break;
        }
        // Both fields get the same name. castErrorText is what onPlaybackStateChanged later resets to "无", while
        // lastErrorName is kept.
        activity.lastErrorName = errorName;
        activity.castErrorText = errorName;
        // Local wall-clock time in 24-hour form, for example 14:05:09.
        activity.lastTimeText = DateFormat.format("HH:mm:ss", new Date()).toString();
        // Holds renderer fields first, then the cause chain; when error is not an
        // ExoPlaybackException the text starts directly with " > ".
        StringBuilder detail = new StringBuilder();
        // Renderer details are added only for ExoPlaybackException errors. The format fields are
        // skipped when rendererFormat is null.
        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException rendererError = (ExoPlaybackException) error;
            detail.append("renderer=").append(rendererError.rendererName)
                .append(" index=").append(rendererError.rendererIndex);
            Format format = rendererError.rendererFormat;
            if (format != null) {
                detail.append(" mime=").append(format.sampleMimeType)
                    .append(" size=").append(format.width).append('x').append(format.height)
                    .append(" channels=").append(format.channelCount)
                    .append(" rate=").append(format.sampleRate);
            }
        }
        Throwable cause = error;
        // Appends at most six class names, starting with error itself; an HTTP 404 might give " >
        // ExoPlaybackException > InvalidResponseCodeException", since getSimpleName drops the
        // enclosing class name.
        for (int depth = 0; cause != null && depth < 6; depth++, cause = cause.getCause()) {
            detail.append(" > ").append(cause.getClass().getSimpleName());
        }
        activity.errorDetail = detail.toString();
        activity.appendLog("播放错误 " + activity.lastErrorName + " / " + activity.errorDetail);
        // The status label is made visible here whether or not the error is retried below.
        activity.castStatusLabel.setVisibility(View.VISIBLE);
        activity.castStatusLabel.setText("播放失败：" + activity.castErrorText + "。请打开诊断查看失败阶段。");
        // A status of 0 means no InvalidResponseCodeException was found anywhere in the cause chain. The first match
        // wins.
        int status = 0;
        // Unlike the detail loop above, this walk has no depth cap and runs until getCause()
        // returns null.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                status = ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
                break;
            }
        }
        int code = error.errorCode;
        // Transient HTTP statuses, or network / live-window errors when no status is known, are retried.
        boolean retryable;
        // A known status takes precedence over the error code: 503 is retried, while 404 is not,
        // even when the code says the network connection failed.
        if (status > 0) {
            retryable = status == 408 || status == 429 || (status >= 500 && status <= 599);
        } else {
            // These are codes 1002, 1003, 2001 and 2002 in the switch above; every other code
            // without a status is final.
            retryable = code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || code == PlaybackException.ERROR_CODE_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        }
        if (retryable) {
            // The same reason text is used for every retryable error, so the log line above is the
            // only place the specific name appears.
            activity.reportRetry("播放连接中断");
        } else {
            // On a failure that will not be retried, all three retry times go back to -1 together,
            // the same reset that onPlayWhenReadyChanged performs.
            activity.playbackFailed = true;
            RetryState retryState = activity.retryState;
            retryState.lastAttemptTime = -1L;
            retryState.nextDelay = -1L;
            retryState.startTime = -1L;
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        if (activity.player != player) {
            return;
        }
        // The reason is logged as its raw integer, without the name mapping used for error codes.
        activity.appendLog("播放抑制原因 " + reason);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (activity.player != player) {
            return;
        }
        // Only a change to false clears the retry timings; resuming leaves them as they are.
        if (!playWhenReady) {
            RetryState retryState = activity.retryState;
            retryState.lastAttemptTime = -1L;
            retryState.nextDelay = -1L;
            retryState.startTime = -1L;
        }
        // Updated on every change of playWhenReady, including a change to true.
        activity.updatePictureInPictureParams();
        activity.appendLog("播放意图 " + playWhenReady + " / 原因 " + reason);
    }
}
