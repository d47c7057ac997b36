/*
 * Tests the remote-network screen by running RemoteActionTask on it synchronously with the action
 * numbers the screen's buttons use, then reading its views, flags and storage. Config parsing
 * finishes off the main thread, so the tests poll the looper until readiness or an input error
 * shows. One test sets RemoteVpnService's static status fields before launch and restores them
 * afterwards, since they outlive each test.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RemoteNetworkActivityTest {
    /**
     * A complete config with an interface address and a peer on a loopback endpoint; the test only
     * looks for the address in the status view.
     */
    static final String CONF = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nAddress = 10.192.122.3/32\n\n"
            + "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 10.192.122.0/24\n";

    /**
     * Polls up to 1,000 times with 20 ms sleeps, about 20 s, and returns quietly on timeout,
     * leaving the failure to the assertions that follow.
     */
    static void await(RemoteNetworkActivity activity, boolean ready) throws InterruptedException {
        for (int i = 0; i < 1000 && activity.wireGuardReady != ready; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A pasted WireGuard config is checked, stored and makes the connect button usable. */
    @Test
    public void pastedConfigEnablesWireGuard() throws Exception {
        RemoteNetworkActivity activity = Robolectric.buildActivity(RemoteNetworkActivity.class).setup().get();
        assertFalse(activity.connectWireGuardButton.isEnabled());
        // Action 5 opens a dialog whose view is an EditText for the pasted config.
        new RemoteActionTask(activity, 5).run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(CONF);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Parsing completes asynchronously, so the test waits for readiness before checking the
        // status and the connect button.
        await(activity, true);
        assertTrue(activity.wireGuardStatusView.getText().toString().contains("10.192.122.3/32"));
        assertTrue(activity.connectWireGuardButton.isEnabled());
    }

    /** An invalid config is refused and the stored one stays as it was (none). */
    @Test
    public void invalidConfigIsRefused() throws Exception {
        RemoteNetworkActivity activity = Robolectric.buildActivity(RemoteNetworkActivity.class).setup().get();
        new RemoteActionTask(activity, 5).run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("[Interface]\nPrivateKey = nope\n");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 250 × 20 ms, about 5 s, for the field to show an error.
        for (int i = 0; i < 250 && input.getError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(input.getError() != null);
        // Refusing the config writes no config file.
        assertFalse(activity.appState.configFile().exists());
    }

    /** A fresh screen reads no config that was never stored, and shows the service's status, which names its mode, once. */
    @Test
    public void freshScreenReadsNoConfigAndShowsTheStatusOnce() throws Exception {
        // Set before launch so the screen reads them while it starts; the finally block restores
        // the defaults.
        RemoteVpnService.activeMode = "wireguard";
        RemoteVpnService.statusText = "WireGuard · 最近握手正常";
        try {
            RemoteNetworkActivity activity = Robolectric.buildActivity(RemoteNetworkActivity.class).setup().get();
            // The sleep lets the background status read finish before idle() runs what it posted.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", activity.wireGuardStatusView.getText().toString());
            // Only the first line is compared; the status view can hold more below it.
            assertEquals("WireGuard · 最近握手正常", activity.statusView.getText().toString().split("\n")[0]);
        } finally {
            RemoteVpnService.activeMode = "";
            RemoteVpnService.statusText = "未连接";
        }
    }

    /** A ZeroTier network ID must be 16 hex digits before it is saved. */
    @Test
    public void networkIdNeedsSixteenHexDigits() {
        RemoteNetworkActivity activity = Robolectric.buildActivity(RemoteNetworkActivity.class).setup().get();
        // Five digits, not 16, so action 3 must refuse it.
        activity.ztNetworkIdInput.setText("12345");
        new RemoteActionTask(activity, 3).run();
        assertEquals("请输入 16 位十六进制网络 ID", activity.ztNetworkIdInput.getError().toString());
        // Nothing is written to the "zt_network" preference when the ID is refused.
        assertEquals("", activity.getSharedPreferences("remote_network", 0).getString("zt_network", ""));
    }
}
