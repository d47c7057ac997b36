/*
 * Turns a long press on a row of the channel dialog into a call to the main activity's channel
 * menu, looking the row up by position in the dialog's channel list.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

// Long-pressing a channel row opens its menu; nothing happens in guide mode.
public final class AdapterLongClickListener implements AdapterView.OnItemLongClickListener {
    public final ChannelListDialog listHolder;
    public final EditorHolder activityHolder;

    public AdapterLongClickListener(ChannelListDialog listHolder, EditorHolder activityHolder) {
        this.listHolder = listHolder;
        this.activityHolder = activityHolder;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        ChannelListDialog listHolder = this.listHolder;
        ArrayList channelList = listHolder.channels;
        // The position is checked against the current list size so a stale index does nothing;
        // returning true marks the press consumed, while false leaves it to the list's default
        // handling.
        if (!listHolder.guideMode && position >= 0 && position < channelList.size()) {
            ChannelInfo channelInfo = (ChannelInfo) channelList.get(position);
            MainActivity activity = activityHolder.activity;
            activity.showChannelMenu(channelInfo);
            return true;
        }
        return false;
    }
}
