/*
 * Runs the wrapped action when a dialog button is clicked; all three branches of the switch on
 * mode do the same thing, so neither mode nor which button was pressed changes the outcome.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

public final class RunnableClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener2(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            default: {
                action.run();
                break;
            }
        }
    }
}
