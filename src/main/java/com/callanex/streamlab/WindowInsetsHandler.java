/*
 * Turns the system-window insets into padding on the view it is attached to and reports them as
 * used. The one exception is a JellyfinWebActivity target whose customView is set: its padding is
 * cleared and the insets pass through untouched.
 */
package com.callanex.streamlab;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Kind 1 keeps a root layout clear of the system bars: the view is padded by the system-window
 * insets and they are consumed, so children do not pad again. A Jellyfin root showing a
 * fullscreen video (customView set) takes no padding, the video covers the bars.
 */
public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;

    public WindowInsetsHandler(int kind) {
        this(kind, null);
    }

    public WindowInsetsHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // This check runs first so that a root padded earlier loses that padding as soon as a
        // fullscreen custom view appears.
        if (target instanceof JellyfinWebActivity && ((JellyfinWebActivity) target).customView != null) {
            view.setPadding(0, 0, 0, 0);
            return insets;
        }
        int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
        view.setPadding(left, top, right, bottom);
        // On API 30 and later the result is the insets reduced by exactly the padding just
        // applied; older versions zero the system-window insets through the deprecated consume
        // call.
        return Build.VERSION.SDK_INT >= 30 ? insets.inset(left, top, right, bottom) : insets.consumeSystemWindowInsets();
    }
}
