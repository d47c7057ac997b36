package com.callanex.streamlab;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class CompanionResultConsumer implements BiConsumer {
    public final int kind;
    public final Activity activity;

    public CompanionResultConsumer(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object result, Object message) {
        // Kind 0 must be paired with a CompanionDownloadActivity and any other kind with a
        // CompanionGrantActivity, or the cast throws.
        switch (kind) {
            case 0: {
                CompanionDownloadActivity activity = (CompanionDownloadActivity)this.activity;
                JSONObject release = (JSONObject)result;
                String error = (String)message;
                // Results that arrive after cancel or teardown are dropped, since the views may be
                // gone.
                if (!activity.cancelled && !activity.isFinishing() && !activity.isDestroyed()) {
                    // A null release is a failure: the message is shown and the install button
                    // re-enabled for another try.
                    if (release == null) {
                        activity.statusText.setText(error);
                        activity.installButton.setEnabled(true);
                    } else {
                        activity.statusText.setText("正在下载直播伴侣，请稍候…");
                        activity.executor.execute(new ApkDownloadTask(activity, 0));
                    }
                }
                return;
            }
            default: {
                CompanionGrantActivity activity = (CompanionGrantActivity)this.activity;
                JSONObject grant = (JSONObject)result;
                String error = (String)message;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (grant != null) {
                        // -1 is Activity.RESULT_OK; the nonce from the launching intent is
                        // returned unchanged alongside the grant JSON.
                        activity.setResult(-1, new Intent().putExtra("nonce", activity.getIntent().getStringExtra("nonce")).putExtra("grant", grant.toString()));
                        activity.finish();
                    } else {
                        DialogBuilder dialog = new DialogBuilder(activity);
                        dialog.setTitle("直播伴侣 · 永久会员专享");
                        dialog.setMessage(error).setPositiveButton("返回", new ConfirmClickListener(1, activity)).setOnCancelListener(new CancelListener(0, activity)).show();
                    }
                }
                return;
            }
        }
    }
}
