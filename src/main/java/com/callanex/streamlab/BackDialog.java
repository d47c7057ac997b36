/*
 * Routes the back key to the owner's requestClose instead of the default dismiss: mode 0 treats
 * the owner as a SettingsScreen, and any other mode treats it as a PlaylistEditorDialog.
 */
package com.callanex.streamlab;

import android.app.Dialog;

public final class BackDialog extends Dialog {
    public final int mode;
    public final Object target;

    public BackDialog(Object owner, MainActivity activity, int theme, int mode) {
        super(activity, theme);
        this.mode = mode;
        this.target = owner;
    }

    @Override public final void onBackPressed() {
        switch (mode) {
            case 0: ((SettingsScreen) target).requestClose(); break;
            default: ((PlaylistEditorDialog) target).requestClose(); break;
        }
    }
}
