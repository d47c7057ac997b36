/*
 * Back-invoked callback, from the android.window API of API level 33 and later, that passes each
 * back event to PurchaseActivity.navigateBack.
 */
package com.callanex.streamlab;

import android.window.OnBackInvokedCallback;

public final class PurchaseBackCallback implements OnBackInvokedCallback {
    public final PurchaseActivity activity;

    public PurchaseBackCallback(PurchaseActivity activity) {
        this.activity = activity;
    }

    public final void onBackInvoked() {
        PurchaseActivity activity = this.activity;
        int none = PurchaseActivity.NONE;
        activity.navigateBack();
    }
}
