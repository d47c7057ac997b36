/*
 * Dialog button handler for PurchaseActivity. A nonzero mode copies the purchase page address to
 * the clipboard and confirms with a short toast. Mode 0 remembers the contact image resource and
 * opens the system picker that creates a new PNG document.
 */
package com.callanex.streamlab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.callanex.streamlab.next.R;

public final class PurchaseClickListener2 implements DialogInterface.OnClickListener {
    public final PurchaseActivity activity;

    public final int mode;

    public PurchaseClickListener2(PurchaseActivity purchaseActivity, int n) {
        this.mode = n;
        this.activity = purchaseActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        int n2 = this.mode;
        PurchaseActivity purchaseActivity = this.activity;
        if (n2 != 0) {
            ((ClipboardManager)purchaseActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("会员购买页", "https://store.example:16668/buy/?product=streamlab"));
            Toast.makeText(purchaseActivity, "\u8d2d\u4e70\u5730\u5740\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
            return;
        }
        purchaseActivity.resourceId = R.drawable.purchase_contact;
        // Request code 71 identifies this picker in the activity's result callback; resourceId is
        // set first so that it is available when the result arrives.
        purchaseActivity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").setType("image/png").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.TITLE", "streamlab-contact.png"), 71);
    }
}
