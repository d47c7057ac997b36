/*
 * Holds weak references to an image view and a text view, so the holder never keeps them alive,
 * plus a mutable slot for a pending DetachCleaner.
 */
package com.callanex.streamlab;

import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class ViewRefHolder {
    public DetachCleaner pendingTask;
    public final WeakReference imageRef;
    public final WeakReference textRef;

    public ViewRefHolder(ImageView imageView, TextView textView) {
        this.imageRef = new WeakReference(imageView);
        this.textRef = new WeakReference(textView);
    }
}
