/*
 * Runs on activity.mainHandler and reschedules itself. The mode picks one of two loops: a licence
 * check every minute, or a playback tick every second. Each tick reads the activity's player,
 * preferences and views. It writes back into shared state that the activity owns: StallState for
 * stall tracking, RetryState for reconnect timing, and DecoderSampleRing for a window of decoder
 * counts. The steps run in a fixed order within one tick: stall detection, reconnect bookkeeping,
 * counter sampling, position saving, cast status, status text and icons, then per-minute guide and
 * playlist work. The tick reposts itself only at the end, and only while the activity is not
 * destroyed.
 */
package com.callanex.streamlab;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.callanex.streamlab.next.R;

import java.util.Locale;

/** 主线程定时任务：mode 为 0 时每 60 秒复核一次授权；其余 mode 每秒执行播放看门狗，
 *  负责视频解码停滞恢复、自动重连、解码计数采样与界面状态刷新。 */
public final class PlaybackWatchdog implements Runnable {
    /**
     * Only 0 is special: it selects the licence loop, and every other value selects the playback
     * tick.
     */
    public final int mode;
    public final MainActivity activity;

    public PlaybackWatchdog(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // 复核授权；失效时停止播放并重新弹出激活对话框
                if (activity.actionOverlay != null) {
                    activity.actionOverlay.verify(false);
                    if (!AppSettingsUtils.isLicenseValid(activity.actionOverlay.activity)) {
                        // Pausing and releasing happen only when a player exists. resetPlayback
                        // and the dialog run either way, so an invalid licence always returns the
                        // user to activation.
                        if (activity.player != null) {
                            activity.pausePlayback();
                            activity.releasePlayer();
                        }
                        activity.resetPlayback(false);
                        activity.actionOverlay.showDialog(true);
                    }
                }
                // Reposts itself whether or not the licence was valid, including when
                // actionOverlay is null, so the check keeps running for the life of the handler.
                activity.mainHandler.postDelayed(this, 60_000);
                return;
            }
            default:
                // The repost at the end sits inside this check, so the one-second loop ends after
                // the first tick that finds the activity destroyed.
                if (!activity.isDestroyed()) {
                    // 详情面板显示时每秒刷新当前节目信息
                    if (activity.channelInfoView != null
                            && activity.channelInfoView.getVisibility() == View.VISIBLE
                            && activity.channelListView != null) {
                        activity.channelListView.bind(activity.currentChannel, activity.epgManager.schedule,
                                System.currentTimeMillis(),
                                activity.prefs.getBoolean("show_logos", true));
                    }
                    // 视频停滞自动恢复：仅在用户选择 NVIDIA 硬件 AVC 解码且正在播放时启用
                    Format currentVideoFormat;
                    // With no player the format is null. That alone keeps stallRecoveryProbed
                    // false and sends the stall tracker to its reset branch.
                    if (activity.player == null) {
                        currentVideoFormat = null;
                    } else {
                        currentVideoFormat = activity.player.getVideoFormat();
                    }
                    // This stays false when the preference is off, when softwareVideoFallback is set, or
                    // when there is no current video format. The stall tracking is then reset
                    // below.
                    boolean stallRecoveryProbed = false;
                    if (activity.prefs.getBoolean("video_stall_recovery", true)
                            && !activity.softwareVideoFallback
                            && currentVideoFormat != null) {
                        String stallCodec = activity.videoDecoderName;
                        String stallMime = currentVideoFormat.sampleMimeType;
                        // cryptoType must be 0, which in Media3 is CRYPTO_TYPE_NONE, so only
                        // unencrypted streams qualify.
                        int stallDecoderFlags = currentVideoFormat.cryptoType;
                        // Spinner position 0 is the selection that counts as opting in.
                        boolean stallUserOptIn = activity.modeSpinner.getSelectedItemPosition() == 0;
                        // Every condition must hold. The codec name is taken from videoDecoderName
                        // and matched by prefix, ignoring case.
                        stallRecoveryProbed = stallUserOptIn
                                && "video/avc".equals(stallMime)
                                && stallCodec != null
                                && stallCodec.toLowerCase(Locale.ROOT).startsWith("omx.nvidia.h264.")
                                && stallDecoderFlags == 0
                                && activity.player.isPlaying()
                                && (activity.inForeground || activity.isInPip())
                                && !activity.autoPlay
                                && !activity.busy
                                && activity.dlnaDevice == null
                                && !CastSessionManager.hasSession(activity)
                                && !activity.cacheManager.isAppOrChannelLocked(activity.currentChannel);
                    }
                    DecoderCounters stallVideoCounters;
                    if (activity.player == null) {
                        stallVideoCounters = null;
                    } else {
                        stallVideoCounters = activity.player.getVideoDecoderCounters();
                    }
                    DecoderCounters stallAudioCounters;
                    if (activity.player == null) {
                        stallAudioCounters = null;
                    } else {
                        stallAudioCounters = activity.player.getAudioDecoderCounters();
                    }
                    // 同步一次以读取最新的解码计数
                    if (stallVideoCounters != null) {
                        stallVideoCounters.ensureUpdated();
                    }
                    if (stallAudioCounters != null) {
                        stallAudioCounters.ensureUpdated();
                    }
                    StallState stallState = activity.appState;

                    long stallNowMs = SystemClock.elapsedRealtime();
                    // -1 marks missing counters. It fails the greater-than-zero checks below, so a
                    // missing renderer resets tracking instead of looking like a frozen count.
                    int stallLatestVideo = stallVideoCounters == null ? -1 : stallVideoCounters.queuedInputBufferCount;
                    int stallRenderedFrames = stallVideoCounters == null ? -1 : stallVideoCounters.renderedOutputBufferCount;
                    int stallAudioRendered = stallAudioCounters == null ? -1 : stallAudioCounters.renderedOutputBufferCount;
                    long stallCurrentMs = activity.player == null
                            ? 0 : activity.player.getCurrentPosition();
                    long stallBufferedMs = activity.player == null
                            ? 0 : activity.player.getTotalBufferedDuration();
                    // Once active is set, this branch is skipped and tracking is reset on every
                    // tick until something clears active. Recovery is therefore attempted at most
                    // once per StallState activation. At least 5 seconds of buffered media are
                    // also required, so a plain buffer underrun is not treated as a decoder stall.
                    if (!stallState.active && stallRecoveryProbed
                            && stallLatestVideo > 0
                            && stallRenderedFrames > 0
                            && stallAudioRendered > 0
                            && stallBufferedMs >= 5_000L) {
                        // 两次采样间隔不超过 3 秒且播放位置正常前进才视为连续
                        boolean stallReset = false;
                        // A negative lastSampleMs means there is no earlier sample to compare
                        // against, so the first qualifying tick only records a baseline.
                        if (stallState.lastSampleMs >= 0) {
                            boolean stallContinuous;
                            if (stallNowMs < stallState.lastSampleMs) {
                                stallContinuous = false;
                            } else {
                                long stallDtMs = stallNowMs - stallState.lastSampleMs;
                                if (stallDtMs > 3000L) {
                                    stallContinuous = false;
                                } else {
                                    // Example: samples 1000 ms apart allow the position to advance
                                    // between 0 and 4000 ms. A seek backwards, or a jump of 5000
                                    // ms, marks the run as broken and restarts the stall window.
                                    long stallDPos = stallCurrentMs - stallState.lastPosition;
                                    stallContinuous = stallDPos >= 0
                                            && stallDPos <= stallDtMs * 3 + 1000L;
                                }
                            }
                            stallReset = !stallContinuous;
                        }
                        // The window restarts whenever the queued-input or rendered-frame count
                        // moves, or the audio count goes backwards. The elapsed time since
                        // stallStartMs therefore measures how long both video counters have stayed
                        // frozen.
                        if (stallState.stallStartMs < 0
                                || stallReset
                                || stallLatestVideo != stallState.lastVideoCount
                                || stallRenderedFrames != stallState.lastRenderedCount
                                || stallAudioRendered < stallState.lastAudioCount) {
                            // The audio count is captured only when the window starts, so the
                            // 20-frame test below measures audio progress over the whole window,
                            // not since the last tick.
                            stallState.stallStartMs = stallNowMs;
                            stallState.stallStartPosition = stallCurrentMs;
                            stallState.lastVideoCount = stallLatestVideo;
                            stallState.lastRenderedCount = stallRenderedFrames;
                            stallState.lastAudioCount = stallAudioRendered;
                        }
                        // Updated on every qualifying tick, even when the window was not
                        // restarted, so the continuity check always compares adjacent samples.
                        stallState.lastSampleMs = stallNowMs;
                        stallState.lastPosition = stallCurrentMs;
                        // 视频计数 15 秒不变，而播放位置前进至少 10 秒、音频至少渲染 20 帧，判定为视频停滞
                        if (stallNowMs - stallState.stallStartMs >= 15_000L
                                && stallCurrentMs - stallState.stallStartPosition >= 10_000L
                                && stallAudioRendered - stallState.lastAudioCount >= 20) {
                            // active is set and tracking cleared before the decoder query. A
                            // missing software decoder is therefore only logged once, not retried
                            // every second.
                            stallState.active = true;
                            stallState.lastSampleMs = -1;
                            stallState.stallStartMs = -1;
                            stallState.lastRenderedCount = -1;
                            stallState.lastVideoCount = -1;
                            boolean stallHasSystemSubstitute;
                            try {
                                stallHasSystemSubstitute = false;
                                // Asks Media3 for non-secure, non-tunneling decoders of the same
                                // MIME type and stops at the first software-only entry. A query
                                // failure is treated the same as finding none.
                                for (Object decoderInfo : MediaCodecUtil.getDecoderInfos(currentVideoFormat.sampleMimeType, false, false)) {
                                    if (((MediaCodecInfo) decoderInfo).softwareOnly) {
                                        stallHasSystemSubstitute = true;
                                        break;
                                    }
                                }
                            } catch (MediaCodecUtil.DecoderQueryException ignored) {
                                stallHasSystemSubstitute = false;
                            }
                            if (!stallHasSystemSubstitute) {
                                activity.appendLog("视频队列停滞 / 没有可用的系统软件视频解码器，未自动重启");
                            } else {
                                // Only a seekable, non-live item resumes at the current position.
                                // Live or unseekable items restart from offset 0.
                                long stallRestoreOffset = activity.player.isCurrentMediaItemSeekable() && !activity.player.isCurrentMediaItemLive()
                                        ? activity.player.getCurrentPosition() : 0;
                                // Set before startPlayback. The probe requires this flag to be
                                // false, so no further stall check runs while the fallback stays
                                // in effect.
                                activity.softwareVideoFallback = true;
                                activity.appendLog("NVIDIA AVC视频队列连续停滞15秒 / 音频与播放时钟前进 / 单次切换系统软件视频，音频策略保留");
                                activity.startPlayback(stallRestoreOffset, true);
                                activity.showError("检测到视频解码停滞，已尝试软件视频恢复；本次频道只切换一次");
                            }
                        }
                    } else {
                        // Any failed precondition clears the sample history, so a stall must be
                        // seen across uninterrupted qualifying ticks.
                        stallState.lastSampleMs = -1;
                        stallState.stallStartMs = -1;
                        stallState.lastRenderedCount = -1;
                        stallState.lastVideoCount = -1;
                    }
                    // 自动重连：连续缓冲超过 30 秒视为中断；稳定播放 60 秒后重置重连次数
                    long autoreconnectNow = SystemClock.elapsedRealtime();
                    // In RetryState, startTime marks the start of uninterrupted playing, and
                    // nextDelay holds the time buffering began. A non-negative lastAttemptTime is
                    // read as the time a reconnect is due.
                    boolean autoreconnectConnected = activity.canAutoReconnect();
                    RetryState retryState = activity.retryState;
                    boolean autoreconnectBuffering = (activity.player != null && activity.player.getPlaybackState() == Player.STATE_BUFFERING);
                    boolean autoreconnectPlaying = (activity.player != null) && activity.player.isPlaying();
                    // When auto-reconnect is not allowed, all timers are cleared. attempt and
                    // exhausted are left as they are.
                    if (!autoreconnectConnected) {
                        retryState.startTime = -1;
                        retryState.nextDelay = -1;
                        retryState.lastAttemptTime = -1;
                    } else if (autoreconnectPlaying) {
                        retryState.nextDelay = -1;
                        retryState.lastAttemptTime = -1;
                        if (retryState.startTime < 0) {
                            retryState.startTime = autoreconnectNow;
                        }
                        if (autoreconnectNow - retryState.startTime >= 60_000L) {
                            retryState.attempt = 0;
                            retryState.exhausted = false;
                        }
                    } else {
                        retryState.startTime = -1;
                        // The buffering clock runs only while no reconnect is pending and retries
                        // are not exhausted. Once 30 seconds have passed, reportRetry is called on
                        // every tick that still meets these conditions.
                        if (autoreconnectBuffering && retryState.lastAttemptTime < 0 && !retryState.exhausted) {
                            if (retryState.nextDelay < 0) {
                                retryState.nextDelay = autoreconnectNow;
                            }
                            if (autoreconnectNow - retryState.nextDelay >= 30_000L) {
                                activity.reportRetry("连续缓冲超过30秒");
                            }
                        } else {
                            // Any other non-playing state, or a pending attempt, clears the
                            // buffering start, so the 30 seconds must be uninterrupted buffering.
                            retryState.nextDelay = -1;
                        }
                    }
                    if (autoreconnectConnected) {
                        if (retryState.lastAttemptTime >= 0) {
                            // 倒计时按整秒向上取整
                            long eta = retryState.lastAttemptTime <= 0
                                    ? 0 : Math.max(0, retryState.lastAttemptTime - autoreconnectNow);
                            activity.castStatusLabel.setText("连接中断 · " + ((eta + 999) / 1000) + "秒后重连（"
                                    + retryState.attempt + "/3）");
                        }
                        // lastAttemptTime is cleared before reconnecting, so each scheduled
                        // attempt fires on exactly one tick.
                        if (retryState.lastAttemptTime >= 0 && autoreconnectNow >= retryState.lastAttemptTime) {
                            retryState.lastAttemptTime = -1;
                            activity.appendLog("执行自动重连 " + retryState.attempt + "/3");
                            boolean autoreconnectLive = activity.player.isCurrentMediaItemLive();
                            // The live flag and position are read before stop, because they are
                            // needed after the player is reset.
                            long autoreconnectOffset = activity.player.getCurrentPosition();
                            ExoPlayer reconnectRef = activity.player;
                            Timeline timeline = reconnectRef.getCurrentTimeline();
                            MediaItem fresh;
                            // With an empty timeline nothing is reloaded. The attempt is still
                            // consumed and logged.
                            if (timeline.isEmpty()) {
                                fresh = null;
                            } else {
                                fresh = timeline.getWindow(reconnectRef.getCurrentMediaItemIndex(), new Timeline.Window(), 0L).mediaItem;
                            }
                            if (fresh != null) {
                                // 停止当前播放并清空字幕，再用同一媒体项重新准备
                                ExoPlayer stoppingPlayer = activity.player;
                                stoppingPlayer.stop();
                                activity.player.setMediaItem(fresh);
                                // A live item, or a position of 0, is left to start at the
                                // player's default position.
                                if (!autoreconnectLive && autoreconnectOffset > 0) {
                                    // 非直播从断开前的位置继续
                                    activity.player.seekTo(autoreconnectOffset);
                                }
                                activity.player.prepare();
                                activity.castStatusLabel.setText("正在重连（" + activity.retryState.attempt + "/3）");
                            }
                        }
                    }
                    // 解码计数滑动窗口采样：最多 16 个样本，保留最近 10 秒
                    if (activity.player != null && activity.player.isPlaying()) {
                        ExoPlayer heartbeatRef = activity.player;
                        if (heartbeatRef.getVideoFormat() != null
                                && !activity.busy
                                && activity.dlnaDevice == null) {
                            ExoPlayer heartbeatCounters = activity.player;
                            DecoderCounters heartbeatHandle = heartbeatCounters.getVideoDecoderCounters();
                            if (heartbeatHandle == null) {
                                // Without video counters the ring is emptied, so later rates are
                                // never computed across a gap.
                                DecoderSampleRing samples = activity.decoderSamples;
                                samples.head = 0;
                                samples.count = 0;
                            } else {
                                heartbeatHandle.ensureUpdated();
                                DecoderSampleRing samples = activity.decoderSamples;
                                long heartbeatTimestamp = SystemClock.elapsedRealtime();
                                long heartbeatRendered = heartbeatHandle.renderedOutputBufferCount;
                                // The decoded array receives droppedBufferCount, as the code
                                // stands.
                                long heartbeatDecoded = heartbeatHandle.droppedBufferCount;
                                long[] decoded = samples.decoded;
                                long[] rendered = samples.rendered;
                                long[] timestamps = samples.timestamps;
                                if (heartbeatRendered >= 0 && heartbeatDecoded >= 0) {
                                    int count = samples.count;
                                    if (count > 0) {
                                        // Index of the newest sample. Example: head 14 and count 4
                                        // give (14+3)%16 = 1.
                                        int last = (samples.head + count - 1) % 16;
                                        // 时间倒退、间隔超过 3 秒或计数回退时丢弃旧样本
                                        if (heartbeatTimestamp < timestamps[last] || heartbeatTimestamp - timestamps[last] > 3000L
                                                || heartbeatRendered < rendered[last] || heartbeatDecoded < decoded[last]) {
                                            samples.head = 0;
                                            samples.count = 0;
                                        }
                                    }
                                    int head = samples.head;
                                    count = samples.count;
                                    // Drops samples more than 10 seconds older than now, starting
                                    // from the oldest at head.
                                    while (count > 0 && timestamps[head] < heartbeatTimestamp - 10000L) {
                                        head = (head + 1) % 16;
                                        count--;
                                    }
                                    // With all 16 slots still in use, the oldest sample is dropped
                                    // to make room for the new one.
                                    if (count == 16) {
                                        head = (head + 1) % 16;
                                        count--;
                                    }
                                    // Writes at the tail, which follows the count live samples
                                    // starting at head.
                                    int idx = (head + count) % 16;
                                    timestamps[idx] = heartbeatTimestamp;
                                    rendered[idx] = heartbeatRendered;
                                    decoded[idx] = heartbeatDecoded;
                                    count++;
                                    samples.head = head;
                                    samples.count = count;
                                } else {
                                    samples.head = 0;
                                    samples.count = 0;
                                }
                            }
                        } else {
                            activity.decoderSamples.head = 0;
                            activity.decoderSamples.count = 0;
                        }
                    } else {
                        activity.decoderSamples.head = 0;
                        activity.decoderSamples.count = 0;
                    }
                    // Saves whenever 10 seconds of elapsed time have passed since lastSaveTime,
                    // judged on the monotonic clock.
                    if (SystemClock.elapsedRealtime() - activity.lastSaveTime >= 10_000) {
                        activity.savePlaybackPosition();
                    }
                    // While casting is busy and the pending cast content id equals the current
                    // channel URL, handleCastFailure is called on each tick that finds this.
                    if (activity.busy && activity.currentChannel != null) {
                        String pendingUrl = activity.currentChannel.url;
                        if (!CastSessionManager.pendingContentId.isEmpty()
                                && CastSessionManager.pendingContentId.equals(pendingUrl)) {
                            activity.handleCastFailure(activity.currentChannel, -5);
                        }
                    }
                    // busy is cleared as soon as no cast session exists, so the icon choice and
                    // the stall probe below see it as not casting.
                    if (activity.busy && !CastSessionManager.hasSession(activity)) {
                        activity.busy = false;
                    }
                    boolean showBitrate = activity.prefs.getBoolean("show_bitrate", false);
                    // Statistics are built only when the preference is on, and an empty string
                    // stands in otherwise.
                    String stats = showBitrate ? activity.buildStatsText() : "";
                    // When both diagnostics and bitrate display are off, bitrateView is not
                    // touched and keeps whatever text it had.
                    if (activity.diagnosticsEnabled || showBitrate) {
                        String autoplayDebugInfo = activity.player == null || activity.currentChannel == null
                                ? "等待播放  ·  Media3 1.11.1"
                                : activity.currentChannel.name
                                + "  ·  " + MainActivity.describeState(activity.player.getPlaybackState())
                                + "\n" + activity.videoDecoderName
                                + "\n丢帧 " + activity.droppedFrames
                                + "  / 缓冲 " + activity.player.getTotalBufferedDuration() + "ms";
                        // 调试面板打开时显示播放信息并追加码率统计，否则只显示码率统计
                        String merged = activity.diagnosticsEnabled
                                ? autoplayDebugInfo + (showBitrate ? ("\n" + stats) : "")
                                : stats;
                        // Compared first, so unchanged text is not set again every second.
                        if (!TextUtils.equals(activity.bitrateView.getText(), merged)) {
                            activity.bitrateView.setText(merged);
                        }
                    }
                    if (showBitrate) {
                        if (activity.debugView != null && activity.debugView.getVisibility() == View.VISIBLE
                                && !TextUtils.equals(activity.debugView.getText(), stats)) {
                            activity.debugView.setText(stats);
                        }
                    }
                    if (activity.bufferLabel != null) {
                        // bufferLabel shows the wall-clock time as HH:mm, refreshed each tick.
                        activity.bufferLabel.setText(android.text.format.DateFormat.format("HH:mm", new java.util.Date()));
                    }
                    activity.updateCastButtons();
                    MainActivity.refreshPlayingState(activity);
                    // 根据当前播放状态选择播放/暂停图标
                    int nextMinimized;
                    // Precedence: a DLNA device wins when castActive is false, then an active
                    // cast, then the local player's playWhenReady.
                    if (!activity.castActive && activity.dlnaDevice != null) {
                        nextMinimized = activity.dlnaPaused ? R.drawable.ic_play : R.drawable.ic_pause;
                    } else if (activity.busy) {
                        nextMinimized = CastSessionManager.isPlaying(activity) ? R.drawable.ic_pause : R.drawable.ic_play;
                    } else {
                        nextMinimized = (activity.player != null && activity.player.getPlayWhenReady()) ? R.drawable.ic_pause : R.drawable.ic_play;
                    }
                    // 只在图标发生变化时刷新按钮
                    if (nextMinimized != activity.minIndex) {
                        activity.minIndex = nextMinimized;
                        for (Object groupCard : activity.groupList) {
                            ((TextView) groupCard).setText(StringResources.localize(activity,
                                    nextMinimized == R.drawable.ic_pause ? "暂停" : "播放"));
                        }
                        for (Object favoriteCard : activity.favoriteList) {
                            ((ImageButton) favoriteCard).setImageResource(nextMinimized);
                        }
                    }
                    // 网格模式、控制条显示和收藏状态打包比较，变化时才刷新按钮状态
                    int nextOrientation
                            = (activity.prefs.getBoolean("grid", false) ? 1 : 0)
                            | (activity.controlsVisible ? 2 : 0)
                            | (activity.currentChannel != null && activity.favoriteIds.contains(activity.currentChannel.url)
                            ? 4 : 0);
                    // Example: grid on, controls hidden and current channel a favorite gives 1|4 =
                    // 5. Any change in one of these three states changes the value.
                    if (nextOrientation != activity.lastOrientation) {
                        activity.lastOrientation = nextOrientation;
                        activity.updateButtonStates();
                    }
                    activity.updatePictureInPictureParams();
                    if (activity.channelDialog != null && activity.channelDialog.dialog.isShowing()) {
                        // selectedIndex is reused here as the last refreshed wall-clock minute, so
                        // the open dialog refreshes once per minute.
                        int dialogMinute = (int) (System.currentTimeMillis() / 60000L);
                        if (dialogMinute != activity.channelDialog.selectedIndex) {
                            activity.channelDialog.selectedIndex = dialogMinute;
                            activity.channelDialog.refresh();
                        }
                    }
                    // Now-playing is refreshed only while castErrorText is exactly "无".
                    if (activity.currentChannel != null && activity.castErrorText.equals("无")) {
                        // 重连进行中或已放弃时不更新正在播放信息
                        if (activity.retryState.lastAttemptTime < 0 && !activity.retryState.exhausted) {
                            activity.updateNowPlaying();
                        }
                    }
                    // This same minute counter gates the per-minute guide work. The load is
                    // further limited to once per 60 s of elapsed time, and playlistRefreshRunning, set before
                    // submitting, blocks another load while it stays true.
                    int currentIndex = (int) (System.currentTimeMillis() / 60000);
                    if (currentIndex != activity.lastChannelIndex) {
                        activity.lastChannelIndex = currentIndex;
                        // 距上次后台加载至少 60 秒才再次执行；家长限制启用且未解锁时跳过
                        if (!activity.playlistRefreshRunning && SystemClock.elapsedRealtime() - activity.lastUpdateMs >= 60000
                                && activity.cacheManager != null
                                && (!activity.cacheManager.isParentEnabled()
                                || activity.cacheManager.parentUnlocked)) {
                            activity.lastUpdateMs = SystemClock.elapsedRealtime();
                            activity.playlistRefreshRunning = true;
                            String playlistUrl = activity.playlistStore.getPlaylistUrl();
                            // The load task receives the playlist URL, lastSaveTime2 and the
                            // current destroyCounter, all read at submit time.
                            int generation = activity.destroyCounter;
                            long lastPlay = activity.lastSaveTime2;
                            activity.decodeExecutor.execute(
                                    new LoadTask(activity, playlistUrl, lastPlay, generation));
                        }
                        // Guide refresh and list redraw run on every minute change, even when the
                        // playlist load above is skipped.
                        activity.epgManager.refreshEpg();
                        activity.updateGuide();
                        if (activity.channelAdapter != null) {
                            activity.channelAdapter.notifyDataSetChanged();
                        }
                    }
                    // The delay starts after this tick's work, so ticks are spaced one second plus
                    // the time the tick took.
                    activity.mainHandler.postDelayed(this, 1000);
                }
                return;
        }
    }
}
