/*
 * Builds the update screen in code and starts an update check at once on a single background
 * thread, so the UI thread never blocks on network work. The fields updateState and apkFile carry
 * results from the check and the download through to installApk. The check button and the back
 * button both use OnlineUpdateClickListener, told apart by an int. Installing needs a verified
 * file and, from API 26, permission to install packages. onDestroy shuts the executor down.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "在线升级": checks the update manifest, downloads and verifies the package (UrlUtil) and hands it
 * to the system installer. The check starts when the screen opens; the main button then downloads,
 * and installs once a verified package exists (OnlineUpdateClickListener).
 */
public final class OnlineUpdateActivity extends Activity {
    public static final int NO_FLAGS = 0;

    /**
     * One worker thread means the check and any later download run strictly one after another, in
     * the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ProgressBar progressBar;
    public TextView statusText;
    public Button checkButton;
    /** The newer release found by the last check; null when none. */
    public UpdateInfo updateState;
    /** The verified package, once downloaded. */
    public File apkFile;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(AppSettingsUtils.getPalette(this).backgroundColor);
        TextView title = new TextView(this);
        title.setText("在线升级");
        title.setTextColor(AppSettingsUtils.getPalette(this).textColor);
        title.setTextSize(22.0F);
        root.addView(title);
        statusText = new TextView(this);
        statusText.setTextColor(AppSettingsUtils.getPalette(this).textColor);
        statusText.setTextSize(16.0F);
        statusText.setText("当前版本 StreamLab 1.0.116");
        root.addView(statusText);
        // The horizontal style together with setMax(100) gives a determinate bar measured in
        // percent. It stays hidden until progress is shown.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        // The -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the bar spans the full
        // padded row.
        root.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));
        checkButton = new Button(this);
        checkButton.setText("检查更新");
        // Index 0 selects the main-button behaviour and index 1, below, the back behaviour of the
        // same listener class.
        checkButton.setOnClickListener(new OnlineUpdateClickListener(this, 0));
        root.addView(checkButton);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new OnlineUpdateClickListener(this, 1));
        root.addView(back);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // This runs on every onCreate, so a recreated activity starts a fresh check on its own new
        // executor.
        checkForUpdate();
    }

    /** Fetches the manifest off the UI thread; BackgroundTask3 kind 3 reports back. */
    public final void checkForUpdate() {
        // Disabling the button stops a second check from being queued while one is pending.
        // Nothing in this method enables it again.
        checkButton.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        statusText.setText("正在检查更新…");
        executor.execute(new BackgroundTask3(3, this));
    }

    /** Opens the system installer for the verified package (FileProvider "<package>.updates"). */
    public final void installApk() {
        // A missing package or a dying activity makes the call a no-op, so late clicks or
        // callbacks cannot launch the installer.
        if (apkFile == null || isFinishing() || isDestroyed()) return;
        // From API 26 the per-app unknown-sources permission is needed; without it the user is
        // sent to that settings page and presses install again on return.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            statusText.setText("请允许本软件安装应用，返回后点击安装更新。");
            try {
                startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            // The authority must match a FileProvider declared under that name, or getUriForFile
            // throws; the catch below turns that into a status message.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apkFile);
            // The read grant lets the installer open the content URI without access to this app's
            // files.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            statusText.setText("无法打开系统安装器，请检查安装权限。");
        }
    }

    @Override
    public final void onDestroy() {
        // Interrupts a running download; UrlUtil stops at the next chunk and deletes the part.
        executor.shutdownNow();
        super.onDestroy();
    }
}
