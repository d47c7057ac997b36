/*
 * When the popup is dismissed, menuPopup is cleared only if it still refers to this popup, so a
 * newer menu is not lost. In TV layout, focus returns to the more button if it is attached to a
 * window.
 */
package com.callanex.streamlab;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final MainActivity activity; public final PopupWindow popup;
    public PopupDismissListener(MainActivity activity, PopupWindow popup) { this.activity = activity; this.popup = popup; }
    @Override public void onDismiss() { if (activity.menuPopup == popup) activity.menuPopup = null; if (DeviceHelper.isTvLayout(activity) && activity.moreButton.isAttachedToWindow()) activity.moreButton.requestFocus(); }
}
