/*
 * Stores a choice from one of two single-choice pickers on the EpgEditorDialog, updates the
 * matching label and dismisses the picker. Kind 0 turns the update-period row into a mode, and any
 * other kind turns the row into an hour offset.
 */
package com.callanex.streamlab;

import java.util.Locale;

public final class PickerChoiceListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final EpgEditorDialog panel;

    public PickerChoiceListener(EpgEditorDialog panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int option) {
        switch (kind) {
            case 0:
                // Row 1 gives 1, row 2 gives 7, row 3 gives 0, and row 0 or any other row gives
                // -1, the automatic setting; SettingsClickListener2 uses the reverse mapping to
                // preselect a row.
                int mode = option == 1
                        ? 1
                        : option == 2 ? 7 : option == 3 ? 0 : -1;
                EpgEditorDialog view = panel;
                view.updateMode = mode;
                view.updateText.setText(mode == 0
                        ? "手动  ›"
                        : mode == 1
                        ? "每天  ›"
                        : mode == 7 ? "每周  ›" : "自动（约 6 小时）  ›");
                dialog.dismiss();
                return;
            default:
                // Rows run from -12 at row 0 to +12 at row 24, so row 12 is zero and row 15 gives
                // +3.
                int hour = option - 12;
                EpgEditorDialog parent = panel;
                parent.timeOffset = hour;
                // %+d always prints a sign, as in +3 or -5, so zero is handled apart to avoid
                // showing +0.
                parent.offsetText.setText(hour == 0
                        ? "0 小时  ›"
                        : String.format(Locale.ROOT, "%+d 小时  ›", hour));
                dialog.dismiss();
        }
    }
}
