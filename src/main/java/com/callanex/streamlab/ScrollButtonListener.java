/*
 * Click listener for page-scroll buttons. Mode 0 smooth-scrolls the ScrollView up by one step from
 * AppSettingsUtils.getPageScrollStep; any other mode scrolls down by the same step.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollButtonListener implements View.OnClickListener {
    public final int mode;
    public final ScrollView scrollView;

    public ScrollButtonListener(ScrollView scrollView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ScrollView upView = this.scrollView;
                // The step is taken from the view on every click, so it follows changes in the
                // view's size.
                upView.smoothScrollBy(0, -AppSettingsUtils.getPageScrollStep(upView));
                break;
            default:
                ScrollView downView = this.scrollView;
                downView.smoothScrollBy(0, AppSettingsUtils.getPageScrollStep(downView));
                break;
        }
    }
}
