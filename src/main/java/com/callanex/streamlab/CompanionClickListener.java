/*
 * Click handler for the companion download screen: kind 0 drives the install button, and any other
 * kind closes the activity.
 */
package com.callanex.streamlab;

import android.os.Build;
import android.view.View;

import java.util.Arrays;

public final class CompanionClickListener implements View.OnClickListener {
    public final int kind;
    public final CompanionDownloadActivity activity;

    public CompanionClickListener(CompanionDownloadActivity host, int action) {
        kind = action;
        activity = host;
    }

    @Override
    public final void onClick(View unused) {
        switch (kind) {
            case 0:
                CompanionDownloadActivity host = activity;
                // An APK that is already downloaded is installed directly. Without one, a device
                // lacking the arm64-v8a ABI only gets a status message, and nothing is downloaded.
                if (host.apkFile != null) {
                    host.installApk();
                } else if (!Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
                    host.statusText.setText("伴侣当前仅支持64位Android（arm64-v8a）；本设备暂不支持。");
                } else {
                    host.installButton.setEnabled(false);
                    host.statusText.setText("正在验证永久授权…");
                    // The ActionOverlay is created on the first click and kept on the activity, so
                    // later clicks reuse the same overlay and its executor.
                    if (host.downloader == null) {
                        host.downloader = new ActionOverlay(
                                host,
                                new ResponseHandler(0));
                    }
                    ActionOverlay downloader = host.downloader;
                    CompanionResultConsumer consumer = new CompanionResultConsumer(host, 0);
                    downloader.executor.execute(new DispatchRunnable(downloader, 8, consumer));
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}
