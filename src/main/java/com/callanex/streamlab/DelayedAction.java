/*
 * Runs one of six deferred actions selected by kind, and each case casts target to its own type.
 * So kind, target's class and the meaning of value must agree when the action is constructed.
 * Cases 1 and 2 compare value with a counter on the target and do nothing on a mismatch, so an
 * outdated post expires silently. A kind outside 0 to 5 does nothing.
 */
package com.callanex.streamlab;

import android.os.Looper;
import android.widget.ScrollView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public DelayedAction(Object target, int value, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { ((ScrollView) target).scrollTo(0, value); break; }
            case 1: { EpgManager manager = (EpgManager) target; int token = value;
                // Skips the refresh if the manager was closed or a newer generation began after
                // this post, for example token 3 against generation 4.
                if (!manager.closed && token == manager.generation) {
                    manager.refreshEpg();
                }
                break; }
            case 2: { AppWebViewClient client = (AppWebViewClient) target; int generation = value;
                JellyfinWebActivity activity = (JellyfinWebActivity) client.activity;
                // Shows the error panel only while the activity is alive, its dialogCount still
                // equals the posted generation, and errorRetryable is not set.
                if (!activity.isFinishing() && !activity.isDestroyed()
                        && generation == activity.dialogCount && !activity.errorRetryable) {
                    JellyfinWebActivity.showErrorPanel(activity,
                            "Jellyfin \u8fde\u63a5\u8f83\u6162\u3002\u53ef\u91cd\u8bd5\u6216\u66f4\u6362\u670d\u52a1\u5668\u5730\u5740\u3002",
                            false);
                }
                break; }
            case 3: { RemoteNetworkActivity activity = (RemoteNetworkActivity) target; int epoch = value;
                boolean loaded = false;
                String text;
                // The config is read while holding the store's monitor. Any exception leaves
                // loaded false and substitutes a fixed message. Either way, the text, flag and
                // epoch are handed to the UI thread.
                try {
                    RemoteConfigStore store = activity.configStore;
                    synchronized (store) {
                        text = RemoteConfigStore.describe(store.loadConfig());
                        loaded = true;
                    }
                } catch (Exception e) {
                    text = "\u5df2\u4fdd\u5b58\u7684 WireGuard \u914d\u7f6e\u65e0\u6cd5\u8bfb\u53d6\u3002\u8bf7\u91cd\u65b0\u5bfc\u5165 .conf \u6587\u4ef6\u3002";
                }
                activity.runOnUiThread(new BackgroundTask2(activity, epoch, loaded, text, 2));
                break; }
            case 4: { ServiceTunnel tunnel = (ServiceTunnel) target; int epoch = value;
                if ("wireguard".equals(RemoteVpnService.activeMode)) {
                    RemoteVpnService service = tunnel.service;
                    GoBackend backend = service.wireGuardBackend;
                    // The connection is aborted only when the backend no longer runs this tunnel.
                    if (backend != null && backend.getState(tunnel) != Tunnel.State.UP) {
                        String message = "系统已断开 WireGuard，请重新连接";
                        service.abortConnection(epoch, message);
                    }
                }
                break; }
            case 5: { androidx.media3.common.audio.AudioFocusRequestCompat request = (androidx.media3.common.audio.AudioFocusRequestCompat) target;
                // value is passed straight through as the audio focus change code.
                request.getOnAudioFocusChangeListener().onAudioFocusChange(value);
                break; }
        }
    }
}
