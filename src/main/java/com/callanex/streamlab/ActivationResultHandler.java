/*
 * Clears the shared loading flag whenever a result arrives, so whoever set it sees the request as
 * finished on both outcomes. On success it closes the overlay's dialog if one is open, runs the
 * overlay's onActivated callback and shows a long toast. On failure it only writes the text into
 * messageView and leaves the dialog open.
 */
package com.callanex.streamlab;

import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * 处理激活结果文本：为空字符串表示激活成功，关闭对话框并提示；非空则显示错误信息。
 */
public final class ActivationResultHandler implements Consumer {
    public final ActionOverlay controller;
    public final AtomicBoolean loading;
    public final TextView messageView;

    public ActivationResultHandler(ActionOverlay controller, AtomicBoolean loading, TextView messageView) {
        this.controller = controller;
        this.loading = loading;
        this.messageView = messageView;
    }

    @Override
    public final void accept(Object result) {
        // The cast requires a String result. A non-String value throws ClassCastException, and a
        // null result throws NullPointerException at isEmpty, after which loading stays set.
        String message = (String) result;
        loading.set(false);
        if (message.isEmpty()) {
            Dialog dialog = controller.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            // The callback runs after the dialog is dismissed and before the toast, so its work
            // starts with the dialog already closed.
            controller.onActivated.run();
            Toast.makeText(controller.activity, "激活成功", Toast.LENGTH_LONG).show();
            return;
        }
        messageView.setText(message);
    }
}
