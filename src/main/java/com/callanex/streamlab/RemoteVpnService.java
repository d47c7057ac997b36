/*
 * Runs the remote-network VPN (WireGuard or ZeroTier) as a foreground service and publishes its
 * state through static volatile fields that the UI reads. onStartCommand checks each connect
 * request against the access check and the mode extra, shows the notification, and queues the
 * connect work on a single-thread executor. ZeroTier engine callbacks and stop requests go onto
 * the same executor, so they run one at a time in the order they were submitted. latestStartId
 * lets abortConnection ignore requests that a newer start has replaced. After onDestroy sets
 * destroyed, later engine callbacks are dropped.
 */
package com.callanex.streamlab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.callanex.streamlab.next.R;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 远程网络（WireGuard / ZeroTier）的前台 VpnService。
 */
public final class RemoteVpnService extends VpnService implements ZtEngine.Host {

    private static final int NOTIFICATION_ID = 4101;
    private static final String ACTION_STOP = "com.callanex.streamlab.REMOTE_STOP";
    private static final String ACTION_CONNECT = "com.callanex.streamlab.REMOTE_CONNECT";

    // 状态供 UI 读取
    public static volatile String activeMode = "";   // "", "wireguard", "zerotier"
    /**
     * The UI polls these static volatile fields from other threads, so each write is visible there
     * without locking.
     */
    public static volatile String statusText = "未连接";
    public static volatile String statusDetail = "";
    public static volatile long bytesIn;
    public static volatile long bytesOut;
    public static volatile boolean connecting;

    public ZtEngine zeroTierEngine;
    public GoBackend wireGuardBackend;
    public Tunnel wireGuardTunnel;
    public volatile boolean destroyed;
    /**
     * Holds the newest start id, e.g. after starts 3 and 4 a call to abortConnection(3, …) does
     * nothing.
     */
    public int latestStartId;
    public long lastTickMillis;
    /**
     * A single thread runs polling, connect, stop and engine callbacks one after another, in the
     * order they were submitted.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that scheduleRefresh can remove a pending copy before it posts
     * again.
     */
    public final VpnStatusTask refreshTask = new VpnStatusTask(this, 1);

    @Override
    public final void onCreate() {
        super.onCreate();
        // On Android O and later the channel must exist before the notification builder can use
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ApiCompat.createRemoteNetworkChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);

        }
        // 每 2 秒轮询一次状态
        executor.scheduleWithFixedDelay(new VpnStatusTask(this, 0), 2, 2, TimeUnit.SECONDS);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before any branch, so every earlier start id becomes stale for abortConnection.
        latestStartId = startId;
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Queued on the executor, so the stop runs after any connect work already waiting
            // there.
            executor.execute(new ServiceStopRunnable(this, startId, 2));
            return START_NOT_STICKY;
        }
        if (!ACTION_CONNECT.equals(action)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // 无远程组网授权时拒绝连接并自停
        if (!AppSettingsUtils.hasFullAccess(this)) {
            // Only the status text changes, with no notification, so the UI learns why the
            // connection was refused.
            statusText = "远程组网已锁定，请联网验证首次24小时试用或终身套餐";
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String mode = intent.getStringExtra("mode");
        if (!"wireguard".equals(mode) && !"zerotier".equals(mode)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // statusText is set before showForegroundNotification, which copies it, so the
        // notification shows the connecting text.
        connecting = true;
        statusText = "正在连接";
        showForegroundNotification();
        executor.execute(new DeferredActionTask(this, mode, startId, 1));
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        connecting = false;
        activeMode = "";
        // Keeps failure, error and revoked messages so the UI can still show why the session
        // ended, and resets any other status.
        if (!statusText.contains("失败") && !statusText.contains("异常") && !statusText.contains("撤销")) {
            statusText = "未连接";
        }
        // Drops pending main-thread refreshes so none of them run after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        // Queued before shutdown(), which still runs tasks already queued but rejects new ones.
        executor.execute(new VpnStatusTask(this, 2));
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // A revoke is acted on only while ZeroTier is the active mode.
        if ("zerotier".equals(activeMode)) {
            executor.execute(new VpnStatusTask(this, 3));
        }
    }

    @Override
    public final void config(ZtEngine engine, String json) {
        // Callbacks that arrive after destroy return early and are never submitted to the
        // shut-down executor.
        if (destroyed) return;
        executor.execute(new TaskRunnable(this, engine, json, 0));
    }

    @Override
    public final void event(ZtEngine engine, int code) {
        if (destroyed) return;
        executor.execute(new DeferredActionTask(this, engine, code, 0));
    }

    @Override
    public final void failure(ZtEngine engine) {
        if (destroyed) return;
        executor.execute(new DispatchRunnable(this, 0, engine));
    }

    public final void abortConnection(int startId, String reason) {
        // Aborts carrying an older start id are ignored, so the current session stays up.
        if (startId != latestStartId) return;
        teardown();
        connecting = false;
        statusText = reason;
        activeMode = "";
        statusDetail = "";
        mainHandler.post(new ServiceStopRunnable(this, startId, 0));
    }

    public final void teardown() {
        // Each field is cleared before its close call, so a repeated teardown sees null and closes
        // nothing twice.
        ZtEngine engine = zeroTierEngine;
        zeroTierEngine = null;
        if (engine != null) engine.close();

        GoBackend backend = wireGuardBackend;
        Tunnel tunnel = wireGuardTunnel;
        wireGuardBackend = null;
        wireGuardTunnel = null;
        // The tunnel is brought down only when both backend and tunnel are set, and any exception
        // is swallowed so teardown still finishes.
        if (backend != null && tunnel != null) {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {
            }
        }
    }

    public final void showForegroundNotification() {
        // Request codes 0 and 1 keep the two PendingIntents distinct, and the immutable flag stops
        // other apps from changing them.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, RemoteNetworkActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, RemoteVpnService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = ApiCompat.newRemoteNetworkNotificationBuilder(this);
        } else {
            @SuppressWarnings("deprecation")
            Notification.Builder legacy = new Notification.Builder(this);
            builder = legacy;
        }
        builder.setSmallIcon(R.drawable.ic_settings)
                .setContentTitle("StreamLab · 远程网络")
                .setContentText(statusText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "断开", stopIntent).build());
        Notification notification = builder.build();
        // From API 34 on, startForeground needs a service type, and system-exempted is the one
        // passed here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public final void scheduleRefresh() {
        // Removing before posting keeps at most one refresh waiting on the main thread.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

}
