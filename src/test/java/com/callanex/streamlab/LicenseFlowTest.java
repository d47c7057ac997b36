/*
 * Runs the licence page, activation, device queries, device release and the companion download
 * against LicenseServer, which refuses every request and logs it. Each test points the app's
 * licence URL property at a fresh stub and clears it afterwards, so the order and content of the
 * requests can be checked. Most steps go through Ui, whose waitFor lets background calls finish
 * before the page is inspected.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubs.LicenseServer;
import stubs.UpdateServer;

/** Licence page, activation, devices and the companion, all against the refusing licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class LicenseFlowTest {
    /**
     * A fresh stub for each test, created in start and closed in stop; its requests list records
     * every call in order.
     */
    LicenseServer server;

    @Before
    public void start() throws Exception {
        server = new LicenseServer();
        System.setProperty("streamlab.license.url", server.url());
    }

    @After
    public void stop() {
        // Both properties are cleared so they never leak into other tests; the update URL is set
        // only inside the companion test.
        System.clearProperty("streamlab.license.url");
        System.clearProperty("streamlab.update.url");
        server.close();
    }

    /**
     * Finds an input by its hint among the touchable views, failing with the hint as message when
     * none matches.
     */
    static EditText input(View root, String hint) {
        for (View v : root.getTouchables()) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        throw new AssertionError(hint);
    }

    @Test
    public void licencePageActivationAndDevicesMeetTheRefusal() throws Exception {
        // Launching unlicensed shows the licence page as the overlay's dialog, after the trial
        // request has been refused.
        MainActivity a = Ui.launch();
        Ui.waitFor(() -> a.actionOverlay.dialog != null && a.actionOverlay.dialog.isShowing());
        View page = a.actionOverlay.dialog.getWindow().getDecorView();
        // The trial request was refused (expired): the page says so and nothing unlocks.
        assertTrue(server.requests.get(0).startsWith("/v1/trial {"));
        // The trial request's JSON body carries the overlay's device id.
        assertTrue(server.requests.get(0).contains(a.actionOverlay.deviceId));
        assertNotNull(Ui.find(page, "试用已到期"));
        assertFalse(AppSettingsUtils.isLicenseValid(a));
        EditText code = input(page, "输入 StreamLab SL 激活码");
        // A code without the SL prefix is rejected on the spot: the field shows an error and no
        // request is sent, so the count stays 1.
        code.setText("CW-123");
        Ui.tap(page, "立即激活");
        assertEquals("请使用映流 StreamLab SL 激活码", String.valueOf(code.getError()));
        assertEquals(1, server.requests.size());
        // Lower-case input is accepted and sent upper-cased as "SL-123".
        code.setText("sl-123");
        Ui.tap(page, "立即激活");
        Ui.waitFor(() -> Ui.find(page, "激活码无效，请使用 StreamLab SL 激活码") != null);
        assertTrue(server.requests.get(1).startsWith("/v1/activate {\"code\":\"SL-123\""));
        // The device query needs the recovery key; it becomes the third request and meets the same
        // refusal message.
        input(page, "换机恢复密钥").setText("key");
        Ui.tap(page, "查询已绑定设备");
        Ui.waitFor(() -> server.requests.size() == 3 && Ui.find(page, "激活码无效，请使用 StreamLab SL 激活码") != null);
        assertTrue(server.requests.get(2).startsWith("/v1/devices"));
        // Release, as the device list's confirm sends it, meets the refusal too and changes nothing.
        server.refuseWith("invalid_recovery");
        JSONArray devices = new JSONArray().put(new JSONObject().put("device_id", a.actionOverlay.deviceId));
        // Built with the device list, index 0, code and key exactly as the list's confirm would
        // be, then clicked.
        new ChoiceClickListener2(a.actionOverlay, devices, 0, "SL-123", "key").onClick(null, 0);
        // Waits for the fourth request and a new top dialog, which must show the recovery-key
        // message from the refusal.
        Ui.waitFor(() -> server.requests.size() == 4 && Ui.top() != a.actionOverlay.dialog);
        assertTrue(Ui.texts(Ui.topView()).contains("换机恢复密钥不正确"));
        // The stored status is still the trial's "expired".
        assertEquals("expired", a.actionOverlay.prefs.getString("status", ""));
    }

    /** On a 960×540 dp TV the activation page scrolls down to its last control. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void activationPageScrollsToItsLastControlOnATv() {
        MainActivity a = Ui.launch();
        Ui.waitFor(() -> a.actionOverlay.dialog != null && a.actionOverlay.dialog.isShowing());
        View last = Ui.find(a.actionOverlay.dialog.getWindow().getDecorView(), "查询已绑定设备");
        View scroll = last;
        while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
        Rect shown = new Rect();
        ((ScrollView) scroll).fullScroll(View.FOCUS_DOWN);
        Ui.idle(100);
        // Visible means the control's on-screen rectangle is as tall as the control itself, so
        // none of it is clipped.
        assertTrue(last.getGlobalVisibleRect(shown) && shown.height() == last.getHeight());
    }

    @Test
    public void companionDownloadNeedsLifetimeAndThePinnedPackage() throws Exception {
        // Forces an arm64-v8a device, matching the arm64 package file served below.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        MainActivity a = Ui.launch();
        Ui.waitFor(() -> a.actionOverlay.dialog != null && a.actionOverlay.dialog.isShowing());
        Ui.tap(a.actionOverlay.dialog.getWindow().getDecorView(), "安装永久赠品 · 直播伴侣");
        Intent started = shadowOf(a).getNextStartedActivity();
        CompanionDownloadActivity c = Robolectric.buildActivity(CompanionDownloadActivity.class, started).setup().get();
        Ui.tap(c.getWindow().getDecorView(), "验证并下载直播伴侣");
        // The stub refuses /v1/check, so the download stops with the eligibility message and the
        // button is enabled again.
        Ui.waitFor(() -> c.installButton.isEnabled());
        assertEquals("无法验证永久资格，请先在本软件激活永久授权并联网重试。", c.statusText.getText().toString());
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("/v1/check"));
        // Behind the check (as the consumer runs it once /v1/check reports a lifetime licence):
        // the stand-in's package is fetched with the credential and refused on the pinned hash.
        try (UpdateServer updates = new UpdateServer("USERNAME", "PASSWORD")) {
            System.setProperty("streamlab.update.url", updates.url());
            // Serves an APK at the percent-encoded path, built with the companion's package name,
            // version code 4 and version 0.3.0, which is not the pinned package.
            updates.files.put("/yl/update/%E7%9B%B4%E6%92%AD%E4%BC%B4%E4%BE%A3-0.3.0-arm64.apk",
                    UpdateServer.buildApk(c.getCacheDir(), "com.callanex.localservice.test", 4, "0.3.0"));
            // Resets the status and button so the wait below sees only this run's result.
            c.statusText.setText("");
            c.installButton.setEnabled(false);
            // Calls the consumer the way it runs after a successful check, reaching the download
            // step directly.
            new CompanionResultConsumer(c, 0).accept(new JSONObject(), "");
            Ui.waitFor(() -> c.installButton.isEnabled());
            // Exactly one download was made with the credential before the package was refused.
            assertEquals(1, updates.served.get());
        }
        assertEquals("下载或校验失败，请检查网络后重试。", c.statusText.getText().toString());
        // Neither the partial nor the final file remains in the cache after the refusal.
        assertFalse(new File(c.getCacheDir(), "verified_updates/companion.new").exists());
        assertFalse(new File(c.getCacheDir(), "verified_updates/LiveCompanion-0.3.0.apk").exists());
    }

    @Test
    public void grantRefusesAnyButThePinnedCompanion() {
        Intent intent = new Intent().putExtra("nonce", "n1");
        // Started without a result (no caller), then by the companion's package with another certificate.
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.callanex.localservice.test";
        fake.signatures = new Signature[]{new Signature("308201")};
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fake);
        // Both callers, none at all and the wrong certificate, finish at once with RESULT_CANCELED
        // and no verifier, and no licence request is made.
        for (String caller : new String[]{null, "com.callanex.localservice.test"}) {
            ActivityController<CompanionGrantActivity> controller = Robolectric.buildActivity(CompanionGrantActivity.class, intent);
            shadowOf(controller.get()).setCallingPackage(caller);
            CompanionGrantActivity g = controller.setup().get();
            assertTrue(g.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
            assertEquals(null, g.verifier);
        }
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void rulesErrorTextsThrottleAndDeviceId() throws Exception {
        // Each known refusal code maps to its own message; invalid_token has none, so it falls
        // back to the general text with the code appended.
        String[][] texts = {{"invalid_code", "激活码无效，请使用 StreamLab SL 激活码"}, {"device_limit", "绑定设备已达上限，请先解绑旧设备"},
                {"invalid_recovery", "换机恢复密钥不正确"}, {"expired", "授权已到期"}, {"revoked", "授权已撤销或设备已解绑"},
                {"invalid_token", "授权服务拒绝请求：invalid_token"}};
        for (String[] t : texts) assertEquals(t[1], ActionOverlay.describeError(new ValidationException(t[0])));
        // A network failure gets the "cannot connect" message rather than a refusal text.
        assertEquals("暂时无法连接授权服务，请稍后重试", ActionOverlay.describeError(new java.io.IOException()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        ActionOverlay overlay = new ActionOverlay(activity, () -> { });
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        // The device id is the hex SHA-256 of "streamlab:", the package name, ":" and ANDROID_ID.
        assertEquals(StreamHelpers.toHex(sha.digest(("streamlab:" + activity.getPackageName() + ":abc").getBytes("UTF-8"))), overlay.deviceId);
        // The first verify asks the server; a second one within 60 s (clock not trusted) does not,
        // and each refusal keeps the licence invalid.
        overlay.verify(false);
        Ui.waitFor(() -> !overlay.verifying);
        overlay.verify(false);
        Ui.idle(59_000);
        overlay.verify(false);
        assertEquals(1, server.requests.size());
        // Moving the last check 60 s into the past lets the next verify ask again, making it the
        // second request.
        overlay.lastCheckTime = android.os.SystemClock.elapsedRealtime() - 60_000L;
        overlay.verify(false);
        Ui.waitFor(() -> !overlay.verifying);
        assertEquals(2, server.requests.size());
        assertEquals("试用已到期", overlay.describeStatus());
    }
}
