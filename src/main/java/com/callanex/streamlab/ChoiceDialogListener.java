/*
 * Routes a dialog choice to MainActivity by kind, which is fixed at construction. `which` is the
 * index of the tapped row. Some kinds open a follow-up dialog that uses another
 * ChoiceDialogListener: the frozen-picture menu uses kind 3, and the surface chooser uses kind 9.
 * The track menu uses ChoiceClickListener instead. Kinds 6, 8 and 9 dismiss the dialog themselves.
 * Any kind not listed opens OnlineUpdateActivity.
 */
package com.callanex.streamlab;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import java.util.ArrayList;

final public class ChoiceDialogListener implements DialogInterface.OnClickListener {
  @Override public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0: {
        activity.finish();
      } return;
      // Main menu. Rows 1 and 2 only pick a panel name and fall through to openPanel below. Every
      // other listed row acts directly and returns.
      case 1: {
        String panel;
        switch (which) {
          case 0: activity.openPanel("search"); return;
          case 1: panel = "channels"; break;
          case 2: panel = "guide"; break;
          case 3: activity.showEpgGuide(); return;
          case 4: activity.previousChannel(); return;
          case 5: activity.nextChannel(); return;
          case 6: activity.toggleOrientation(); return;
          case 7: activity.setFullscreen(true); return;
          case 8: activity.openRemoteMenu(); return;
          case 9: activity.showSourceDialog(); return;
          case 10: activity.openSettingsPage("root"); return;
          case 11: {
            ChannelInfo channel = activity.currentChannel;
            // With no current channel, the info row shows a hint instead.
            if (channel != null) {
              activity.showChannelInfo(channel);
              return;
            }
            activity.showMessage(StringResources.localize(activity, "请先选择频道"));
          } return;
          case 12: {
            String message;
            // Local playback only; casting has its own diagnostics
            if (!activity.screenCasting && activity.castSession == null && !CastSessionManager.hasSession(activity)) {
              if (activity.currentChannel != null) {
                DialogBuilder builder = new DialogBuilder(activity);
                builder.setTitle(StringResources.localize(activity, "有声音但画面停住"));
                builder.setItems(new String[]{"恢复当前画面",
                    "切换画面输出（SurfaceView / TextureView）",
                    "查看播放诊断"}, new ChoiceDialogListener(activity, 3)).show();
                return;
              }
              message = StringResources.localize(activity, "请先播放频道");
            } else {
              message = "当前为投屏播放，请打开投屏诊断检查接收端";
            }
            activity.showMessage(message);
          } return;
          default: return;
        }
        // Reached only from rows 1 and 2.
        activity.openPanel(panel);
      } return;
      case 2: {
        switch (which) {
          case 0: activity.startScreenCast(true); return;
          case 1: {
            // A DLNA connection is still pending while connectingDlna is set and no castSession
            // exists yet; the device list is not reopened during that time.
            if (activity.connectingDlna != null && activity.castSession == null) {
              activity.showMessage("正在连接，请稍候或停止投屏");
            } else {
              activity.showDlnaDevices();
            }
          } return;
          case 2: activity.stopPlayback(new MainActionRunnable(activity, 10)); return;
          case 3: activity.showPlaybackDiagnostics(); return;
          default: return;
        }
      }
      case 3: {
        if (which == 0) {
          activity.appendLog("用户请求恢复画面 / 重建当前解码器");
          activity.rebuildDecoder();
        } else if (which == 1) {
          DialogBuilder builder = new DialogBuilder(activity);
          builder.setTitle(StringResources.localize(activity, "画面输出"));
          // The preselected row follows the spinner's current position. The choice is applied
          // through kind 9, which sets the spinner.
          builder.setSingleChoiceItems(new String[]{"SurfaceView（推荐）",
              "TextureView（设备兼容性对比）"},
              activity.surfaceSpinner.getSelectedItemPosition(), new ChoiceDialogListener(activity, 9))
              .setNegativeButton(StringResources.localize(activity, "取消"), null).show();
        } else {
          activity.showPlaybackDiagnostics();
        }
      } return;
      case 4: activity.showPlaybackDiagnostics(); return;
      case 5: {
        // Track types: 1 audio, 2 video, 3 text
        int trackType;
        // Row 0 selects video, row 1 audio, and any later row text.
        if (which == 0) {
          trackType = 2;
        } else if (which == 1) {
          trackType = 1;
        } else {
          trackType = 3;
        }
        // Track lists need a live player; without one, only a hint is shown.
        if (activity.player == null) {
          activity.showMessage(StringResources.localize(activity, "请先播放频道"));
          return;
        }
        // labels and overrides run in parallel, one entry per row. Row 0 has a null override,
        // meaning automatic choice, or subtitles off for text.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList overrides = new ArrayList<>();
        labels.add(trackType == 3 ? "关闭字幕" : "自动选择");
        overrides.add(null);
        UnmodifiableListIterator<Tracks.Group> groups = activity.player.getCurrentTracks().getGroups().listIterator(0);
        while (groups.hasNext()) {
          Tracks.Group group = groups.next();
          TrackGroup trackGroup = group.getMediaTrackGroup();
          if (trackGroup.type != trackType) {
            continue;
          }
          for (int index = 0; index < group.length; index++) {
            if (group.isTrackSupported(index)) {
              Format format = trackGroup.getFormat(index);
              // A check mark prefixes tracks the player has already selected. Unsupported tracks
              // are skipped entirely.
              StringBuilder label = new StringBuilder().append(group.isTrackSelected(index) ? "✓ " : "");
              String name = format.label;
              if (name == null) {
                // The fallback number is labels.size(), so it counts rows across all groups. The
                // first unnamed track is numbered 1, because row 0 is the automatic entry.
                name = "轨道 " + labels.size();
              }
              label.append(name).append(" · ");
              String language = format.language;
              if (language == null) {
                language = "未知语言";
              }
              label.append(language).append(" · ");
              String details = format.sampleMimeType;
              if (details == null) {
                details = "";
              }
              labels.add(label.append(details).toString());
              // Each override pins one track, its index within the group.
              overrides.add(new TrackSelectionOverride(trackGroup, ImmutableList.of(Integer.valueOf(index))));
            }
          }
        }
        // A size of 1 means only the automatic row was added, so there is nothing to choose.
        if (labels.size() == 1) {
          activity.showMessage(trackType == 3 ? "此频道未提供可用字幕"
              : trackType == 2 ? "此频道没有可切换视频轨道" : "此频道没有可切换音轨");
        } else {
          DialogBuilder builder = new DialogBuilder(activity);
          builder.setTitle(StringResources.localize(activity,
              trackType == 3 ? "选择字幕" : trackType == 2 ? "选择视频画质" : "选择音轨"));
          CharSequence[] items = labels.toArray(new String[0]);
          ChoiceClickListener listener = new ChoiceClickListener(activity, trackType, overrides);
          builder.setAdapter(builder.buildItemsAdapter(items, false, false), listener).show();
        }
      } return;
      case 6: {
        // Row 1 means grid. The layout is toggled only when the stored "grid" flag differs from
        // the choice.
        if (activity.prefs.getBoolean("grid", false) != (which == 1)) {
          activity.toggleGridLayout();
        }
        dialog.dismiss();
      } return;
      case 7: {
        switch (which) {
          case 0: activity.stopPlayback(new MainActionRunnable(activity, 16)); return;
          case 1: activity.stopPlayback(new MainActionRunnable(activity, 17)); return;
          case 2: {
            try {
              // The flag is set before launching and cleared if no activity handles the intent.
              activity.castSettingsPending = true;
              activity.startActivityForResult(new Intent("android.settings.CAST_SETTINGS"), 12);
            } catch (ActivityNotFoundException ex) {
              activity.castSettingsPending = false;
              activity.showMessage("系统未提供屏幕投放设置");
            }
          } return;
          case 3: activity.showPlaybackDiagnostics(); return;
          default: return;
        }
      }
      case 8: {
        // The row index itself is stored as the "sort" preference before the order is applied.
        activity.prefs.edit().putInt("sort", which).apply();
        activity.applySortOrder();
        // The list is refreshed only when the current page shows channels.
        if (activity.channelListPages.contains(activity.currentPage)) {
          activity.refreshChannelList();
        }
        dialog.dismiss();
      } return;
      case 9: {
        activity.surfaceSpinner.setSelection(which);
        dialog.dismiss();
      } return;
      case 10: {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("台标诊断", activity.buildLogoDiagnostics()));
        activity.showMessage("台标诊断已复制");
      } return;
      // Any kind not listed above opens the update screen.
      default: {
        activity.startActivity(new Intent(activity, OnlineUpdateActivity.class));
      } return;
    }
  }

  private final MainActivity activity;
  private final int kind;
  public ChoiceDialogListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
}
