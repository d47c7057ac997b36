/*
 * Consumes every touch event by returning true, so the view's own touch handling and clicks never
 * run.
 */
package com.callanex.streamlab;

import android.view.MotionEvent;
import android.view.View;

public final class TouchBlockListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
