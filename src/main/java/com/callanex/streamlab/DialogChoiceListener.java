/*
 * Handles clicks in the channel list's menu dialog and, when type is nonzero, in the sort dialog
 * that the menu opens.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int type;
    public final ChannelListDialog owner;

    public DialogChoiceListener(ChannelListDialog dialog, int type) {
        this.type = type;
        owner = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Sort dialog: the clicked index is saved as the "sort" preference, then the list is
        // refreshed and the dialog closed.
        if (type != 0) {
            owner.preferences.edit().putInt("sort", which).apply();
            owner.refresh();
            dialog.dismiss();
            return;
        }

        MainActivity activity = owner.activity;
        ArrayList<ChannelInfo> items = owner.channels;
        AdapterView<?> list = owner.listView;
        EditorHolder host = owner.host;
        // Menu indices: 0 opens the group picker, 1 plain list, 2 guide for the current channel, 3
        // search, 5 channel menu; any other index opens the sort dialog.
        if (which == 0) {
            owner.showGroupPicker();
            return;
        } else if (which == 1) {
            owner.guideMode = false;
        } else if (which == 2) {
            owner.guideMode = true;
            owner.currentGuide = host.activity.currentChannel;
        } else if (which == 3) {
            owner.showSearch();
            return;
        } else if (which == 5) {
            ChannelInfo target = null;
            if (owner.guideMode) {
                target = owner.currentGuide;
            } else if (list.getSelectedItemPosition() >= 0 && list.getSelectedItemPosition() < items.size()) {
                target = items.get(list.getSelectedItemPosition());
            } else {
                target = host.activity.currentChannel;
            }
            if (target != null) {
                host.activity.showChannelMenu(target);
            }
            return;
        } else {
            DialogBuilder builder = new DialogBuilder(activity);
            builder.setStyledTitle(StringResources.styledTitle(activity, "排序"));
            // The saved choice is pre-checked, and a type-1 listener handles the pick.
            int checked = owner.preferences.getInt("sort", 0);
            builder.setSingleChoiceItems(
                    new String[]{"原始顺序", "名称升序", "名称降序"},
                    checked,
                    new DialogChoiceListener(owner, 1));
            builder.show();
            return;
        }
        // Only indices 1 and 2 reach this refresh, after switching mode.
        owner.refresh();
    }
}
