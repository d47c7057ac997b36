/*
 * Handles two kinds of asynchronous results, chosen by the mode given at construction. A nonzero
 * mode treats the value as the outcome of an activation query for a PurchaseActivity. An empty
 * string counts as success and leads to a status line and a dialog, while a non-empty string is
 * shown as the status. Mode zero treats the value as a JSON object from a JellyfinWebActivity
 * holding itemId, token and userId. Once these pass the checks, it reuses or creates a stored
 * device id, builds a JellyfinClient and hands a ViewActionTask to the activity's background
 * executor.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

import app.media.JellyfinClient;

public final class ActionConsumer implements Consumer<Object> {
    public final Activity activity;

    public final int mode;

    public ActionConsumer(Activity activity, int n) {
        this.mode = n;
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
        int n = this.mode;
        String string2 = "";
        Activity activity = this.activity;
        if (n != 0) {
            PurchaseActivity purchaseActivity = (PurchaseActivity)activity;
            String string = (String)object;
            // Cleared before the visibility check, so a later query may start even when this
            // result is dropped for a paused or closing activity.
            purchaseActivity.queryInFlight = false;
            if (!(purchaseActivity.resumed && !purchaseActivity.isFinishing() && !purchaseActivity.isDestroyed())) return;
            purchaseActivity.statusText.setText(string.isEmpty() ? "\u6fc0\u6d3b\u6210\u529f" : string);
            // A non-empty string is an error message already shown as the status; only the empty,
            // successful case goes on to the dialog.
            if (!string.isEmpty()) return;
            DialogBuilder builder = new DialogBuilder(purchaseActivity);
            builder.setStyledTitle("\u6fc0\u6d3b\u6210\u529f");
            // The extra sentence is appended only for the "lifetime" plan; any other plan appends
            // the empty string2.
            builder.setMessage("\u53ef\u7ee7\u7eed\u4f7f\u7528\uff0c\u6fc0\u6d3b\u7801\u53ef\u4ece\u8d2d\u4e70\u8ba2\u5355\u67e5\u8be2\u3002"
                    .concat("lifetime".equals(purchaseActivity.plan)
                    ? "\u7ec8\u8eab\u8d60\u54c1\u8bf7\u6dfb\u52a0\u5fae\u4fe1\u9886\u53d6\u3002" : string2))
                    .setPositiveButton("\u786e\u5b9a", null).show();
            return;
        }
        JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity)activity;
        JSONObject json = (JSONObject)object;
        String itemId = json.optString("itemId");
        String token = json.optString("token");
        String userId = json.optString("userId");
        // The id must be 32 to 36 hex digits or hyphens, which accepts a bare 32-digit GUID or its
        // 36-character hyphenated form; optString yields "" for a missing key, so an absent token
        // or userId also fails here.
        if (!(itemId.matches("[0-9a-fA-F-]{32,36}") && !token.isEmpty() && !userId.isEmpty())) {
            Toast.makeText(activity, "\u8bf7\u5148\u767b\u5f55 Jellyfin\uff0c\u6253\u5f00\u672c\u5267\u6216\u64ad\u653e\u5177\u4f53\u5267\u96c6", Toast.LENGTH_LONG).show();
            return;
        }
        String serverBase = jellyfinWebActivity.serverBase;
        SharedPreferences sharedPreferences = jellyfinWebActivity.getApplicationContext().getSharedPreferences("jellyfin", 0);
        String deviceId = sharedPreferences.getString("device_id", "");
        // The device id is created only once and stored with the synchronous commit, so later
        // requests reuse the same id.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("device_id", deviceId).commit();
        }
        JellyfinClient authInfo = new JellyfinClient(serverBase, deviceId, token, userId);
        String currentServer = jellyfinWebActivity.serverBase;
        jellyfinWebActivity.backgroundExecutor.execute(new ViewActionTask(jellyfinWebActivity, authInfo, itemId, currentServer, 1));
    }
}
