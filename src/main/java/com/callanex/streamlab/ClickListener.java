/*
 * Click listener bound to a MainActivity that calls setBackButtonVisible(false) for mode 0 and
 * every other mode alike; the clicked view is never read.
 */
package com.callanex.streamlab;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.setBackButtonVisible(false);
                break;
            default:
                activity.setBackButtonVisible(false);
                break;
        }
    }
}
