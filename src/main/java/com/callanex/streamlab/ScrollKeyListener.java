/*
 * Lets D-pad up and down scroll a ScrollView one page step at a time, and moves focus to a button
 * once the bottom is reached.
 */
package com.callanex.streamlab;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScrollKeyListener implements View.OnKeyListener {
    public final ScrollView scrollView;
    public final TextView contentView;
    public final Button button;

    public ScrollKeyListener(ScrollView sv, TextView content, Button btn) {
        this.scrollView = sv;
        this.contentView = content;
        this.button = btn;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events are handled; returning false leaves the key to the view system's
        // default handling, such as focus movement.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        ScrollView sv = scrollView;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // At the top the key is not consumed, so focus can leave the scroll view upward.
            if (sv.getScrollY() <= 0) return false;
            sv.smoothScrollBy(0, -AppSettingsUtils.getPageScrollStep(sv));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // max is how far the view can scroll. Content 1500 px tall in a 600 px view gives 900,
            // and at scrollY 900 a down press focuses the button. Content shorter than the view
            // always goes straight to the button.
            int max = contentView.getHeight() - sv.getHeight();
            if (sv.getScrollY() < max) {
                sv.smoothScrollBy(0, AppSettingsUtils.getPageScrollStep(sv));
                return true;
            }
            button.requestFocus();
            return true;
        }
        return false;
    }
}
