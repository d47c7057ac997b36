/*
 * Handles a pick from a list dialog. The constructor overload used sets the mode, and each mode
 * hands its work to an executor instead of doing it inside the click.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 列表选择：连接所选 DLNA 设备，或通过 /v1/release 解绑所选设备。 */
public final class ChoiceClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object data;
    public final String name;
    public final String id;
    public final int index;

    public ChoiceClickListener2(JellyfinWebActivity activity, ArrayList devices, String key, String deviceId, int idx) {
        this.mode = 0;
        this.owner = activity; this.data = devices; this.name = key; this.id = deviceId; this.index = idx;
    }

    @Override public final void onClick(DialogInterface d, int w) {
        final int idx = index;
        switch (mode) {
            case 0: {
                JellyfinWebActivity activity = (JellyfinWebActivity) owner;
                ArrayList<DlnaDevice> devices = (ArrayList<DlnaDevice>) data;
                // The device comes from the clicked position w, while the stored index is passed
                // on separately to UiActionRunnable along with the stored id and name.
                DlnaDevice device = devices.get(w);
                Toast.makeText(activity, "正在连接 " + device.name + "…", Toast.LENGTH_SHORT).show();
                activity.backgroundExecutor.execute(new UiActionRunnable(activity, id, name, device, idx));
                break;
            }
            default: {
                final ActionOverlay a = (ActionOverlay) owner;
                JSONArray devices = (JSONArray) data;
                // This branch ignores w and reads the device at the stored index; a missing
                // device_id field yields an empty string from optString.
                String did = devices.optJSONObject(idx).optString("device_id");
                JSONObject body = ActionOverlay.buildRequestBody(name, id, did);
                // The handler receives the released device id and the two stored strings used to
                // build the request.
                ActivationResultHandler2 h = new ActivationResultHandler2(a, did, name, id);
                a.executor.execute(new ViewActionTask(a, "/v1/release", body, h, 3));
                break;
            }
        }
    }

    public ChoiceClickListener2(ActionOverlay a, JSONArray devices, int idx, String key, String deviceId) {
        this.mode = 1;
        this.owner = a; this.data = devices; this.index = idx; this.name = key; this.id = deviceId;
    }
}
