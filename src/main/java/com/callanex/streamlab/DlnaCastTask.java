/*
 * Carries one DLNA cast request through two stages, and each stage does nothing unless its request
 * id still equals activity.generation when it runs. The background stage casts the channel. On
 * success it hands off to CastStartedRunnable on the main handler; on failure it reposts this
 * class in mode 1 with the exception as payload. The failure stage clears the connecting and
 * active device state and falls back to local playback when the same channel is still current. It
 * then refreshes the cast buttons and shows an error dialog.
 */
package com.callanex.streamlab;

import java.io.Serializable;

import cast.CastCallback;

// Mode 0 sends the media to the DLNA device off the UI thread; mode 1 reports a failed cast on the UI thread.
public final class DlnaCastTask implements Runnable {
      public final int mode;
      public final MainActivity activity;
      public final long requestId;
      public final DlnaDevice session;
      public final ChannelInfo item;
      /**
       * A String in mode 0, passed to castMedia, and an Exception in the failure mode.
       */
      public final Serializable payload;

      public DlnaCastTask(MainActivity activity, long requestId, DlnaDevice session, ChannelInfo item,
                          Serializable payload, int mode) {
          this.mode = mode;
          this.activity = activity;
          this.requestId = requestId;
          this.session = session;
          this.item = item;
          this.payload = payload;
      }

      @Override public void run() {
          switch (mode) {
              case 0:
              if (requestId != activity.generation) return;
              try {
                  CastController.castMedia(session, item, (String) payload, new CastCallback(activity, requestId));
                  // generation may have moved on while castMedia blocked; the device is then told
                  // to stop so a superseded cast does not keep playing, and any error from that
                  // stop is dropped.
                  if (requestId != activity.generation) {
                      try { CastController.sendSoap(session, "Stop", ""); } catch (Exception ignored) {}
                      return;
                  }
                  activity.mainHandler.post(new CastStartedRunnable(activity, requestId, item, session));
              } catch (Exception e) {
                  activity.mainHandler.post(new DlnaCastTask(activity, requestId, session, item, e, 1));
              }
              break;
              // Any mode other than 0 takes this failure branch.
              default:
              if (activity.isDestroyed() || requestId != activity.generation) return;
              activity.connectingDlna = null;
              // The active device is reset only if it is still this session, so a newer session
              // set in the meantime stays.
              if (activity.dlnaDevice == session) {
                  activity.dlnaDevice = null;
                  activity.dlnaPaused = false;
                  if (activity.inForeground && activity.currentChannel != null
                          && activity.currentChannel.url.equals(item.url)) activity.startPlayback(0, true);
              }
              activity.updateCastButtons();
              DialogBuilder builder = new DialogBuilder(activity);
              builder.setStyledTitle(StringResources.localize(activity, "DLNA 投放失败"));
              // The dialog shows only the exception class name and CastController.statusText.
              builder.setMessage("异常：" + ((Exception) payload).getClass().getSimpleName()
                              + "\n\n" + CastController.statusText + "\n\n可打开投屏诊断复制完整记录。")
                      .setPositiveButton(StringResources.localize(activity, "投屏诊断"), new ChoiceDialogListener(activity, 4))
                      .setNegativeButton(StringResources.localize(activity, "关闭"), null)
                      .show();
          }
      }
  }
