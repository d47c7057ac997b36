/*
 * Handles long clicks on MainActivity items. Kind 0 expects a String key and opens a rename dialog
 * for a channel group, and any other kind expects a SourceEntry and passes it to
 * handleSourceLongClick.
 */
package com.callanex.streamlab;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object item;

    public ItemLongClickListener(MainActivity activity, Object item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (kind) {
            // Group keys are consumed even when no matching channel is found.
            case 0: { String key = (String) item; if (key.startsWith("group:")) { for (ChannelInfo channel : activity.channels) if (key.equals("group:" + channel.group)) { activity.showRenameDialog(true, channel); return true; } return true; } return false; }
            default: { SourceEntry source = (SourceEntry) item; activity.handleSourceLongClick(source); return true; }
        }
    }
}
