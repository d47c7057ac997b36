/*
 * Periodic order-status poll for the purchase screen. run does nothing if the activity is
 * finishing, destroyed or already querying; otherwise it starts a query through queryOrder(false).
 */
package com.callanex.streamlab;

/**
 * The 10 s order poll of the purchase screen (OrderStatusConsumer posts it while the order is
 * pending or submitted). A query already running makes this tick do nothing.
 */
public final class OrderPollTask implements Runnable {
    public final PurchaseActivity activity;

    public OrderPollTask(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        PurchaseActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed() || activity.queryInFlight) return;
        activity.queryOrder(false);
    }
}
