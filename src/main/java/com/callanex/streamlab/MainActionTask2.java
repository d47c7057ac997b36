package com.callanex.streamlab;

public final class MainActionTask2 implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final int action;

    public MainActionTask2(MainActivity activity, boolean postFilterActive, int action) {
        this.action = action;
        this.activity = activity;
        flag = postFilterActive;
    }

    @Override
    public final void run() {
        // Action 0 re-picks the playlist file, 1 sets casting. Any other action opens the player dialog when flag
        // is true, or clears the search and refreshes the list when false.
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                activity.repickPlaylistFile(flag);
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                activity.setCastEnabled(flag);
                break;
            }
            default:
                if (flag) {
                    MainActivity activity = this.activity;
                    activity.showEpgEditorDialog(null);
                } else {
                    activity.searchInput.setText("");
                    activity.refreshList(null);
                }
                break;
        }
    }
}
