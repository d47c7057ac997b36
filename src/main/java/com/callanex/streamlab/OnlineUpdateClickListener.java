/*
 * Handles the OnlineUpdateActivity buttons. Action 0 moves the update flow forward one step, and
 * any other action finishes the activity.
 */
package com.callanex.streamlab;

import android.view.View;

public final class OnlineUpdateClickListener implements View.OnClickListener {
    public final int action; public final OnlineUpdateActivity activity;
    public OnlineUpdateClickListener(OnlineUpdateActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public void onClick(View v) {
        if (action == 0) {
            // The order matters. A downloaded apkFile is installed first. Otherwise, a known
            // release starts a download: the button is disabled, the progress bar is reset, and
            // UpdateTask kind 0 runs on the executor. With neither, a new check starts.
            if (activity.apkFile != null) activity.installApk();
            else if (activity.updateState != null) { activity.checkButton.setEnabled(false); activity.statusText.setText("正在下载和校验…"); activity.progressBar.setVisibility(View.VISIBLE); activity.progressBar.setProgress(0); activity.executor.execute(new UpdateTask(activity, activity.updateState, 0)); }
            else activity.checkForUpdate();
        } else activity.finish();
    }
}
