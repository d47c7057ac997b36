/*
 * Adapts a Runnable to a view click listener: onClick ignores the clicked view and runs the stored
 * action, and every mode value, including unlisted ones through default, leads to the same single
 * action.run() call.
 */
package com.callanex.streamlab;

import android.view.View;

public final class ActionClick implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public ActionClick(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    /**
     * A null action is stored without a check, so it fails only here, with NullPointerException on
     * the first click.
     */
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            case 2:
                action.run();
                break;
            case 3:
                action.run();
                break;
            case 4:
                action.run();
                break;
            case 5:
                action.run();
                break;
            case 6:
                action.run();
                break;
            case 7:
                action.run();
                break;
            case 8:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }
}
