/*
 * Refreshes a channel list on every text change: kind 0 refreshes the main activity's list, and
 * any other kind refreshes a channel list dialog. The before and after callbacks are empty, so one
 * refresh runs per edit.
 */
package com.callanex.streamlab;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
    public final int kind;
    public final Object owner;

    public SearchTextWatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                activity.refreshChannelList();
                break;
            default:
                ((ChannelListDialog) owner).refresh();
                break;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
