/*
 * Dialog button listener for PurchaseActivity that carries a license key: mode 0 queues a
 * background query with the key, and any other mode copies the key to the clipboard.
 */
package com.callanex.streamlab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

public final class PurchaseClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final PurchaseActivity activity;
    public final String licenseKey;

    public PurchaseClickListener(PurchaseActivity activity, String licenseKey, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.licenseKey = licenseKey;
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                PurchaseActivity activity = this.activity;
                String text = this.licenseKey;
                // The flag is set before the task is queued, so it is already true when the
                // executor runs TaskRunnable mode 5 with the key and an ActionConsumer mode 1.
                activity.queryInFlight = true;
                ActionOverlay api = activity.purchaseApi;
                ActionConsumer consumer = new ActionConsumer(activity, 1);
                api.executor.execute(new TaskRunnable(api, text, consumer, 5));
                break;
            default:
                int none = PurchaseActivity.NONE;
                String unlock = this.licenseKey;
                PurchaseActivity activity1 = this.activity;
                ((ClipboardManager) activity1.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("授权信息", unlock));
                Toast.makeText(activity1, "已复制，请勿公开恢复密钥", 1).show();
                break;
        }
    }
}
