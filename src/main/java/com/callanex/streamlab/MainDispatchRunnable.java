/*
 * Carries a string and a mode so that one MainActivity handler can run later, on whichever thread
 * the runnable is posted to.
 */
package com.callanex.streamlab;

// Posted Runnable that hands its string argument to one MainActivity handler, chosen by mode.
public final class MainDispatchRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String argument;

    public MainDispatchRunnable(MainActivity activity, String argument, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Mode 0 plays the argument as a URL, mode 1 runs it as a command, and mode 2 or any other
        // value goes to handleMuteCommand.
        switch (mode) {
            case 0: {
                activity.playUrl(argument);
                return;
            }
            case 1: {
                activity.handleCommand(argument);
                return;
            }
            case 2: {
                activity.handleMuteCommand(argument);
                return;
            }
            default: {
                activity.handleMuteCommand(argument);
                return;
            }
        }
    }
}
