/*
 * Dispatches one of many MainActivity tasks, chosen by the integer given at construction, so a
 * single Runnable class can be posted for each delayed or deferred step. Most cases call activity
 * methods or change its fields directly. Case 11 blocks on a network fetch and reaches the UI only
 * by posting a DispatchRunnable to mainHandler. Any number outside 0 to 23 falls to the default
 * branch, which cancels a running EPG update.
 */
package com.callanex.streamlab;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.callanex.streamlab.next.R;

import java.util.ArrayList;

public final class MainTaskRunnable implements Runnable {
    /**
     * Picks the case in run; it is fixed for the life of the object.
     */
    public final int task;
    public final MainActivity activity;

    public MainTaskRunnable(MainActivity activity, int task) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.task) {
            case 0: {
                this.activity.refreshStatus();
                break;
            }
            case 1: {
                this.activity.refreshChannelList(true);
                break;
            }
            case 2: {
                MainActivity m = this.activity;
                // Resets the pending input counter and label before the controls update.
                m.inputState.counter = 0;
                m.inputState.label = "";
                m.updateControlsVisibility();
                break;
            }
            case 3: {
                MainActivity m = this.activity;
                if (m.hintTextView != null) {
                    m.hintTextView.setVisibility(View.GONE);
                }
                break;
            }
            case 4: {
                MainActivity m = this.activity;
                m.hideControls();
                break;
            }
            case 5: {
                MainActivity m = this.activity;
                m.onPlaybackStopped();
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                // Acts once. It clears the pending flag and stops playback only if PiP entry is
                // still pending and isInPip is false, and a later run then finds pending
                // false.
                if (activity.pipGuard.pending && !activity.isInPip()) {
                    activity.pipGuard.pending = false;
                    activity.appendLog("画中画进入超时 / 已取消切换保护");
                    activity.onPlaybackStopped();
                }
                break;
            }
            case 7: {
                MainActivity m = this.activity;
                ArrayList<Integer> visible = m.visibleIndices;
                // Plays the selected grid item only when selection is not ignored and the playback
                // screen is active.
                if (m.ignoreSelection || !m.isPlaybackScreenActive()) {
                    break;
                }
                int p = m.channelGrid.getSelectedItemPosition();
                // p indexes visibleIndices, which maps grid positions to indices in channels, so
                // it is checked against that list.
                if (p < 0 || p >= visible.size()) {
                    break;
                }
                int idx = visible.get(p);
                ChannelInfo c = m.channels.get(idx);
                // Stops unless the channel's url equals lastKeyword, the channel is not locked and
                // it is not unavailable.
                if (!c.url.equals(m.lastKeyword) || m.cacheManager.isAppOrChannelLocked(c) || m.isUnavailable(c)) {
                    break;
                }
                m.cancelPreview();
                m.playChannel(idx, false);
                // Reselects the playing channel in the grid; indexOf gives -1 when that channel is
                // not visible, and then the selection is left alone.
                int sel = visible.indexOf(m.currentIndex);
                if (sel >= 0) {
                    m.channelGrid.setSelection(sel);
                }
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                activity.updateGuide();
                EpgManager epg = activity.epgManager;
                // A missing playlist_epg value reads as an empty string. It is stored as the EPG
                // source either way, then either clears the guide with a message or starts a load.
                String url = activity.prefs.getString("playlist_epg", "");
                PlaylistSourceStore sourceStore = new PlaylistSourceStore(epg.prefs);
                sourceStore.setEpgSource(url, true);
                if (url.isEmpty()) {
                    epg.clearEpg("播放列表未声明 EPG，可手动添加 XMLTV 地址", false);
                } else {
                    epg.startEpgLoad(url, false);
                }
                activity.refreshSourceList();
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                if (activity.rootLayout != null) {
                    activity.rootLayout.setVisibility(View.VISIBLE);
                }
                activity.refreshAllViews();
                activity.loadDefaults();
                activity.scheduleRestore();
                break;
            }
            case 10: {
                this.activity.finish();
                break;
            }
            case 11: {
                MainActivity activity = this.activity;
                try {
                    // Any failure, including a timeout, is swallowed, so a failed check has no
                    // visible effect. A DispatchRunnable is posted only when versionCode is above
                    // 141.
                    UpdateInfo info = UrlUtil.fetchLatestManifest(3500, 4500);
                    if (info.versionCode > 141) {
                        activity.mainHandler.post(new DispatchRunnable(activity, 14, info));
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            case 12: {
                // controlsHandler is cleared even when the activity is closing. The restore is
                // scheduled only while the activity is still alive.
                this.activity.controlsHandler = null;
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    this.activity.scheduleRestore();
                }
                break;
            }
            case 13: {
                MainActivity activity = this.activity;
                activity.playCurrent();
                break;
            }
            case 14: {
                MainActivity activity = this.activity;
                activity.openPanel("channels");
                break;
            }
            case 15: {
                MainActivity activity = this.activity;
                activity.toggleOrientation();
                break;
            }
            case 16: {
                this.activity.setFullscreen(false);
                break;
            }
            case 17: {
                MainActivity activity = this.activity;
                activity.handleBack();
                break;
            }
            case 18: {
                MainActivity activity = this.activity;
                activity.startSearch();
                break;
            }
            case 19: {
                MainActivity m = this.activity;
                m.showCastMenu();
                break;
            }
            case 20: {
                MainActivity activity = this.activity;
                // The compact layout or any phone page other than page 0 opens the feature menu
                // instead of the popup.
                if (activity.compactLayout || activity.phonePage != 0) {
                    activity.showFeatureMenu();
                    break;
                }
                if (activity.moreButton == null) {
                    break;
                }
                // A second run while the popup is showing closes it. This works because menuPopup
                // is assigned below before the popup is shown.
                if (activity.menuPopup != null && activity.menuPopup.isShowing()) {
                    activity.menuPopup.dismiss();
                    break;
                }
                LinearLayout menu = new LinearLayout(activity);
                menu.setOrientation(LinearLayout.VERTICAL);
                int pad = activity.dpToPx(4);
                menu.setPadding(0, pad, 0, pad);
                menu.setBackgroundColor(activity.accentColor);
                // Width is 260 dp capped to the screen width minus 24 dp, and never below 1 px. At
                // density 3 on a 1080 px screen that is min(780, 1008) = 780 px.
                int width = Math.min(activity.dpToPx(260), activity.getResources().getDisplayMetrics().widthPixels - activity.dpToPx(24));
                // The fourth argument makes the popup focusable, so D-pad keys reach its rows.
                PopupWindow popup = new PopupWindow(menu, Math.max(1, width), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                activity.menuPopup = popup;
                popup.setBackgroundDrawable(new ColorDrawable(activity.accentColor));
                popup.setOutsideTouchable(true);
                popup.setElevation(activity.dpToPx(8));
                activity.addRow(menu, "完整搜索", R.drawable.ic_search, false, new PopupMenuActionRunnable(activity, popup, 0));
                activity.addRow(menu, "排序", R.drawable.ic_sort, true, new PopupMenuActionRunnable(activity, popup, 1));
                activity.addRow(menu, "查看", R.drawable.ic_grid, true, new PopupMenuActionRunnable(activity, popup, 2));
                popup.setOnDismissListener(new PopupDismissListener(activity, popup));
                popup.showAsDropDown(activity.moreButton, 0, 0, Gravity.END);
                // Focusing the first row lets remote-control navigation start inside the menu.
                menu.getChildAt(0).requestFocus();
                break;
            }
            case 21: {
                MainActivity m = this.activity;
                m.exitFullscreen();
                break;
            }
            case 22: {
                MainActivity m = this.activity;
                m.showFeatureMenu();
                break;
            }
            case 23: {
                MainActivity activity = this.activity;
                activity.showError("旧版缓存未保存分组，请在设置 → 更新播放列表中重新导入原 M3U");
                break;
            }
            default: {
                // Increments generation, clears updating and loaded and sets the status text, then
                // runs onChange.
                EpgManager epg = this.activity.epgManager;
                epg.generation++;
                epg.updating = false;
                epg.loaded = false;
                epg.statusMessage = "已取消更新，保留原有节目单与当前来源";
                epg.onChange.run();
                break;
            }
        }
    }
}
