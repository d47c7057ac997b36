/*
 * Runs one of many MainActivity actions, chosen by the integer given at construction, so a single
 * Runnable class can serve as a click handler or a posted task for each. Each case reads or
 * changes fields of the shared activity and calls its methods. Some cases are linked through those
 * fields, such as autoPlay, which case 16 sets and case 12 checks. Because the cases touch views,
 * dialogs and the clipboard, run has to execute on the UI thread. Any number outside 0 to 28 falls
 * to the default branch and opens the root menu page.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.HashSet;

public final class MainActionRunnable implements Runnable {
    /**
     * Picks the case in run; it is fixed for the life of the object.
     */
    public final int action;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activity.searchInput, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                // The sign picks the direction: case 1 passes -1 and case 2 passes +1.
                activity.moveChannel(-1);
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.moveChannel(1);
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                ChannelInfo channel = activity.currentChannel;
                if (channel != null) {
                    // Looks up the entry covering the current time. With no entry, the heading
                    // falls back to the channel label and the message to fixed text. Otherwise the
                    // message is start and end times, a blank line, then the description or a
                    // placeholder when the description is empty. The button has a null listener,
                    // so it only closes the dialog.
                    EpgProgram program = activity.epgManager.schedule.findEntry(channel, System.currentTimeMillis());
                    DialogBuilder builder = new DialogBuilder(activity);
                    builder.setHeading(program == null ? activity.channelLabel(activity.currentChannel) : program.title);
                    builder.setMessage(program == null
                                    ? StringResources.translate(activity, "当前频道暂无节目资料")
                                    : MainActivity.formatClock(program.start) + " – " + MainActivity.formatClock(program.end) + "\n\n" + (program.description.isEmpty() ? "未提供节目简介" : program.description))
                            .setPositiveButton(StringResources.translate(activity, "关闭"), null)
                            .show();
                }
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                ChannelInfo channel = activity.currentChannel;
                if (channel != null) {
                    // Does nothing when no channel is current.
                    activity.toggleFavorite(channel);
                }
                break;
            }
            case 5: {
                MainActivity activity = this.activity;
                // The TV layout opens the cast menu here instead of entering picture-in-picture.
                if (DeviceHelper.isTvLayout(activity)) {
                    activity.showCastMenu();
                } else {
                    activity.enterPictureInPicture();
                }
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                // If the controls are visible this leaves fullscreen. Otherwise it shows the
                // controls and clears isAutoHidden, and off TV it also clears isLandscape and
                // requests sensor landscape.
                if (activity.controlsVisible) {
                    activity.exitFullscreen();
                } else {
                    activity.isAutoHidden = false;
                    activity.setControlsVisible(true);
                    if (!DeviceHelper.isTvLayout(activity)) {
                        activity.isLandscape = false;
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                // Retries only while loading with a channel but no player. loading is cleared
                // first, so running this case again does nothing until loading is set once more.
                if (activity.loading && activity.currentChannel != null && activity.player == null) {
                    activity.loading = false;
                    activity.startPlayback(activity.lastPosition, true);
                }
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                int[] resizeModes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
                String[] resizeLabels = {"适应画面（保留比例）", "放大填充（裁剪）", "拉伸铺满"};
                // Steps to the next mode and wraps around: stored ZOOM (index 1) gives FILL, FILL
                // gives FIT, and an unknown stored value leaves next at 0, giving FIT.
                int current = activity.prefs.getInt("resize", resizeModes[0]);
                int next = 0;
                for (int i = 0; i < resizeModes.length; i++) {
                    if (current == resizeModes[i]) {
                        next = (i + 1) % resizeModes.length;
                        break;
                    }
                }
                // The choice is saved before it is applied, so it holds even when playerView is
                // null.
                activity.prefs.edit().putInt("resize", resizeModes[next]).apply();
                if (activity.playerView != null) {
                    activity.playerView.setResizeMode(resizeModes[next]);
                }
                activity.showOverlayHint("画面比例 · " + resizeLabels[next]);
                // The hint is hidden through hideHintTask after 1300 ms.
                activity.mainHandler.postDelayed(activity.hideHintTask, 1300);
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                // Jumps to the top and focuses the first row of debugLayout, if it has one.
                activity.listScroll.scrollTo(0, 0);
                if (activity.debugLayout.getChildCount() > 0) {
                    activity.debugLayout.getChildAt(0).requestFocus();
                }
                break;
            }
            case 10: {
                this.activity.showCastDialog();
                break;
            }
            case 11: {
                MainActivity activity = this.activity;
                ConnectProgressTask guideUpdater = activity.guideUpdater;
                // Only updates the progress dialog while guideUpdater is active and its dialog is
                // showing. During an update it pushes the byte and progress figures; after the
                // update it passes statusMessage to showError.
                if (guideUpdater != null && guideUpdater.active && ((AlertDialog) guideUpdater.lock).isShowing()) {
                    EpgManager epg = activity.epgManager;
                    if (epg.updating) {
                        activity.guideUpdater.updateProgress(epg.progressBytes, epg.lastProgress, epg.statusMessage, epg.loaded);
                    } else {
                        activity.guideUpdater.showError(epg.statusMessage);
                    }
                }
                // The lists are rebuilt only once the EPG update is no longer running.
                if (!activity.epgManager.updating) {
                    ChannelListDialog listDialog = activity.channelListDialog;
                    if (listDialog != null && listDialog.dialog.isShowing()) {
                        activity.channelListDialog.refresh();
                    }
                    activity.refreshSourceList();
                    // The offset is read before refreshGuidePanel rebuilds the panel. It is then
                    // handed to a MainTaskRunnable2 posted on listScroll, which runs after this
                    // refresh.
                    int keepY = activity.listScroll != null ? activity.listScroll.getScrollY() : 0;
                    activity.refreshGuidePanel();
                    if (activity.listScroll != null) {
                        activity.listScroll.post(new MainTaskRunnable2(activity, keepY, 1));
                    }
                    if (activity.channelAdapter != null) {
                        activity.channelAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 12: {
                MainActivity activity = this.activity;
                // While a cast is in progress this case does nothing, not even logging.
                if (activity.castInProgress) {
                    break;
                }
                // Playback starts only when the activity is in the foreground, autoPlay is off, a
                // channel is current, nothing is busy, and recovery from a crash is not active. It
                // is also skipped when a non-errored cast session owned by this activity is
                // already playing the same URL.
                boolean boot = activity.inForeground && !activity.autoPlay
                        && activity.currentChannel != null
                        && !activity.busy
                        && !(activity.currentChannel != null
                        && CastSessionManager.activeSession != null
                        && !CastSessionManager.activeSession.errored
                        && CastSessionManager.activeSession.activityRef.get() == activity
                        && CastSessionManager.activeSession.media.url.equals(activity.currentChannel.url))
                        && !activity.crashRecovered;
                if (boot) {
                    // Even when boot holds, a request CastSessionManager reports as playing only
                    // loads defaults instead of starting playback.
                    if (CastSessionManager.isPlayingRequest(activity, activity.currentChannel)) {
                        activity.loadDefaults();
                    } else {
                        activity.playCurrent();
                    }
                } else {
                    CastSessionManager.appendLog("会话已就绪 / 当前页面不重复加载");
                }
                break;
            }
            case 13: {
                this.activity.playlistRefreshRunning = false;
                break;
            }
            case 14: {
                MainActivity activity = this.activity;
                if (!activity.isDestroyed()) {
                    activity.showError("已结束本机投屏状态，电视停止指令未确认");
                }
                break;
            }
            case 15: {
                this.activity.openExternalPlayer();
                break;
            }
            case 16: {
                MainActivity activity = this.activity;
                // Clears castActive and passes the current channel's fields to the picker.
                activity.castActive = false;
                Intent intent = new Intent(activity, CastPickerActivity.class);
                if (activity.currentChannel != null) {
                    intent.putExtra("url", activity.currentChannel.url);
                    intent.putExtra("name", activity.currentChannel.name);
                    intent.putExtra("logo", activity.currentChannel.extra);
                    // ua is the result of UrlUtil.firstNonEmpty over three values: the channel
                    // key, the playlist's stored user agent (read only when currentIndex is
                    // non-negative), and an empty string.
                    intent.putExtra("ua", UrlUtil.firstNonEmpty(activity.currentChannel != null ? activity.currentChannel.key : "", activity.currentIndex >= 0 ? new PlaylistSourceStore(activity, 1).getUserAgent(activity.playlistStore.getPlaylistUrl()) : "", ""));
                    intent.putExtra("ref", activity.currentChannel.note);
                    intent.putExtra("proxyEndpoint", activity.findRemoteProxyUrl());
                }
                // autoPlay is set before launching, which makes case 12 skip playback. Request
                // code 13 identifies this result when the picker returns.
                activity.autoPlay = true;
                activity.startActivityForResult(intent, 13);
                break;
            }
            case 17: {
                this.activity.searchDlnaDevices();
                break;
            }
            case 18: {
                MainActivity activity = this.activity;
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("播放诊断", activity.buildDiagnosticReport()));
                activity.showError("诊断已复制，可粘贴反馈；不含直播地址和鉴权参数");
                break;
            }
            case 19: {
                MainActivity activity = this.activity;
                // The message is skipped once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showError("检测到上次异常退出，本次暂停自动播放；可在设置 → 诊断与关于 → 上次退出记录查看。");
                }
                break;
            }
            case 20: {
                MainActivity activity = this.activity;
                // The flipped value is persisted under "diagnostics" before the UI refreshes.
                activity.diagnosticsEnabled = !activity.diagnosticsEnabled;
                activity.prefs.edit().putBoolean("diagnostics", activity.diagnosticsEnabled).apply();
                activity.refreshUi();
                break;
            }
            case 21: {
                MainActivity activity = this.activity;
                String report = AppInitializer.buildExitReport();
                // Export is allowed unless the cache manager is restricted, and
                // ParentLockManager.parentUnlocked overrides that restriction. When not allowed,
                // nothing is copied and no message is shown.
                boolean allowed = !activity.cacheManager.isParentEnabled() || ParentLockManager.parentUnlocked;
                if (allowed) {
                    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    manager.setPrimaryClip(ClipData.newPlainText("StreamLab", report));
                    Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 22: {
                MainActivity activity = this.activity;
                // Clears the in-memory groupItems, stores "recent" as an empty JSON array and
                // drops last_playback_v1, each through its own edit.
                activity.groupItems.clear();
                activity.prefs.edit().putString("recent", "[]").apply();
                activity.prefs.edit().remove("last_playback_v1").apply();
                activity.refreshAllViews();
                break;
            }
            case 23: {
                MainActivity activity = this.activity;
                // Both the in-memory set and the stored "favorites" set are emptied before the
                // views refresh.
                activity.favoriteIds.clear();
                activity.prefs.edit().putStringSet("favorites", new HashSet<>()).apply();
                activity.refreshAllViews();
                break;
            }
            case 24: {
                this.activity.showOverview();
                break;
            }
            case 25: {
                MainActivity activity = this.activity;
                activity.rebuildPlayer();
                // The dialog is dismissed after the player is rebuilt; nothing is dismissed when
                // alertDialog is null.
                Dialog dialog = activity.alertDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
            case 26: {
                this.activity.reportPlaybackDiagnostics();
                break;
            }
            case 27: {
                this.activity.showNotices();
                break;
            }
            case 28: {
                MainActivity activity = this.activity;
                // Clears the query text and reruns the search with null.
                activity.queryInput.setText("");
                activity.applySearch(null);
                break;
            }
            default: {
                this.activity.showMenuPage("root");
                break;
            }
        }
    }
}
