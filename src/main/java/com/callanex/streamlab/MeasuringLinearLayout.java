/*
 * A LinearLayout that works out a cap on video height at the start of every measure pass and
 * stores it in activity.maxVideoHeight. The cap is written before super.onMeasure, so children
 * measured in the same pass see it. The activity parameter supplies the layout state, and context
 * goes to the superclass.
 */
package com.callanex.streamlab;

import android.widget.LinearLayout;

public final class MeasuringLinearLayout extends LinearLayout {
    public final MainActivity activity;

    public MeasuringLinearLayout(MainActivity activity, MainActivity context) {
        super(context);
        this.activity = activity;
    }

    // On TV in the compact layout, caps the video height at 16:9 of the width while leaving room for the bottom bar.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the conditions below fail, maxVideoHeight is set to Integer.MAX_VALUE.
        int preferredVideoHeight = Integer.MAX_VALUE;
        MainActivity m = this.activity;
        if (DeviceHelper.isTvLayout(m) && m.compactLayout && !m.controlsVisible
                && !m.isInPip() && m.controlBar != null) {
            int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            int filterWidth = Math.max(1, availableWidth - this.getPaddingLeft() - this.getPaddingRight());
            // Measuring controlBar at the exact inner width with an unspecified height gives its
            // natural height.
            m.controlBar.measure(MeasureSpec.makeMeasureSpec(filterWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int contentWidth = Math.max(1, availableWidth);
            int contentHeight = Math.max(1, availableHeight - this.getPaddingTop() - this.getPaddingBottom());
            int filterHeight = m.controlBar.getMeasuredHeight();
            int filterPadding = m.dpToPx(96.0F);
            // Example: 1920x1080 with no padding, a 120 px bar and 96 dp = 192 px at density 2
            // gives a 16:9 height of 1080 and room of 1080-120-192 = 768, so the cap is 768.
            int videoHeight = Math.max(1, Math.round(Math.max(0, contentWidth) * 9.0F / 16.0F));
            int availableVideoHeight = contentHeight - Math.max(0, filterHeight) - Math.max(0, filterPadding);
            preferredVideoHeight = Math.max(1, Math.min(videoHeight, availableVideoHeight));
        }
        m.maxVideoHeight = preferredVideoHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
