/*
 * License actions and screen launches bound to an ActionOverlay, chosen by mode. Mode 0 opens the
 * purchase screen and mode 2 the companion download screen. Mode 1 contacts the license server and
 * updates preferences, then posts a mode 3 task through manager.handler inside a DispatchRunnable.
 * Any other mode applies the result: it clears verifying, then either dismisses the dialog and
 * runs onActivated, or shows the dialog again.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class LicenseTask implements Runnable {
    public final int mode;
    public final ActionOverlay manager;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Activity activity = this.manager.activity;
                activity.startActivity(new Intent(activity, PurchaseActivity.class));
                return;
            }
            case 1: {
                // Starts a trial or checks the stored token, then reports back on the handler.
                ActionOverlay manager = this.manager;
                SharedPreferences prefs = manager.prefs;
                try {
                    String token = prefs.getString("token", "");
                    JSONObject body = new JSONObject();
                    if (!token.isEmpty()) {
                        body.put("token", token);
                    }

                    // With no stored token, a trial is requested with an empty body; otherwise the
                    // token is sent for checking.
                    JSONObject response = manager.post(token.isEmpty() ? "/v1/trial" : "/v1/check", body);
                    // An expired status is stored with expiry 0 instead of saving the whole
                    // response.
                    if ("expired".equals(response.optString("status"))) {
                        prefs.edit().putString("status", "expired").putLong("expires", 0L).apply();
                    } else {
                        AppSettingsUtils.saveLicenseResponse(manager.activity, response);
                    }
                } catch (ValidationException e) {
                    // Only these three rejection messages drop the token; any other validation
                    // error leaves preferences unchanged.
                    if ("revoked".equals(e.getMessage()) || "expired".equals(e.getMessage())
                            || "invalid_token".equals(e.getMessage())) {
                        prefs.edit().remove("token").putString("status", e.getMessage()).putLong("expires", 0L)
                                .apply();
                    }
                } catch (Exception e) {
                    // Other failures keep the stored license state.
                }
                // Reached after success and after every caught failure, so the result step is
                // posted either way.
                LicenseTask next = new LicenseTask(manager, 3);
                manager.handler.post(new DispatchRunnable(manager, 11, next));
                return;
            }
            case 2: {
                Activity activity = this.manager.activity;
                activity.startActivity(new Intent(activity, CompanionDownloadActivity.class));
                return;
            }
            default: {
                ActionOverlay manager = this.manager;
                // Cleared before the activity check, so it resets even when the activity is gone.
                manager.verifying = false;
                Activity activity = manager.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Valid: a showing dialog is dismissed and its reference nulled before
                    // onActivated runs. Invalid: the dialog is shown again with true.
                    if (AppSettingsUtils.isLicenseValid(activity)) {
                        Dialog dialog = manager.dialog;
                        if (dialog != null && dialog.isShowing()) {
                            manager.dialog.dismiss();
                            manager.dialog = null;
                        }
                        manager.onActivated.run();
                    } else {
                        manager.showDialog(true);
                    }
                }
                return;
            }
        }
    }

    public LicenseTask(ActionOverlay manager, int mode) {
        super();
        this.mode = mode;
        this.manager = manager;
    }
}
