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
        boolean z = false;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                String str = (String) data;
                // 82 is KEYCODE_MENU and action 0 is ACTION_DOWN.
                if (keyCode == 82) {
                    int i = MainActivity.DEFAULT_MODE;
                    mainActivity.getClass();
                    // On a "group:" key this renames via the first channel in that group. The
                    // press is consumed even when no channel matches.
                    if (event.getAction() == 0 && str.startsWith("group:")) {
                        ArrayList<ChannelInfo> channels = mainActivity.channels;
                        int size = channels.size();
                        for (int i2 = 0; i2 < size; i2++) {
                            ChannelInfo playlist = channels.get(i2);
                            if (str.equals("group:" + playlist.group)) {
                                mainActivity.showRenameDialog(true, playlist);
                                return true;
                            }
                        }
                        return true;
                    }
                }
                // 22 is KEYCODE_DPAD_RIGHT. It returns focus only in the compact TV layout.
                if (mainActivity.compactLayout && DeviceHelper.isTvLayout(mainActivity) && event.getAction() == 0 && keyCode == 22) {
                    mainActivity.restoreFocus();
                    return true;
                }
                return z;
            case 1:
                MainActivity mainActivity2 = (MainActivity) target;
                SourceEntry sourceEntry = (SourceEntry) data;
                int i3 = MainActivity.DEFAULT_MODE;
                mainActivity2.getClass();
                if (keyCode == 82 && event.getAction() == 0) {
                    mainActivity2.showSourceMenu(sourceEntry);
                    return true;
                }
                return false;
            default:
                ChannelListDialog channelListDialog = (ChannelListDialog) target;
                EditorHolder activityActions = (EditorHolder) data;
                ArrayList<ChannelInfo> list = channelListDialog.channels;
                if (keyCode == 82 && event.getAction() == 0) {
                    int selectedItemPosition = channelListDialog.listView.getSelectedItemPosition();
                    // The selected position is -1 when nothing is selected, so bounds are checked
                    // first. In guide mode, or with no valid row, the browse menu opens instead.
                    if (!channelListDialog.guideMode && selectedItemPosition >= 0 && selectedItemPosition < list.size()) {
                        ChannelInfo playlist2 = list.get(selectedItemPosition);
                        MainActivity mainActivity3 = activityActions.activity;
                        int i4 = MainActivity.DEFAULT_MODE;
                        mainActivity3.showChannelMenu(playlist2);
                    } else {
                        channelListDialog.showBrowseMenu();
                    }
                    // Only the menu key's down event is consumed. The up event returns false.
                    return true;
                }
                return false;
        }
    }
}
