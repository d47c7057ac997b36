/*
 * Shows a screen that offers to verify and download a companion APK and then hand it to the system
 * installer. Button taps go to CompanionClickListener. installApk needs apkFile to be set and the
 * screen not cancelled. onDestroy sets cancelled and stops the executor, the open connection and
 * the downloader.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class  CompanionDownloadActivity extends Activity {
    public Button installButton;
    public TextView statusText;
    public File apkFile;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile HttpURLConnection connection;
    public ActionOverlay downloader;
    public volatile boolean cancelled;
    public static final int NO_FLAGS = 0;

    public final void installApk() {
        if (!this.cancelled && this.apkFile != null) {
            // From API 26 an app needs the user's permission to install packages. Without it, the
            // user is sent to this app's unknown-sources setting and is told to tap install again
            // on return.
            if (Build.VERSION.SDK_INT >= 26 && !this.getPackageManager().canRequestPackageInstalls()) {
                this.statusText.setText("请允许本软件安装应用，返回后点击安装直播伴侣。");
                try {
                    this.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.getPackageName())));
                } catch (Exception ignored) {
                }
            } else {
                try {
                    // The authority is the package name plus ".updates", which must match a
                    // FileProvider declared for this app that shares the file's folder. Otherwise
                    // this throws, and the error text is shown.
                    Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".updates", this.apkFile);
                    Intent install = new Intent("android.intent.action.VIEW")
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(1);
                    this.startActivity(install);
                } catch (Exception ex) {
                    this.statusText.setText("无法打开系统安装器，请检查安装权限。");
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(AppSettingsUtils.getPalette(this).backgroundColor);
        TextView title = new TextView(this);
        title.setText("永久会员赠品 · 直播伴侣");
        title.setTextColor(AppSettingsUtils.getPalette(this).textColor);
        title.setTextSize(22.0F);
        root.addView(title);
        this.statusText = new TextView(this);
        this.statusText.setTextColor(AppSettingsUtils.getPalette(this).textColor);
        this.statusText.setTextSize(16.0F);
        this.statusText.setText("直播伴侣0.3.0 · arm64\n先验证本机永久授权，再下载并校验安装包。");
        root.addView(this.statusText);
        this.installButton = new Button(this);
        this.installButton.setText("验证并下载直播伴侣");
        this.installButton.setOnClickListener(new CompanionClickListener(this, 0));
        root.addView(this.installButton);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new CompanionClickListener(this, 1));
        root.addView(back);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        this.setContentView(scroll);
    }

    @Override
    public final void onDestroy() {
        this.cancelled = true;
        // shutdownNow interrupts a running task and drops any queued ones.
        this.executor.shutdownNow();
        // The connection is read once into a local, so a later change to the field cannot split
        // the check from the call. disconnect runs on its own thread, so the main thread does not
        // wait on closing the connection.
        final HttpURLConnection active = this.connection;
        if (active != null) {
            new Thread(() -> active.disconnect(), "cancel-companion-download").start();
        }
        if (this.downloader != null) { this.downloader.cancel(); }
        super.onDestroy();
    }
}
