/*
 * Serves two unrelated roles chosen by the constructor: a non-cancelable progress dialog for a
 * connection, or a Media3 RenderersFactory for the player. Both roles reuse the same five fields,
 * so each field's runtime type depends on the constructor used. Calling a dialog method on a
 * renderer-mode instance, or createRenderers on a dialog-mode instance, fails with a
 * ClassCastException. In dialog mode, updateProgress refreshes the bar and texts, showError puts
 * the dialog into a final error state with only the close button, and dismiss closes it. Both
 * showError and dismiss clear active, so any later update is ignored.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.image.BitmapFactoryImageDecoder;
import androidx.media3.exoplayer.image.ImageRenderer;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;

import java.util.ArrayList;

// 连接进度对话框；同一个类也承担任务状态与渲染器的创建。
// 作为任务使用时：lock 为互斥锁，progressBar 为监听器队列，statusText 为结果，
// detailText 为异常，active 表示任务已完成。
public final class ConnectProgressTask implements RenderersFactory {
    /**
     * Meaning depends on the constructor used. In dialog mode, true while the dialog still accepts
     * updates. In renderer mode, it is passed to the
     * video and audio renderers as a flag.
     */
    public boolean active;
    /**
     * Contents by mode: statusText is the status TextView or MediaCodecSelector.DEFAULT;
     * detailText is the detail TextView or the BitrateStats config; progressBar is the ProgressBar
     * or the DefaultMediaCodecAdapterFactory; lock is the AlertDialog or the MainActivity.
     */
    public Object statusText;
    public Object detailText;
    public final Object progressBar;
    public final Object lock;

    /**
     * Builds and shows the dialog at once, so it must run on the UI thread. The layout is a
     * vertical stack of status text, a 4 dp horizontal bar and a detail line. cancelAction goes to
     * the negative button's handler.
     */
    public ConnectProgressTask(MainActivity activity, String title, Runnable cancelAction) {
        super();
        active = true;

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                DialogBuilder.dp(activity, 20),
                DialogBuilder.dp(activity, 12),
                DialogBuilder.dp(activity, 20),
                DialogBuilder.dp(activity, 16)
        );

        // 初始状态文本
        TextView status = new TextView(activity);
        statusText = status;
        status.setTag("app_label");
        status.setTextColor(AppSettingsUtils.getPalette(activity).textColor);
        status.setTextSize(DeviceHelper.getSdkTextSize(status.getContext(), 14));
        status.setIncludeFontPadding(false);
        status.setText(StringResources.localize(activity, "正在连接…"));
        container.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 进度条
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar = bar;
        bar.setMax(100);
        // The bar stays indeterminate until updateProgress receives a positive total; a max of 100
        // matches the percent scale used there.
        bar.setIndeterminate(true);
        bar.setProgressTintList(
                ColorStateList.valueOf(AppSettingsUtils.getPalette(activity).accentColor));
        bar.setIndeterminateTintList(
                ColorStateList.valueOf(AppSettingsUtils.getPalette(activity).accentColor));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(AppSettingsUtils.getPalette(activity).trackColor));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DialogBuilder.dp(activity, 4));
        progressParams.topMargin = DialogBuilder.dp(activity, 16);
        progressParams.bottomMargin = DialogBuilder.dp(activity, 12);
        container.addView(bar, progressParams);

        // 详情文本
        TextView detail = new TextView(activity);
        detailText = detail;
        detail.setTag("app_label");
        detail.setTextSize(DeviceHelper.getSdkTextSize(detail.getContext(), 12));
        detail.setTextColor(AppSettingsUtils.getPalette(activity).secondaryTextColor);
        container.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitleText(title);
        // The positive and neutral buttons get null listeners and are hidden right after show.
        // With a null listener, an AlertDialog button still dismisses the dialog when tapped.
        lock = builder
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(StringResources.localize(activity, "关闭"), null)
                .setNeutralButton(StringResources.localize(activity, "重新选择文件"), null)
                .setNegativeButton(StringResources.localize(activity, "取消更新"), new DialogClickHandler(
                        this, 10, cancelAction))
                .create();
        AlertDialog dialog = (AlertDialog) lock;
        // AlertDialog creates its buttons during show(), so the getButton calls below must follow
        // this line or they return null.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    /**
     * Renderer mode leaves active false here, so decoder fallback stays off unless a caller sets
     * active before createRenderers runs.
     */
    public ConnectProgressTask(MainActivity context, BitrateStats config) {
        lock = context;
        progressBar = new DefaultMediaCodecAdapterFactory(context);
        statusText = MediaCodecSelector.DEFAULT;
        detailText = config;
    }

    /** 创建播放器使用的渲染器数组。 */
    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoListener, AudioRendererEventListener audioListener,
            TextOutput textOutput, MetadataOutput metadataOutput) {
        BitrateStats config = (BitrateStats) detailText;
        MainActivity activity = (MainActivity) lock;
        ArrayList<Object> renderers = new ArrayList<>();
        MediaCodecSelector selector = (MediaCodecSelector) statusText;
        // active is read here as the video renderer's decoder-fallback flag; the audio renderer
        // reads it again below.
        boolean fallbackEnabled = active;
        MediaCodecVideoRenderer.Builder videoBuilder = new MediaCodecVideoRenderer.Builder(activity);
        DefaultMediaCodecAdapterFactory adapterFactory = (DefaultMediaCodecAdapterFactory) progressBar;
        videoBuilder.setCodecAdapterFactory(adapterFactory);
        videoBuilder.setMediaCodecSelector(selector);
        // Allows up to 5 s to join ongoing playback, and reports dropped frames to the listener in
        // batches of at most 50.
        videoBuilder.setAllowedJoiningTimeMs(5000L);
        videoBuilder.setEnableDecoderFallback(fallbackEnabled);
        videoBuilder.setEventHandler(eventHandler);
        videoBuilder.setEventListener(videoListener);
        videoBuilder.setMaxDroppedFramesToNotify(50);
        // build() requires eventHandler and videoListener to be both null or both non-null.
        renderers.add(videoBuilder.build());

        DefaultAudioSink audioSink = new DefaultAudioSink.Builder(activity).build();
        renderers.add(new MediaCodecAudioRenderer(activity, adapterFactory, (MediaCodecSelector) statusText, active,
                eventHandler, audioListener, audioSink));

        // The text and metadata renderers deliver output on eventHandler's looper, so eventHandler
        // must be non-null here.
        Looper textLooper = eventHandler.getLooper();
        renderers.add(new TextRenderer(textOutput, textLooper));
        Looper metadataLooper = eventHandler.getLooper();
        for (int i = 0; i < 4; i++) {
            renderers.add(new MetadataRenderer(metadataOutput, metadataLooper));
        }
        renderers.add(new CameraMotionRenderer());
        renderers.add(new ImageRenderer(new BitmapFactoryImageDecoder.Factory(activity), null));
        // The array holds nine renderers in fixed order: video, audio, text, four metadata, camera
        // motion and image.
        Renderer[] result = renderers.toArray(new Renderer[0]);
        // 类型为 2 或 1 的渲染器用配置中对应的对象包装
        for (int i = 0; i < result.length; i++) {
            int trackType = result[i].getTrackType();
            // In Media3, track type 2 is video and 1 is audio. For example, the video renderer at
            // index 0 becomes a TrackedRenderer carrying config.video. The text, metadata, camera
            // motion and image renderers are returned unchanged.
            if (trackType == 2 || trackType == 1) {
                result[i] = new TrackedRenderer(result[i],
                        trackType == 2 ? config.video : config.audio);
            }
        }
        return result;
    }

    public void dismiss() {
        // Clearing active before dismissing makes later updateProgress and showError calls return
        // early.
        active = false;
        ((AlertDialog) lock).dismiss();
    }

    /** 保留弹窗并展示错误信息，只留下关闭按钮。 */
    public void showError(String message) {
        ProgressBar progress = (ProgressBar) progressBar;
        AlertDialog dialog = (AlertDialog) lock;
        // Runs at most once: the first call clears active, so repeated errors and late progress
        // updates are dropped, as they also are once the dialog is no longer showing.
        if (!active || !dialog.isShowing()) return;
        active = false;
        ((TextView) statusText).setText(message);
        progress.setIndeterminate(false);
        progress.setVisibility(View.GONE);
        ((TextView) detailText).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        // The close button becomes the only visible action; the neutral button has stayed hidden
        // since construction.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }

    /**
     * 更新进度信息
     * @param current 当前已完成
     * @param total 总大小
     * @param details 详情文本
     * @param indeterminate 是否是不确定进度
     */
    public void updateProgress(final long current, final long total, final String details, final boolean indeterminate) {
        ProgressBar progress = (ProgressBar) progressBar;
        AlertDialog dialog = (AlertDialog) lock;
        if (!active || !dialog.isShowing()) {
            return;
        }
        ((TextView) statusText).setText(details);
        // Percent is clamped to 0..99, so a finished transfer shows 99. For example, 512 of 1024
        // bytes gives 50, and 1024 of 1024 gives 99. A total of 0 or less yields -1, which forces
        // the indeterminate style on the next line.
        int percent = total > 0 ? (int) Math.max(0L, Math.min(99L, current * 100L / total)) : -1;
        progress.setIndeterminate(indeterminate || percent < 0);
        if (!progress.isIndeterminate()) {
            progress.setProgress(percent);
        }
        // There are three detail forms. With indeterminate set, a fixed processing notice is
        // shown. With a known total, both sizes are shown plus, for example, " · 50%". Otherwise
        // only the current size is shown, with a note that the server gave no total.
        String sizeInfo = indeterminate ? "下载完成，正在处理数据"
                : total > 0
                ? PlaylistUtils.formatSize(current) + " / "
                        + PlaylistUtils.formatSize(total) + " · " + Math.max(0, percent) + "%"
                : PlaylistUtils.formatSize(current) + " · 服务器未提供总大小";
        ((TextView) detailText).setText(sizeInfo);
    }

}
