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

import java.util.ArrayList;

// 连接进度对话框；同一个类也承担任务状态与渲染器的创建。
// 作为任务使用时：lock 为互斥锁，progressBar 为监听器队列，statusText 为结果，
// detailText 为异常，active 表示任务已完成。
public final class ConnectProgressTask {
    /**
     * Meaning depends on the constructor used. In dialog mode, true while the dialog still accepts
     * updates. In task mode, true once the task is complete. In renderer mode, it is passed to the
     * video and audio renderers as a flag.
     */
    public boolean active;
    public Object statusText;
    public Object detailText;
    public final Object progressBar;
    public final Object lock;

    /**
     * Task-mode constructor. lock is the monitor that guards active, statusText and detailText,
     * and progressBar holds the listener queue.
     */
    public ConnectProgressTask() {
        lock = new Object();
        androidx.activity.p_2 listenerQueue = new androidx.activity.p_2();
        listenerQueue.g = new Object();
        progressBar = listenerQueue;
    }

    /**
     * Dialog-mode constructor. active starts true so that updateProgress and showError take effect
     * until dismiss or showError clears it.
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
        status.setTextColor(L1License.palette(activity).textColor);
        status.setTextSize(TextSizeUtils.scaled(status.getContext(), 14));
        status.setIncludeFontPadding(false);
        status.setText(StringResources.localize(activity, "正在连接…"));
        container.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 进度条
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar = bar;
        bar.setMax(100);
        bar.setIndeterminate(true);
        bar.setProgressTintList(
                ColorStateList.valueOf(L1License.palette(activity).accentColor));
        bar.setIndeterminateTintList(
                ColorStateList.valueOf(L1License.palette(activity).accentColor));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(L1License.palette(activity).trackColor));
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
        detail.setTextSize(TextSizeUtils.scaled(detail.getContext(), 12));
        detail.setTextColor(L1License.palette(activity).secondaryTextColor);
        container.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitleText(title);
        // In dialog mode lock holds the AlertDialog itself. The close and reselect buttons are
        // created with null listeners and are only hidden afterwards.
        lock = builder
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(StringResources.localize(activity, "关闭"), null)
                .setNeutralButton(StringResources.localize(activity, "重新选择文件"), null)
                .setNegativeButton(StringResources.localize(activity, "取消更新"), new DialogClickHandler(
                        this, 10, cancelAction))
                .create();
        AlertDialog dialog = (AlertDialog) lock;
        dialog.show();
        // getButton only returns buttons once the dialog has been shown, so the hiding must come
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    /**
     * Renderer-factory constructor. lock holds the activity and detailText holds the config;
     * active stays false.
     */
    public ConnectProgressTask(MainActivity context, android.support.v4.media.session.a0_2 config) {
        lock = context;
        progressBar = new b3.f(context);
        statusText = g1.t_2.a;
        detailText = config;
    }

    /**
     * 注册任务成功回调。如果任务在回调注册前就已经完成，会立即触发回调。
     */
    public void addOnSuccessListener(h5.b_2 listener) {
        h5.h_2 executor = h5.f.a;
        h5.g_2 taskListener = new h5.g_2(executor, listener);
        ((androidx.activity.p_2) progressBar).f(taskListener);
        // The listener is queued first and then dispatched, so a task that is already complete
        // delivers to it at once.
        dispatchIfComplete();
    }

    /**
     * 注册任务失败回调。如果任务在回调注册前就已经完成，会立即触发回调。
     */
    public void addOnFailureListener(h5.d_2 listener) {
        h5.h_2 executor = h5.f.a;
        h5.g_2 taskListener = new h5.g_2(executor, listener);
        ((androidx.activity.p_2) progressBar).f(taskListener);
        dispatchIfComplete();
    }

