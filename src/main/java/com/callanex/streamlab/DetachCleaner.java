/*
 * Unbinds an ImageView from ChannelLogoLoader when the view leaves the window, as long as the view
 * is still bound to this listener's fetch request.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class DetachCleaner implements View.OnAttachStateChangeListener {
    public final ChannelLogoLoader owner;
    public final WeakReference viewRef;
    public final ImageFetchTask request;

    public DetachCleaner(ChannelLogoLoader owner, WeakReference viewRef, ImageFetchTask request) {
        this.owner = owner;
        this.viewRef = viewRef;
        this.request = request;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        final WeakReference target = viewRef;
        ImageView imageView = (ImageView) target.get();
        // The view is held weakly, so a collected view is skipped; a view rebound to a newer
        // request is also left alone.
        if (imageView != null && owner.viewTasks.get(imageView) == request) {
            owner.unbindView(imageView);
        }
    }
}
