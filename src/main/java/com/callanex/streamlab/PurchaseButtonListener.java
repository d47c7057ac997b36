/*
 * Button handler for PurchaseActivity: mode 0 calls navigateBack, and any other mode finishes the
 * activity.
 */
package com.callanex.streamlab;

import android.view.View;

public final class PurchaseButtonListener implements View.OnClickListener {
    public final PurchaseActivity activity;

    public final int mode;

    public PurchaseButtonListener(PurchaseActivity purchaseActivity, int n) {
        this.mode = n;
        this.activity = purchaseActivity;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        PurchaseActivity purchaseActivity = this.activity;
        if (n != 0) {
            purchaseActivity.finish();
            return;
        }
        purchaseActivity.navigateBack();
    }
}