    /** 创建播放器使用的渲染器数组。 */
    public x0.f1_2[] createRenderers(Handler eventHandler, x0.v_2 videoListener, x0.v_2 audioListener,
            x0.v_2 textOutput, x0.v_2 metadataOutput) {
        // These casts hold only for instances built by the renderer-factory constructor.
        android.support.v4.media.session.a0_2 config = (android.support.v4.media.session.a0_2) detailText;
        MainActivity activity = (MainActivity) lock;
        ArrayList<Object> renderers = new ArrayList<>();
        g1.t_2 selector = (g1.t_2) statusText;
        boolean fallbackEnabled = active;
        s1.j_2 videoBuilder = new s1.j_2(activity);
        b3.f adapterFactory = (b3.f) progressBar;
        videoBuilder.d = adapterFactory;
        videoBuilder.c = selector;
        videoBuilder.e = 5000L;
        videoBuilder.f = fallbackEnabled;
        videoBuilder.g = eventHandler;
        videoBuilder.h = videoListener;
        videoBuilder.i = 50;
        y4.f.u(!videoBuilder.b);
        Handler builderHandler = videoBuilder.g;
        // This requires eventHandler and videoListener to be both null or both non-null.
        y4.f.u(builderHandler == null && videoBuilder.h == null
                || builderHandler != null && videoBuilder.h != null);
        videoBuilder.b = true;
        renderers.add(new s1.m_2(videoBuilder));

        p4.n_2 sinkBuilder = new p4.n_2(activity);
        y4.f.u(!sinkBuilder.a);
        sinkBuilder.a = true;
        // Defaults are filled in only where the builder left a field null.
        if (sinkBuilder.c == null) {
            sinkBuilder.c = new e3.i_2(new r0.o_2[0]);
        }
        if (sinkBuilder.e == null) {
            if (sinkBuilder.f == null) {
                sinkBuilder.f = new j4.f(activity, 25);
            }
            if (sinkBuilder.d == null) {
                sinkBuilder.d = z0.k0_2.a;
            }
            z0.b0_2 capabilitiesBuilder = new z0.b0_2(activity);
            Context context = capabilitiesBuilder.a;
            if (context == null) {
                capabilitiesBuilder.d = null;
            }
            j4.f processorChain = (j4.f) sinkBuilder.f;
            capabilitiesBuilder.b = processorChain;
            capabilitiesBuilder.c = (z0.k0_2) sinkBuilder.d;
            if (processorChain == null) {
                capabilitiesBuilder.b = new j4.f(context, 25);
            }
            sinkBuilder.e = new z0.c0_2(capabilitiesBuilder);
        } else {
            // If the builder already carries an e, then f and d must both still be null.
            y4.f.u(sinkBuilder.f == null);
            y4.f.u(sinkBuilder.d == null);
        }
        z0.j0_2 audioSink = new z0.j0_2(sinkBuilder);
        renderers.add(new z0.n0_2(activity, adapterFactory, (g1.t_2) statusText, active,
                eventHandler, audioListener, audioSink));

        // eventHandler must be non-null here, because its looper is read directly.
        Looper textLooper = eventHandler.getLooper();
        renderers.add(new n1.e_2(textOutput, textLooper));
        Looper metadataLooper = eventHandler.getLooper();
        // Four metadata renderers are added, all sharing one output and one looper. That brings
        // the list to nine renderers in total.
        for (int i = 0; i < 4; i++) {
            renderers.add(new h1.b_2(metadataOutput, metadataLooper));
        }
        renderers.add(new t1.b_2());
        renderers.add(new f1.f(new ActivityRendererListener(activity)));
        x0.f1_2[] result = renderers.toArray(new x0.f1_2[0]);
        // 类型为 2 或 1 的渲染器用配置中对应的对象包装
        for (int i = 0; i < result.length; i++) {
            int trackType = result[i].y();
            if (trackType == 2 || trackType == 1) {
                result[i] = new TrackedRenderer(result[i],
                        (RendererTracker) (trackType == 2 ? config.g : config.h));
            }
        }
        return result;
    }

