package com.callanex.streamlab;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Dismiss listener of the shop page's "订单操作" confirm dialog (VideoChromeClient mode 1). A dialog
 * closed without either button still answers the page: it cancels, so the page never waits.
 */
public final class PurchaseOfferFetcher implements DialogInterface.OnDismissListener {
    public final boolean[] responded;
    public final int mode;
    public final JsResult result;

    public PurchaseOfferFetcher(boolean[] responded, int mode, JsResult result) {
        this.responded = responded;
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The buttons set responded[0] first, so a dismiss after a button answers nothing twice.
        if (responded[0]) return;
        responded[0] = true;
        result.cancel();
    }
}
