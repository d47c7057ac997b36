/*
 * Runs one of five click actions chosen by kind, casting owner to the type that action needs. The
 * actions are going back in a settings screen, flipping a switch, opening the web activity's cast
 * options, running a task, or opening a group picker. Each kind must be paired with a matching
 * owner, or the cast throws.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.Switch;

public final class ActionClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;

    public ActionClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((SettingsScreen) owner).goBack();
                break;
            case 1:
                Switch toggle = (Switch) owner;
                toggle.setChecked(!toggle.isChecked());
                break;
            case 2:
                JellyfinWebActivity activity = (JellyfinWebActivity) ((VideoChromeClient) owner).activity;
                activity.showCastOptions();
                break;
            case 3:
                MainTaskRunnable task = (MainTaskRunnable) owner;
                task.run();
                break;
            // Every kind outside 0 to 3 falls through to the group picker.
            default:
                ((ChannelListDialog) owner).showGroupPicker();
                break;
        }
    }
}
