/*
 * Does update work for OnlineUpdateActivity in two modes. Kind 0 downloads and verifies the
 * release package off the UI thread and posts either the file or an error message back to it. Any
 * other kind applies a check result to the screen. The result mode sets updateState, which
 * OnlineUpdateClickListener reads to decide whether the next click downloads or checks again.
 */
package com.callanex.streamlab;

import android.widget.TextView;

import java.io.File;

public final class UpdateTask implements Runnable {
    public final int kind; public final OnlineUpdateActivity activity; public final UpdateInfo release;
    public UpdateTask(OnlineUpdateActivity activity, UpdateInfo release, int kind) { this.kind = kind; this.activity = activity; this.release = release; }
    @Override public void run() {
        switch (kind) {
            case 0: { // Downloads and verifies the package off the UI thread.
                // The download receives a CancelFlagWrapper around the activity. Success posts
                // DispatchRunnable code 17 with the file, and failure posts code 18 with the
                // message.
                try { File apk = UrlUtil.downloadVerifiedApk(activity, release, new CancelFlagWrapper(activity)); activity.runOnUiThread(new DispatchRunnable(activity, 17, apk)); }
                catch (Exception e) { String msg = "更新失败：" + e.getMessage(); activity.runOnUiThread(new DispatchRunnable(activity, 18, msg)); } break; }
            default: { // Shows the result of an update check.
                // Skips all view updates once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) break; activity.checkButton.setEnabled(true);
                TextView button; String label;
                // A versionCode of 141 or lower clears updateState, so the next click checks
                // again. A newer release is stored, apkFile is cleared, and the size is shown in
                // whole MB with a minimum of 1. For example, 25,000,000 bytes gives 24414 KiB and
                // then 23 MB.
                if (release.versionCode <= 141) { activity.updateState = null; activity.statusText.setText("当前已是最新版本"); button = activity.checkButton; label = "重新检查"; }
                else { activity.updateState = release; activity.apkFile = null; activity.statusText.setText("发现新版本 " + release.versionName + "\n安装包约 " + Math.max(1L, release.size / 1024L / 1024L) + " MB"); button = activity.checkButton; label = "下载并安装"; }
                button.setText(label);
            }
        }
    }
}
