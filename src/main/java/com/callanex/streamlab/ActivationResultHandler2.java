/*
 * Handles the reply to a device-list request. A non-empty error string shows a dialog with a close
 * button and stops there. Otherwise, if the code this handler was built with equals the manager's
 * device id, the stored status becomes "revoked" with expiry 0. In both of those non-error cases,
 * the returned rows are passed on to showDevices.
 */
package com.callanex.streamlab;

import java.util.function.BiConsumer;

import org.json.JSONObject;

final public class ActivationResultHandler2 implements BiConsumer {
  @Override @SuppressWarnings("unchecked,unused") public final void accept(Object o2, Object o3) {
    JSONObject rows = (JSONObject) o2 ;
    String error = (String) o3 ;
                // An empty string means success, so only a non-empty message takes the dialog
                // branch.
                if (!error.isEmpty()) {
                  DialogBuilder alert = new DialogBuilder(manager.activity);
                  alert.setMessage(error).setPositiveButton("关闭", null).show();
                  return;
                }
                if (activeCode.equals(manager.deviceId)) {
                  // commit writes synchronously, so the revoked state is stored before showDevices
                  // redraws the list.
                  manager.prefs.edit().putString("status", "revoked")
                        .putLong("expires", 0L).commit();
                }
                manager.showDevices(note, detail, rows);
  }

  private final ActionOverlay manager;
  private final String activeCode;
  private final String note;
  private final String detail;
  public ActivationResultHandler2(ActionOverlay paramLicenseManager, String paramString2,
      String paramString3, String paramString4) {
    manager = paramLicenseManager;
    activeCode = paramString2;
    note = paramString3;
    detail = paramString4;
  }
}
