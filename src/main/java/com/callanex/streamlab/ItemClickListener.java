/*
 * Handles a tap on a row of MainActivity's filtered channel list. The row position is mapped
 * through visibleIndices to an index in channels, and the URLs of the visible list become the
 * order for stepping between channels. In compact TV layout, a locked channel is selected with
 * true, and an unlocked one is switched to only when it is not already playing; controls are then
 * shown. In other compact layouts, tapping the playing channel only shows the controls. Every
 * other case selects the channel with true.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public ItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int n, long l) {
        MainActivity mainActivity = this.activity;
        ArrayList visibleIndices = mainActivity.visibleIndices;
        ArrayList arrayList = mainActivity.channels;
        // Positions outside the visible list, including -1, are ignored.
        if (n < 0) return;
        if (n >= visibleIndices.size()) return;
        int n2 = (Integer)visibleIndices.get(n);
        // The list the channel is chosen from sets the order 上一台/下一台 follow, as in the channel browser.
        mainActivity.groupEntries.clear();
        for (Object index : visibleIndices) mainActivity.groupEntries.add(((ChannelInfo)arrayList.get((Integer)index)).url);
        mainActivity.noteUserAction();
        mainActivity.ignoreSelection = false;
        if (DeviceHelper.isTvLayout(mainActivity) && mainActivity.compactLayout) {
            mainActivity.mainHandler.removeCallbacks(mainActivity.keywordRunnable);
            if (mainActivity.cacheManager.isAppOrChannelLocked((ChannelInfo)arrayList.get(n2))) {
                mainActivity.selectChannel(n2, true);
                return;
            }
            if (!mainActivity.isCurrentlyPlaying((ChannelInfo)arrayList.get(n2))) {
                mainActivity.selectChannel(n2, false);
            }
            mainActivity.setControlsVisible(true);
            return;
        }
        if (mainActivity.compactLayout && mainActivity.isCurrentlyPlaying((ChannelInfo)arrayList.get(n2))) {
            mainActivity.setControlsVisible(true);
            return;
        }
        mainActivity.selectChannel(n2, true);
    }
}
