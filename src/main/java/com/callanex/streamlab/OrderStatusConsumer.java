/*
 * Takes the result of an order-status query for a PurchaseActivity: a JSON response plus an error
 * string that is empty on success. The result is dropped once the activity is closing, or when its
 * orderSecret no longer equals the id captured here. On success it copies the order's id, plan and
 * channel into the activity and saves them. It refreshes the view when forced or when the status
 * changed, and shows the activation dialog once the order is issued. Polling is then rescheduled
 * every 10 s while the order is pending or submitted.
 */
package com.callanex.streamlab;

import android.os.Handler;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class OrderStatusConsumer implements BiConsumer {
    public final PurchaseActivity activity;
    public final boolean force;
    public final String orderId;

    public OrderStatusConsumer(PurchaseActivity purchaseActivity, String string, boolean bl) {
        this.activity = purchaseActivity;
        this.orderId = string;
        this.force = bl;
    }

    @Override
    public final void accept(Object object, Object object2) {
        JSONObject response = (JSONObject)object;
        String string = (String)object2;
        PurchaseActivity purchaseActivity = this.activity;
        OrderPollTask pollRunnable = purchaseActivity.pollRunnable;
        Handler handler = purchaseActivity.handler;
        purchaseActivity.queryInFlight = false;
        if (purchaseActivity.isFinishing() || purchaseActivity.isDestroyed() || !purchaseActivity.orderSecret.equals(this.orderId)) return;
        if (string.isEmpty()) {
            try {
                // The previous status is read before order is replaced, so the view refreshes only
                // on a real change, such as pending to issued.
                String string2 = purchaseActivity.order == null ? "" : purchaseActivity.order.optString("status");
                purchaseActivity.orderId = (purchaseActivity.order = response.getJSONObject("order")).getString("order_id");
                purchaseActivity.plan = purchaseActivity.order.getString("plan");
                purchaseActivity.channel = purchaseActivity.order.getString("channel");
                purchaseActivity.saveCurrentOrder();
                if (purchaseActivity.resumed) {
                    if (this.force || !string2.equals(purchaseActivity.order.optString("status"))) {
                        purchaseActivity.refreshView();
                    }
                    // pendingQuery keeps the activation dialog from opening again on later polls
                    // of an issued order.
                    if ("issued".equals(purchaseActivity.order.optString("status")) && !purchaseActivity.pendingQuery) {
                        purchaseActivity.pendingQuery = true;
                        purchaseActivity.showActivationDialog();
                    }
                }
            }
            catch (Exception exception) {
                purchaseActivity.statusText.setText("\u8ba2\u5355\u4fdd\u5b58\u6216\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u67e5\u8be2\u91cd\u8bd5");
            }
        } else {
            purchaseActivity.statusText.setText(string);
        }
        // Any queued poll is removed first, so at most one stays scheduled.
        handler.removeCallbacks(pollRunnable);
        if (!purchaseActivity.resumed) return;
        if (purchaseActivity.order == null) return;
        if (!"pending".equals(purchaseActivity.order.optString("status"))) {
            if (!"submitted".equals(purchaseActivity.order.optString("status"))) return;
        }
        handler.postDelayed(pollRunnable, 10000L);
    }
}
