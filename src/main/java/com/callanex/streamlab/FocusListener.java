/*
 * Focus listener whose target is cast by mode. Mode 0 resets MainActivity's pending keyword lookup
 * on any focus change and treats gained focus as a selection change. Mode 1 refreshes the focus
 * overlay. Any other mode fills an empty playlist name with the host of the entered URL when the
 * name field loses focus.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.EditText;

import java.net.URI;

public final class FocusListener implements View.OnFocusChangeListener {
    public final Object target;

    public final int mode;

    public FocusListener(int n, Object object) {
        this.mode = n;
        this.target = object;
    }

    @Override
    public final void onFocusChange(View view, boolean bl) {
        int n = this.mode;
        Object object = this.target;
        if (n != 0) {
            if (n != 1) {
                PlaylistEditorDialog holder = (PlaylistEditorDialog)object;
                EditText nameField = holder.nameField;
                if (bl) return;
                if (!nameField.getText().toString().trim().isEmpty()) return;
                // Only the host part of the URL is used; getHost returns null for input without a
                // host, which leaves the name empty.
                try {
                    String host = new URI(holder.urlField.getText().toString().trim()).getHost();
                    if (host != null) {
                        nameField.setText(host);
                    }
                }
                catch (Exception exception) {
                    // An unparsable URL leaves the name empty.
                }
                return;
            }
            MainActivity mainActivity = (MainActivity)object;
            mainActivity.updateFocusOverlay();
            return;
        }
        MainActivity mainActivity = (MainActivity)object;
        // The pending keyword callback is dropped and the typed keyword cleared on both gain and
        // loss of focus.
        mainActivity.mainHandler.removeCallbacks(mainActivity.keywordRunnable);
        mainActivity.lastKeyword = "";
        if (!bl) return;
        mainActivity.onSelectionChanged();
    }
}
