/*
 * Takes the device-list reply as a response and an error string. It clears the busy flag, then
 * either shows the error in the status view, or hides that view and passes the code, recovery
 * value and response on to ActionOverlay.showDevices.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Answer of the device list request (/v1/devices) of the activation dialog, delivered on the main
 * thread. An error text is shown in place; a reply opens the device list.
 */
public final class DeviceQueryCallback implements BiConsumer<JSONObject, String> {
    public final ActionOverlay manager;
    public final AtomicBoolean busy;
    public final TextView statusView;
    public final String code;
    public final String recovery;

    public DeviceQueryCallback(ActionOverlay manager, AtomicBoolean busy, TextView statusView, String code, String recovery) {
        this.manager = manager;
        this.busy = busy;
        this.statusView = statusView;
        this.code = code;
        this.recovery = recovery;
    }

    @Override
    public final void accept(JSONObject response, String error) {
        // Cleared first, so the query can be repeated whatever the answer was.
        busy.set(false);
        // Only a non-empty error counts as failure; a null or empty one passes the response on as
        // given.
        if (error != null && !error.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(error);
            return;
        }
        // Hiding the view first clears an error left from an earlier attempt.
        statusView.setVisibility(View.GONE);
        manager.showDevices(code, recovery, response);
    }
}
