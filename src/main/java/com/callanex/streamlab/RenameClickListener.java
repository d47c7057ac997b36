/*
 * Handles the save button of a playlist rename dialog, with the mode set by which constructor was
 * used. Both modes call renamePlaylist. On success they close the dialog and reset search;
 * otherwise the dialog stays open with an error on the input.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.callanex.streamlab.next.R;

public final class RenameClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public final boolean overwrite;
    public final String oldName;
    public final String folder;
    public final AlertDialog dialog;

    /**
     * Constructor arguments in this order select mode 0; the other overload, with the input moved
     * after the folder name, selects mode 1.
     */
    public RenameClickListener(MainActivity a, EditText in, boolean ow, String oldName, String folderName, AlertDialog dlg) {
        mode = 0;
        this.activity = a; this.input = in; this.overwrite = ow; this.oldName = oldName; this.folder = folderName; this.dialog = dlg;
    }

    public RenameClickListener(MainActivity a, boolean overwrite, String oldName, String folderName, EditText in, AlertDialog dlg) {
        mode = 1;
        this.activity = a; this.overwrite = overwrite; this.oldName = oldName; this.folder = folderName; this.input = in; this.dialog = dlg;
    }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0:
                String name = input.getText().toString().trim();
                String error = null;
                // The trimmed name must not be empty before any rename is tried.
                if (name.isEmpty()) error = activity.getString(R.string.rename_invalid);
                else {
                    // Only IllegalArgumentException is turned into the save-failed message; other
                    // exceptions from renamePlaylist propagate out of the click.
                    try { activity.settings.renamePlaylist(oldName, folder, name, overwrite); }
                    catch (IllegalArgumentException ex) { error = activity.getString(R.string.rename_save_failed); }
                }
                if (error == null) { dialog.dismiss(); activity.resetSearch(); }
                else input.setError(error);
                break;
            default:
                String error2 = null;
                // This mode passes an empty new name without reading the input, and uses the input
                // field only to display a failure.
                try { activity.settings.renamePlaylist(oldName, folder, "", overwrite); }
                catch (IllegalArgumentException ex) { error2 = activity.getString(R.string.rename_save_failed); }
                if (error2 == null) { dialog.dismiss(); activity.resetSearch(); }
                else input.setError(error2);
                break;
        }
    }
}
