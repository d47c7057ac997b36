/*
 * Groups thin static wrappers for platform calls that need newer API levels (autofill, focus
 * highlight, text autosizing, picture-in-picture, foreground services, notification channels,
 * audio focus requests, safe browsing), so callers are expected to check the SDK level before
 * calling them. The notification builders use the same channel ids as the channel factories, so a
 * channel has to be created and registered before a notification is built on its id.
 */
package com.callanex.streamlab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioFocusRequest;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

// Wrappers around platform calls that need newer API levels.
public abstract class ApiCompat {
    public static void setWebViewAutofillImportant(WebView webView) {
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void disableButtonFocusHighlight(Button button) {
        button.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableImageButtonFocusHighlight(ImageButton imageButton) {
        imageButton.setDefaultFocusHighlightEnabled(false);
    }

    public static void setAutoSizeUniform(TextView textView, int maxTextSize) {
        // Candidate sizes run from 10 sp up to maxTextSize sp in 1 sp steps; for example, 24 gives
        // 15 sizes.
        textView.setAutoSizeTextTypeUniformWithConfiguration(10, maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setPictureInPictureSourceRect(
            PictureInPictureParams.Builder builder, Rect rect) {
        // The rect is only stored in the builder; it marks the on-screen area where the
        // picture-in-picture transition starts.
        builder.setSourceRectHint(rect);
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // A service started this way must call startForeground soon after, or the platform stops
        // the app.
        context.startForegroundService(intent);
    }

    public static NotificationChannel createCastMediaChannel(String name) {
        // With low importance, notifications on this channel make no sound.
        return new NotificationChannel("cast_media_notification",
                name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createJellyfinChannel() {
        return new NotificationChannel("jellyfin_cast", "Jellyfin 投屏",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createRemoteNetworkChannel() {
        return new NotificationChannel("remote_network",
                "远程网络", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newJellyfinNotificationBuilder(JellyfinCastService service) {
        // Builds on the channel made by createJellyfinChannel; until that channel is registered,
        // notifications on this id are not shown.
        return new Notification.Builder(service, "jellyfin_cast");
    }

    public static Notification.Builder newRemoteNetworkNotificationBuilder(
            RemoteVpnService service) {
        // Same rule as above, for the channel made by createRemoteNetworkChannel.
        return new Notification.Builder(service, "remote_network");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        // With high importance, notifications on this channel can make sound and appear as
        // heads-up.
        return new NotificationChannel("com.google.android.gms.availability",
                name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
        // Returns null while no channel with this id exists, which lets a caller create it only
        // once.
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int gain) {
        // gain is one of the AudioManager AUDIOFOCUS_GAIN constants.
        return new AudioFocusRequest.Builder(gain);
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
