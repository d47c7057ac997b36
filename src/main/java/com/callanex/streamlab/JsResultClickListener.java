/*
 * Resolves a pending JavaScript dialog result from a button click: mode 0 confirms and any other
 * mode cancels, in both cases after first setting the shared handled flag to true.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final boolean[] handled; public final JsResult result;
    public JsResultClickListener(boolean[] h, JsResult r, int mode) { this.handled = h; this.result = r; this.mode = mode; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0: handled[0] = true; result.confirm(); break;
            default: handled[0] = true; result.cancel(); break;
        }
    }
}
