/*
 * Each kind handles one EPG settings row of an EpgEditorDialog: kind 0 flips the enabled switch,
 * kind 1 opens the update-period picker and any other kind opens the time-offset picker. Both
 * pickers preselect the row that matches the panel's current value and pass the chosen row to a
 * PickerChoiceListener of the matching kind, which writes it back to the panel.
 */
package com.callanex.streamlab;

import android.view.View;

import java.util.Locale;

/** Click handler for the EPG settings rows: switch toggle, update period and time offset pickers. */
public final class SettingsClickListener2 implements View.OnClickListener {
    public final int kind;
    public final EpgEditorDialog panel;

    public SettingsClickListener2(EpgEditorDialog panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                panel.enabledSwitch.setChecked(!panel.enabledSwitch.isChecked());
                return;
            case 1: {
                EpgEditorDialog panel = this.panel;
                DialogBuilder dialog = new DialogBuilder(panel.activity);
                dialog.setTitle("EPG 更新周期");
                // The checked row is the reverse of PickerChoiceListener's mapping: mode 1 selects
                // row 1, 7 row 2, 0 row 3, and any other value, such as -1, row 0.
                dialog.setSingleChoiceItems(
                                new String[]{"自动（约 6 小时）", "每天", "每周", "手动"},
                                panel.updateMode == 1
                                        ? 1
                                        : panel.updateMode == 7 ? 2
                                        : panel.updateMode == 0 ? 3 : 0,
                                new PickerChoiceListener(panel, 0))
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
            default: {
                // The 25 labels cover offsets -12 to +12, with index i showing i - 12, so index 0
                // is -12 and index 24 is +12.
                String[] offsets = new String[25];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = String.format(Locale.ROOT, "%+d 小时", i - 12);
                }
                // Index 12 would print +0, so it gets a plain zero label.
                offsets[12] = "0 小时";
                EpgEditorDialog panel = this.panel;
                DialogBuilder dialog = new DialogBuilder(panel.activity);
                dialog.setTitle("时间偏移");
                // Adding 12 turns the stored offset into its row, so -3 becomes row 9; only
                // offsets from -12 to 12 match a row.
                dialog.setSingleChoiceItems(offsets, panel.timeOffset + 12, new PickerChoiceListener(panel, 1))
                        .setNegativeButton("取消", null)
                        .show();
            }
        }
    }
}
