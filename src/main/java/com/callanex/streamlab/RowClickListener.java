/*
 * Click handler for playlist editor rows. Kind 0 flips the user-agent switch, kind 1 opens a
 * single-choice dialog for the auto-update interval, and any other kind flips the EPG switch.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.Switch;

public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public final PlaylistEditorDialog settings;

    public RowClickListener(PlaylistEditorDialog settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Switch toggle = settings.userAgentSwitch;
                toggle.setChecked(!toggle.isChecked());
                break;
            case 1:
                PlaylistEditorDialog settings = this.settings;
                MainActivity activity = settings.activity;
                DialogBuilder builder = new DialogBuilder(activity);
                builder.setDialogTitle(StringResources.translate(activity, "自动更新周期"));
                // Preselects the current interval: 7 maps to item 2, 1 to item 1 and anything else
                // to item 0. The choice is handled by ChoiceListener kind 0, and cancel just
                // closes the dialog.
                builder.setSingleChoiceItems(new String[]{"手动", "每天", "每周"}, settings.updateInterval == 7 ? 2 : settings.updateInterval == 1 ? 1 : 0, new ChoiceListener(settings, 0)).setNegativeButton(StringResources.translate(activity, "取消"), null).show();
                break;
            default:
                Switch epgSwitch = this.settings.epgSwitch;
                epgSwitch.setChecked(!epgSwitch.isChecked());
                break;
        }
    }
}
