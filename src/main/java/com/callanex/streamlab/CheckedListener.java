/*
 * Routes a compound button's checked state to one of three actions chosen by kind: passing it to a
 * result callback, storing and saving the diagnostics flag on the main activity, or switching a
 * playlist editor's user-agent field.
 */
package com.callanex.streamlab;

import android.widget.CompoundButton;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean value) {
        switch (kind) {
            case 0: ((ResultCallback) target).onResult(value); break;
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.diagnosticsEnabled = value;
                activity.prefs.edit().putBoolean("diagnostics", value).apply();
                activity.refreshUi();
                break;
            }
            // Every kind other than 0 or 1 lands here. A checked box disables the user-agent
            // field, and an unchecked one enables it.
            default: ((PlaylistEditorDialog) target).userAgentField.setEnabled(!value);
        }
    }
}
