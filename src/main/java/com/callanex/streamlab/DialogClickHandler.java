/*
 * Routes clicks from many different dialogs through one listener. kind selects the action, and
 * target and payload are cast to the types that action expects, so a handler built with a
 * mismatched pair fails with ClassCastException on click. which is the tapped item index, used by
 * kinds 3, 4, 5, 8 and 9. Any kind other than 0 to 9 falls to the default, which treats the pair
 * as a progress task and a callback.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.EditText;

import androidx.media3.ui.PlayerView;

import backup.BackupBundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

  public final int kind;
  public final Object target, payload;

  public DialogClickHandler(Object target, int kind, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    int kind = this.kind;
    boolean enabled = true;
    switch (kind) {
      case 0:
        {
          ParentLockManager parentLockManager = (ParentLockManager) target;
          BackupBundle bundle = (BackupBundle) payload;
          ((ParentLockManager) parentLockManager.prefs).requestParentPin(
              "执行备份还原",
              true,
              new DispatchRunnable(parentLockManager, 2, bundle),
              null);
          break;
        }
      case 1:
        {
          JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) target;
          EditText editText = (EditText) payload;
          // The address is read from the field at click time, not when the dialog was built.
          jellyfinWebActivity.connectToServer(editText.getText().toString());
          break;
        }
      case 2:
        {
          JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) target;
          String diagnostics = (String) payload;
          ClipboardManager cm =
              (ClipboardManager) jellyfinWebActivity.getSystemService(Context.CLIPBOARD_SERVICE);
          // When the clipboard service is unavailable, the copy is skipped without any message.
          if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Jellyfin 播放诊断", diagnostics));
          }
          break;
        }
      case 3:
        {
          MainActivity mainActivity = (MainActivity) target;
          int[] codes = (int[]) payload;
          // The chosen code is stored before it is applied, so it is saved even when no player
          // view exists yet.
          mainActivity.prefs.edit().putInt("resize", codes[which]).apply();
          PlayerView playerView = mainActivity.playerView;
          if (playerView != null) {
            playerView.setResizeMode(codes[which]);
          }
          dialog.dismiss();
          break;
        }
      case 4:
        {
          MainActivity mainActivity = (MainActivity) target;
          ArrayList<DlnaDevice> devices = (ArrayList<DlnaDevice>) payload;
          // Casting requires a selected channel; otherwise only a message is shown.
          if (mainActivity.currentChannel == null) {
            mainActivity.showError(StringResources.localize(mainActivity, "请先选择频道"));
          } else {
            mainActivity.castToDevice(devices.get(which));
          }
          break;
        }
      case 5:
        {
          MainActivity mainActivity = (MainActivity) target;
          ChannelInfo channel = (ChannelInfo) payload;
          // The TV layout adds a play item at index 0, so the other items shift by one. Example:
          // on TV, which 1 gives which2 0 and shows info; on a phone, which 0 does the same.
          int offset = DeviceHelper.isTvLayout(mainActivity) ? 1 : 0;
          if (offset != 0 && which == 0) {
            mainActivity.playChannel(channel);
            break;
          }
          int which2 = which - offset;
          if (which2 == 0) {
            mainActivity.showChannelInfo(channel);
          } else if (which2 == 1) {
            mainActivity.toggleFavorite(channel);
          } else if (which2 == 2) {
            String programme = "管理频道";
            ParentLockManager parentLockPrefs = mainActivity.cacheManager;
            parentLockPrefs.requestParentPin(programme,
                    parentLockPrefs.isParentEnabled(),
                new MainActionTask(mainActivity, channel, 3),
                null);
          } else {
            // which2 4 opens the rename dialog with true; 3 or any other unmatched value passes
            // false.
            if (which2 != 4) {
              enabled = false;
            }
            mainActivity.showRenameDialog(enabled, channel);
          }
          break;
        }
      case 6:
        {
          MainActivity mainActivity = (MainActivity) target;
          SourceEntry entry = (SourceEntry) payload;
          // The inner block locks the same monitor again, which Java allows because monitors are
          // re-entrant.
          synchronized (AppInitializer.lock) {
            if (entry.kind.equals("epg")) {
              mainActivity.epgManager.removeEpgSource(entry);
              mainActivity.refreshSourceList();
            } else {
              // Computed before removal, because removeSource may change what getPlaylistUrl
              // reports.
              boolean activeSource = entry.label.equals(mainActivity.playlistStore.getPlaylistUrl());
              mainActivity.destroyCounter++;
              ConnectProgressTask connectProgressTask = mainActivity.dataSourceFactory;
              // An in-progress load is told its source is gone only while its dialog is still
              // showing.
              if (connectProgressTask != null
                  && connectProgressTask.active
                  && ((AlertDialog) connectProgressTask.lock).isShowing()) {
                mainActivity.dataSourceFactory.showError("来源已删除，进行中的读取已取消");
              }
              mainActivity.playlistStore.removeSource(entry);
              if (!entry.kind.equals("epg")) {
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("streamlab", 0);
                synchronized (AppInitializer.lock) {
                  JSONObject options;
                  try {
                    // A missing or malformed stored value falls back to an empty object, so the
                    // rewrite still happens. commit writes synchronously while the lock is held.
                    options = new JSONObject(sharedPreferences.getString("playlist_options_v1", "{}"));
                  } catch (Exception ignored) {
                    options = new JSONObject();
                  }

                  options.remove(entry.label);

                  sharedPreferences.edit().putString("playlist_options_v1", options.toString()).commit();
                }
                new AtomicFile(PlaylistUtils.getPlaylistCacheFile(mainActivity, entry.label))
                    .delete();
                PlaylistUtils.schedulePlaylistUpdates(mainActivity);
              }
              if (entry.kind.equals("file")) {
                // Only the read grant is released. A SecurityException, for example when no grant is
                // held, is ignored so that deletion continues.
                try {
                  mainActivity
                      .getContentResolver()
                      .releasePersistableUriPermission(Uri.parse(entry.label), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
              }
              // Deleting the active source tears down playback and clears every view of the old
              // playlist, returning the UI to its empty state.
              if (activeSource) {
                mainActivity.stopPlayback();
                mainActivity.pausePlayback();
                mainActivity.releasePlayer();
                CastSessionManager.reset(mainActivity);
                mainActivity.busy = false;
                mainActivity.castState.reset();
                DlnaDevice dlnaDevice = mainActivity.dlnaDevice;
                // The field is cleared before the stop command is queued, so ioExecutor works on
                // the old device while the activity already holds none.
                mainActivity.dlnaDevice = null;
                if (dlnaDevice != null) {
                  mainActivity.ioExecutor.execute(new StopCommand(dlnaDevice, 2));
                }
                mainActivity.prefs.edit().remove("last_playback_v1").apply();
                mainActivity.currentChannel = null;
                mainActivity.currentIndex = -1;
                mainActivity.groupEntries.clear();
                mainActivity.channels.clear();
                mainActivity.category = "@all";
                mainActivity.phonePage = 0;
                mainActivity.controlsVisible = false;
                mainActivity.isAutoHidden = false;
                mainActivity.guideTab = false;
                mainActivity.searchField.setText("");
                mainActivity.deleteFile("channels.json");
                mainActivity.deleteFile("playlist-source.m3u");
                mainActivity.refreshAllViews();
                mainActivity.epgManager.applyPlaylistEpg("");
                mainActivity.updateEmptyState();
              }
              // Non-active deletions skip the teardown above but still persist and refresh the
              // source list.
              mainActivity.saveSources();
              mainActivity.refreshSourceList();
              mainActivity.showError("已删除来源");
            }
          }
          break;
        }
      case 7:
        ((ParentLockManager) target).finishPending((Runnable) payload);
        break;
      case 8:
        {
          ChannelListDialog channelListDialog = (ChannelListDialog) target;
          String[] groups = (String[]) payload;
          // Picking a group leaves guide mode, clears the search and scrolls back to the top.
          channelListDialog.guideMode = false;
          channelListDialog.currentGroup = groups[which];
          channelListDialog.searchBox.setText("");
          channelListDialog.refresh();
          channelListDialog.listView.setSelection(0);
          break;
        }
      case 9:
        {
          PurchaseActivity purchaseActivity = (PurchaseActivity) target;
          JSONArray array = (JSONArray) payload;
          try {
            // History is saved before the selected entry is decrypted and loaded. draft_note may
            // be missing, but getString throws when secret, id, plan or channel is absent, and the
            // catch then shows the failure text.
            purchaseActivity.saveHistory();
            JSONObject json =
                new JSONObject(StreamHelpers.decryptString(array.getString(which)));
            purchaseActivity.draftNote = json.optString("draft_note");
            purchaseActivity.orderSecret = json.getString("secret");
            purchaseActivity.orderId = json.getString("id");
            purchaseActivity.plan = json.getString("plan");
            purchaseActivity.channel = json.getString("channel");
            purchaseActivity.saveCurrentOrder();
            purchaseActivity.order = null;
            purchaseActivity.pendingQuery = false;
            purchaseActivity.refreshView();
            purchaseActivity.queryOrder(true);
          } catch (Exception ignored) {
            purchaseActivity.statusText.setText("无法恢复订单");
          }
          break;
        }
      default:
        {
          ConnectProgressTask progress = (ConnectProgressTask) target;
          Runnable callback = (Runnable) payload;
          // The task is marked inactive before the callback runs, so the callback already sees it
          // stopped.
          progress.active = false;
          callback.run();
          break;
        }
    }
  }
}