    public void dismiss() {
        // active is cleared before dismissing, so later updateProgress or showError calls return
        // early.
        active = false;
        ((AlertDialog) lock).dismiss();
    }

    /** 保留弹窗并展示错误信息，只留下关闭按钮。 */
    public void showError(String message) {
        ProgressBar progress = (ProgressBar) progressBar;
        AlertDialog dialog = (AlertDialog) lock;
        // This is a no-op once inactive or once the dialog is no longer showing, so the error view
        // is applied at most once.
        if (!active || !dialog.isShowing()) return;
        active = false;
        ((TextView) statusText).setText(message);
        progress.setIndeterminate(false);
        progress.setVisibility(View.GONE);
        ((TextView) detailText).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }

    /**
     * 获取任务异常（失败时）。
     *
     * @return 异常对象，如果任务成功则为 null
     */
    public Exception getException() {
        // Returns null both on success and while the task is incomplete.
        synchronized (lock) {
            return (Exception) detailText;
        }
    }

    /**
     * 获取任务结果（成功时）。如果任务完成但失败，抛出异常。
     *
     * @return 任务结果
     */
    public Object getResult() {
        synchronized (lock) {
            r4.q_2.g("Task is not yet complete", active);
            // A stored exception takes priority; otherwise statusText is the result.
            Exception exception = (Exception) detailText;
            if (exception != null) {
                throw new androidx.fragment.app.m_2(exception);
            }
            return statusText;
        }
    }

    /**
     * 检查任务是否成功完成。
     */
    public boolean isSuccessful() {
        synchronized (lock) {
            // Success requires completion and no stored exception.
            return active && (Exception) detailText == null;
        }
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
        // For example, 512 of 1024 gives 50. The value is capped at 99, so the bar never reads 100
        // while still active. current above total gives 99, and negative current gives 0. A total
        // of 0 or less gives -1, which forces indeterminate mode.
        int percent = total > 0 ? (int) Math.max(0L, Math.min(99L, current * 100L / total)) : -1;
        progress.setIndeterminate(indeterminate || percent < 0);
        if (!progress.isIndeterminate()) {
            progress.setProgress(percent);
        }
        // The indeterminate flag selects the processing text even when total is known. Otherwise,
        // a missing total shows the bytes received without a percentage.
        String sizeInfo = indeterminate ? "下载完成，正在处理数据"
                : total > 0
                ? PlaylistUtils.formatSize(current) + " / "
                        + PlaylistUtils.formatSize(total) + " · " + Math.max(0, percent) + "%"
                : PlaylistUtils.formatSize(current) + " · 服务器未提供总大小";
        ((TextView) detailText).setText(sizeInfo);
    }

    /**
     * 如果任务已完成，抛出异常（用于检测重复完成）。
     *
     * @throws IllegalStateException 如果任务已完成
     */
    public void throwIfCompleted() {
        // Returns silently when not complete. active is read once without the lock and again under
        // it; if the second read is false, IllegalStateException is thrown.
        if (active) {
            boolean isComplete;
            synchronized (lock) {
                isComplete = active;
            }
            if (isComplete) {
                Exception exception = getException();
                String summary;
                // Failure is checked before success, so a stored exception always yields
                // "failure".
                if (exception != null) {
                    summary = "failure";
                } else if (isSuccessful()) {
                    summary = "result " + getResult();
                } else {
                    summary = "unknown issue";
                }
                throw new h5.a_2("Complete with: " + summary, exception);
            } else {
                throw new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
            }
        }
    }

    /**
     * 如果任务已完成，通知所有等待的监听器。
     */
    public void dispatchIfComplete() {
        // g runs after the lock is released, so listeners are never invoked while the monitor is
        // held.
        synchronized (lock) {
            if (!active) {
                return;
            }
        }
        ((androidx.activity.p_2) progressBar).g(this);
    }
}
