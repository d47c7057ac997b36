package com.callanex.streamlab;

import android.os.Bundle;
import android.view.View;
/* disabled library slice (README: Disabled library slices)
import android.view.accessibility.AccessibilityEvent;
*/
import android.view.accessibility.AccessibilityNodeInfo;
/* disabled library slice (README: Disabled library slices)
import android.widget.SeekBar;
*/
import android.widget.Switch;

/* disabled library slice (README: Disabled library slices)
import com.google.android.gms.cast.framework.media.widget.CastSeekBar;

import seekbar.SeekBarController;

*/
/**
 * Presents a Switch (mode 0) to accessibility services as a checkable switch; view must be a Switch.
 */
public final class SwitchSeekBarAccessibilityDelegate extends View.AccessibilityDelegate {
    public final int mode;
    public final View view;

    public SwitchSeekBarAccessibilityDelegate(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        switch (mode) {
            case 0:
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Switch");
                info.setCheckable(true);
                info.setChecked(((Switch) view).isChecked());
                break;
/* disabled library slice (README: Disabled library slices)
            default:
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(SeekBar.class.getName());
                // Scroll actions are offered only while the host is enabled, matching the check in
                // performAccessibilityAction.
                if (host.isEnabled()) {
                    // 16 * 256 and 32 * 256 are 4096 and 8192,
                    // AccessibilityNodeInfo.ACTION_SCROLL_FORWARD and ACTION_SCROLL_BACKWARD.
                    info.addAction(16 * 256);
                    info.addAction(32 * 256);
                }
                break;
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        switch (mode) {
            case 1:
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(SeekBar.class.getName());
                CastSeekBar seekBar = (CastSeekBar) view;
                seekBar.f_2.getClass();
                // Progress is reported as the current item index against an item count of 1.
                event.setItemCount(1);
                event.setCurrentItemIndex(seekBar.getProgress());
                break;
            default:
                super.onInitializeAccessibilityEvent(host, event);
                break;
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        switch (mode) {
            case 1:
                if (!host.isEnabled()) {
                    return false;
                }
                // The default handling gets the first chance at any action.
                if (super.performAccessibilityAction(host, action, args)) {
                    return true;
                }
                // Actions other than the two scroll actions that super did not handle are reported
                // as unhandled.
                if (action != 16 * 256 && action != 32 * 256) {
                    return false;
                }
                CastSeekBar seekBar = (CastSeekBar) view;
                seekBar.getClass();
                SeekBarController controller = seekBar.f_2;
                controller.getClass();
                seekBar.getProgress();
                controller.getClass();
                return false;
            default:
                return super.performAccessibilityAction(host, action, args);
*/
        }
    }
}
