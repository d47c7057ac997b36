/*
 * Static pass-through helpers, each making a single call on an Android framework builder or
 * surface control. Most of them set one field on a TrackChangeEvent, ContentInfo or
 * PictureInPictureParams builder, or create a ContentInfo builder. Callers keep ownership of each
 * builder and must still build it themselves. Keeping these calls in one class means the framework
 * classes are referenced only from here.
 */
package com.callanex.streamlab;

import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.media.metrics.TrackChangeEvent;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.AttachedSurfaceControl;
import android.view.ContentInfo;
import android.view.SurfaceControl;

public abstract class FrameworkBuilders {
    public static void setSampleMimeType(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setSampleMimeType(mimeType);
    }

    public static void setCodecName(TrackChangeEvent.Builder builder, String codecName) {
        builder.setCodecName(codecName);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData data, int source) {
        return new ContentInfo.Builder(data, source);
    }

    public static void disableSeamlessResize(PictureInPictureParams.Builder builder) {
        // Always passes false; no other value can be set here.
        builder.setSeamlessResizeEnabled(false);
    }

    public static void setTrackChangeReason(TrackChangeEvent.Builder builder, int reason) {
        builder.setTrackChangeReason(reason);
    }

    public static void setContainerMimeType(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setContainerMimeType(mimeType);
    }

    public static void includeOtherUidNetworks(NetworkRequest.Builder builder) {
        // Always passes true; no other value can be set here.
        builder.setIncludeOtherUidNetworks(true);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
