/*
 * Keeps casting alive as a foreground service. onCreate creates a notification channel on API 26
 * and above, builds an ongoing notification whose stop button sends an intent with the STOP action
 * back to this service, and enters the foreground with id 114. onStartCommand handles that action
 * by clearing the shared castSession, stopping the device on a new thread, resetting
 * CastSessionManager, stopping LocalRelayServer and stopping itself. onDestroy shuts down
 * LocalRelayServer.current under that class's lock.
 */
package com.callanex.streamlab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.callanex.streamlab.next.R;

public final class JellyfinCastService extends Service {
    /**
     * Static and volatile so a session stored by another thread is visible when the stop action
     * runs here.
     */
    public static volatile DlnaDevice castSession;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and the channel must exist before a
        // notification can use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ApiCompat.createJellyfinChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiCompat.newJellyfinNotificationBuilder(this)
                : new Notification.Builder(this);
        // FLAG_IMMUTABLE keeps whoever fires the PendingIntent from changing its action;
        // FLAG_UPDATE_CURRENT reuses the existing one with request code 114.
        PendingIntent pendingIntent = PendingIntent.getService(this, 114,
            new Intent(this, JellyfinCastService.class)
                .setAction("com.callanex.streamlab.STOP_JELLYFIN_CAST"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle("StreamLab · Jellyfin 投屏中")
            .setContentText("手机正在向电视提供影片数据")
            .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, "停止投屏", pendingIntent);
        // The overload that takes a foreground service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(114, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(114, builder.build());
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.callanex.streamlab.STOP_JELLYFIN_CAST".equals(intent.getAction())) {
            // Copied to a local before clearing, so the stop thread still gets the device while
            // later readers see null.
            DlnaDevice device = castSession;
            castSession = null;
            // onStartCommand runs on the main thread, so stopping the device is moved off it.
            if (device != null) new Thread(new StopCommand(device, 0)).start();
            CastSessionManager.reset(this);
            LocalRelayServer.stop(this);
            stopSelf();
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onDestroy() {
        // Reading and clearing current under the class lock keeps it atomic against any code
        // locking the same class object.
        synchronized (LocalRelayServer.class) {
            LocalRelayServer device = LocalRelayServer.current;
            LocalRelayServer.current = null;
            if (device != null) device.shutdown();
        }
        super.onDestroy();
    }
}
