/*
 * Runs one input action on a ChannelListDialog, chosen by the action code. Code 0 opens the soft
 * keyboard on the search box, 1 shows search and 2 the browse menu. Code 3 cycles the group by -1,
 * and any other code cycles it by +1.
 */
package com.callanex.streamlab;

import android.view.inputmethod.InputMethodManager;

public final class InputActionRunnable implements Runnable {
    public final int action;
    public final ChannelListDialog inputHost;

    public InputActionRunnable(ChannelListDialog inputHost, int action) {
        this.action = action;
        this.inputHost = inputHost;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ChannelListDialog host = this.inputHost;
                ((InputMethodManager) host.activity.getSystemService("input_method")).showSoftInput(host.searchBox, 1);
                return;
            case 1:
                this.inputHost.showSearch();
                return;
            case 2:
                this.inputHost.showBrowseMenu();
                return;
            case 3:
                this.inputHost.cycleGroup(-1);
                return;
            default:
                this.inputHost.cycleGroup(1);
                return;
        }
    }
}
