/*
 * Handles choices in dialogs opened from the playlist editor: action 0 stores the chosen update
 * interval on the editor, sets its matching label and closes the choice dialog, while any other
 * action closes the editor's own dialog.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final int action;
    public final PlaylistEditorDialog editor;

    public ChoiceListener(PlaylistEditorDialog editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (action == 0) {
            // Choice index maps to the update interval in days (0 = manual).
            int interval = which == 2 ? 7 : (which == 1 ? 1 : 0);
            editor.updateInterval = interval;
            editor.updateIntervalLabel.setText(interval == 7 ? "每周  ›"
                    : (interval == 1 ? "每天  ›" : "手动  ›"));
            dialogInterface.dismiss();
        } else {
            // Dismisses the editor's dialog, not the dialogInterface passed in.
            editor.dialog.dismiss();
        }
    }
}
