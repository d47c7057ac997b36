/*
 * Runs the action chosen for a SourceEntry on MainActivity: kind 0 copies the entry's label to the
 * clipboard, and kinds 1, 2 and any other kind hand the entry to confirmDeleteSource, editSource
 * and useSource. Each task is built for one entry and one action.
 */
package com.callanex.streamlab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.widget.Toast;

/** Runs one of the actions offered for a source entry. */
public final class MenuActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final SourceEntry item;

    public MenuActionTask(MainActivity activity, SourceEntry item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Copying happens only while isParentalUnlocked() returns true.
                if (!activity.isParentalUnlocked()) return;
                String text = item.label;
                if (!activity.isParentalUnlocked()) return;
                // The label that goes to the clipboard was read while the parental lock was open.
                ClipData clipData = ClipData.newPlainText("StreamLab", text);
                PersistableBundle extras = new PersistableBundle();
                // This extra marks the clip as sensitive, so the system can hide its text in
                // clipboard previews.
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clipData.getDescription().setExtras(extras);
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipData);
                Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                activity.confirmDeleteSource(item);
                return;
            case 2:
                activity.editSource(item);
                return;
            default:
                activity.useSource(item);
        }
    }
}
