/*
 * Routes a click in the web activity's dialogs by kind. Kind 0 ignores which item and finishes the
 * activity; any other kind treats item 0 as cast again and every other index as stop casting.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

/**
 * Kind 0 is "返回直播" of the Jellyfin server dialog: leave Jellyfin for live TV. Kind 1 is the
 * menu shown while casting: item 0 casts the current film again, item 1 stops casting.
 */
public final class DialogOptionClick implements DialogInterface.OnClickListener {
    public final JellyfinWebActivity activity;
    public final int kind;

    public DialogOptionClick(JellyfinWebActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            activity.finish();
        } else if (which == 0) {
            activity.startCast(false);
        } else {
            activity.stopCasting();
        }
    }
}
