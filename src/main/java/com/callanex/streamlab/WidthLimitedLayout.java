/*
 * Caps the measured width at 900dp (1000dp on TV) and the height at 56% (60% on TV) of the height
 * the parent offers.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class WidthLimitedLayout extends LinearLayout {
    public WidthLimitedLayout(Context context) {
        super(context);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        Context context;
        if (width > 0) {
            int maxPx = DialogBuilder.dpToPx(getContext(), DeviceHelper.isTvLayout(getContext()) ? 1000 : 900);
            // EXACTLY forces the capped width; e.g. 1200px offered against an 1800px cap yields
            // exactly 1200px. An offered size of 0 leaves the spec untouched.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(width, maxPx),
                    View.MeasureSpec.EXACTLY);
        }
        int screenHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (screenHeight > 0) {
            context = getContext();
            float percent = DeviceHelper.isTvLayout(context) ? 0.60f : 0.56f;
            // AT_MOST lets the content be shorter; e.g. an offered 1920px gives round(1075.2) =
            // 1075px, and max(1, …) keeps the limit positive.
            int maxHeight = Math.max(1, Math.round(screenHeight * percent));
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
