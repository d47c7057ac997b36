/*
 * Long-press on a list row opens the channel menu. The row position indexes visibleIndices, whose
 * value is the position in the activity's full channels list.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ChannelLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public ChannelLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        MainActivity activity = this.activity;
        ArrayList visible = activity.visibleIndices;
        // Out-of-range positions return false, so the long press is left unconsumed; a valid one
        // returns true.
        if (position < 0 || position >= visible.size()) {
            return false;
        }
        activity.showChannelMenu((ChannelInfo) activity.channels.get(((Integer) visible.get(position)).intValue()));
        return true;
    }
}
