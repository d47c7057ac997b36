/*
 * Routes hardware key presses on list views to MainActivity or ChannelListDialog actions, with
 * kind deciding how target and data are cast. Menu key-down opens a rename dialog, the source
 * menu, a channel menu or the browse menu. Other keys are left unconsumed so normal navigation
 * continues, except D-pad right in the compact TV layout.
 */
package com.callanex.streamlab;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Key listener chosen by kind. 0 uses a MainActivity with a String key, 1 uses a MainActivity with
 * a SourceEntry, and any other value uses a ChannelListDialog with EditorHolder.
 */
public final class KeyHandler implements View.OnKeyListener {
    public final int kind;
    public final Object target;
    public final Object data;

    public KeyHandler(Object target, int kind, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int kind = this.kind;
        Object data = this.data;
        Object target = this.target;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                String key = (String) data;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    mainActivity.getClass();
                    // Only key-down for a "group:" key acts here; a menu key-up or a non-group key
                    // falls through to the D-pad check below and returns false there, because the
                    // key is not D-pad right.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && key.startsWith("group:")) {
                        ArrayList<ChannelInfo> channels = mainActivity.channels;
                        int size = channels.size();
                        // Finds the first channel whose group forms the same key, e.g. group
                        // "News" matches "group:News", and opens its rename dialog; the press is
                        // consumed even when no channel matches.
                        for (int i2 = 0; i2 < size; i2++) {
                            ChannelInfo playlist = channels.get(i2);
                            if (key.equals("group:" + playlist.group)) {
                                mainActivity.showRenameDialog(true, playlist);
                                return true;
                            }
                        }
                        return true;
                    }
                }
                // D-pad right returns focus only in the compact TV layout.
                if (mainActivity.compactLayout && DeviceHelper.isTvLayout(mainActivity) && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mainActivity.restoreFocus();
                    return true;
                }
                return false;
            case 1:
                MainActivity mainActivity2 = (MainActivity) target;
                SourceEntry sourceEntry = (SourceEntry) data;
                mainActivity2.getClass();
                // Only key-down opens the source menu, so the matching key-up is left unconsumed.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mainActivity2.showSourceMenu(sourceEntry);
                    return true;
                }
                return false;
            default:
                ChannelListDialog channelListDialog = (ChannelListDialog) target;
                EditorHolder activityActions = (EditorHolder) data;
                ArrayList<ChannelInfo> list = channelListDialog.channels;
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The position is -1 when nothing is selected, so it is range-checked against
                    // the channel list before use.
                    int selectedItemPosition = channelListDialog.listView.getSelectedItemPosition();
                    // Outside guide mode with a valid selection the channel's own menu opens
                    // through the holder's activity; in guide mode or with no valid selection the
                    // browse menu opens instead, and menu key-down is consumed either way.
                    if (!channelListDialog.guideMode && selectedItemPosition >= 0 && selectedItemPosition < list.size()) {
                        ChannelInfo playlist2 = list.get(selectedItemPosition);
                        MainActivity mainActivity3 = activityActions.activity;
                        mainActivity3.showChannelMenu(playlist2);
                    } else {
                        channelListDialog.showBrowseMenu();
                    }
                    return true;
                }
                return false;
        }
    }
}
