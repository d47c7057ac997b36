package com.callanex.streamlab;

import android.view.View;
import android.widget.PopupMenu;

/**
 * Kind 0: the lock button of the fullscreen player; a long press locks or unlocks the screen
 * (a tap only says so, WebControlClickListener kind 0). Kind 1: the WebView; the long press opens
 * the page's menu instead of a text selection or context menu. Kind 2: the cast button of the
 * fullscreen player, where the page and its menu are hidden; a long press offers the skip-forward
 * steps and the skip intro/outro settings (PlayerMenuItemListener kind 6).
 */
public final class LongPressActionListener implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public LongPressActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                JellyfinWebActivity activity = (JellyfinWebActivity) target;
                // While locked, the overlay swallows touches and dispatchKeyEvent all keys but
                // volume and the focused unlock button.
                activity.screenLocked = !activity.screenLocked;
                if (activity.lockOverlay != null) {
                    activity.lockOverlay.setVisibility(activity.screenLocked ? View.VISIBLE : View.GONE);
                }
                view.setContentDescription(activity.screenLocked ? "长按解锁屏幕" : "长按锁定屏幕");
                view.bringToFront();
                return true;
            }
            case 1:
                ((JellyfinWebActivity) target).showPlayerMenu(view);
                return true;
            default: {
                JellyfinWebActivity activity = (JellyfinWebActivity) ((VideoChromeClient) target).activity;
                PopupMenu menu = new PopupMenu(activity, view);
                activity.addSkipForwardItems(menu);
                menu.getMenu().add("跳片头片尾").setOnMenuItemClickListener(new PlayerMenuItemListener(activity, 6));
                menu.show();
                return true;
            }
        }
    }
}
