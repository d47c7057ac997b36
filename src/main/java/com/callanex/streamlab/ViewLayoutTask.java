/*
 * Runs one of two layout actions on the web activity, chosen by mode. Mode 0 shrinks the overlay
 * buttons to compact, partly transparent sizes. Any other mode resumes and reloads the web view
 * from serverBase.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class ViewLayoutTask implements Runnable {
  public final int mode;

  public final JellyfinWebActivity activity;

  public ViewLayoutTask(JellyfinWebActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  // Mode 0 compacts the overlay buttons; otherwise a paused WebView is resumed and reloaded.
  @Override
  public final void run() {
    switch (mode) {
      case 0:
        {
          JellyfinWebActivity activity = this.activity;
          TextView castButton = activity.castButton;
          // labelHidden makes the cast-button change a one-time step; later runs leave that button
          // as it is.
          if (castButton != null && !activity.labelHidden) {
            activity.labelHidden = true;
            castButton.setText("");
            activity.castButton.setCompoundDrawablePadding(0);
            activity.castButton.setPadding(DialogBuilder.dp(activity, 6), 0, DialogBuilder.dp(activity, 4), 0);
            activity.castButton.setAlpha(0.68f);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.castButton.getLayoutParams();
            params.width = DialogBuilder.dp(activity, 36);
            params.height = DialogBuilder.dp(activity, 48);
            params.rightMargin = 0;
            activity.castButton.setLayoutParams(params);
          }
          // The lock button is resized on every run. The unlock button is handled only inside this
          // branch, so it stays unchanged when the lock button is null.
          View lockButton = activity.lockButton;
          if (lockButton != null) {
            lockButton.setAlpha(0.68f);
            activity.lockButton.setPadding(
                DialogBuilder.dp(activity, 5), DialogBuilder.dp(activity, 10),
                DialogBuilder.dp(activity, 5), DialogBuilder.dp(activity, 10));
            FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) activity.lockButton.getLayoutParams();
            params.width = DialogBuilder.dp(activity, 36);
            params.height = DialogBuilder.dp(activity, 48);
            params.rightMargin = 0;
            activity.lockButton.setLayoutParams(params);
            View unlockButton = activity.unlockButton;
            if (unlockButton != null) {
              unlockButton.setAlpha(0.68f);
              activity.unlockButton.setPadding(
                  DialogBuilder.dp(activity, 5), DialogBuilder.dp(activity, 10),
                  DialogBuilder.dp(activity, 5), DialogBuilder.dp(activity, 10));
              FrameLayout.LayoutParams unlockParams =
                  (FrameLayout.LayoutParams) activity.unlockButton.getLayoutParams();
              unlockParams.width = DialogBuilder.dp(activity, 36);
              unlockParams.height = DialogBuilder.dp(activity, 48);
              unlockParams.leftMargin = 0;
              activity.unlockButton.setLayoutParams(unlockParams);
            }
          }
          break;
        }
      default:
        {
          JellyfinWebActivity activity = this.activity;
          // A reload needs the active flag, a web view and a non-empty server address; otherwise
          // nothing happens.
          if (!activity.active || activity.webView == null || activity.serverBase.isEmpty()) {
            break;
          }
          // Clearing the flag first means a repeated run does not resume and reload again.
          activity.active = false;
          activity.webView.onResume();
          activity.connectToServer(activity.serverBase);
          break;
        }
    }
  }
}
