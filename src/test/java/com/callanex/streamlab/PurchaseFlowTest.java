/*
 * Tests PurchaseActivity against local shop and licence servers whose URLs reach the app through
 * system properties, with a key-store provider registered so its encryption runs on the JVM. The
 * flow goes from MainActivity's overlay to the purchase screen, where the web view client serves
 * the shop page; the order is created by a direct POST, and onPageStarted with the payment URL
 * passes it to the native status screen. Polling is measured through the shop's query counter
 * while virtual time moves forward. Setup and teardown must run in pairs, because the provider and
 * properties are process-wide.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.AndroidKeyStoreProvider;
import stubs.LicenseServer;
import stubs.Shop;

/** The purchase screen against the shop stand-in (orders stay unpaid) and the refusing licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class PurchaseFlowTest {
    /**
     * The origin the web view client accepts; the second test shows that another scheme, port,
     * host or path leaves the web view.
     */
    static final String ORIGIN = "https://pay.vendor.example:16668";
    LicenseServer licence;
    Shop shop;

    @Before
    public void start() throws Exception {
        licence = new LicenseServer();
        shop = new Shop();
        // Registered before any encryption runs and removed in stop() by the name
        // "AndroidKeyStore", which the provider has to use.
        java.security.Security.addProvider(new AndroidKeyStoreProvider());
        System.setProperty("streamlab.license.url", licence.url());
        System.setProperty("streamlab.shop.url", shop.url());
    }

    @After
    public void stop() {
        // Cleared so the URLs of this test's servers do not leak into other tests in the same JVM.
        System.clearProperty("streamlab.license.url");
        System.clearProperty("streamlab.shop.url");
        java.security.Security.removeProvider("AndroidKeyStore");
        licence.close();
        shop.close();
    }

    /**
     * A minimal request: main frame, GET, with a gesture and no headers; only the URL varies.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /** What the shop page's app.js does: create the order, then open its payment page. */
    JSONObject checkout(String plan) throws Exception {
        // getInputStream throws on an error status, so a failed checkout fails the test here; the
        // response gives order_id, secret and draft_note for the payment URL.
        HttpURLConnection c = (HttpURLConnection) new URL(shop.url() + "/buy/checkout").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("plan", plan).put("channel", "微信").toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static String clip(Activity a) {
        // Reads the first item of the primary clip and throws if nothing was copied.
        return ((ClipboardManager) a.getSystemService("clipboard")).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void orderStaysUnpaidSurvivesRestartAndIssuedCodeMeetsTheLicenceServer() throws Exception {
        MainActivity main = Ui.launch();
        Ui.waitFor(() -> main.actionOverlay.dialog != null && main.actionOverlay.dialog.isShowing());
        Ui.tap(main.actionOverlay.dialog.getWindow().getDecorView(), "购买会员");
        // Kept to launch the purchase screen a second time for the restart check.
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<PurchaseActivity> first = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        PurchaseActivity p = first.get();
        assertEquals(ORIGIN + "/buy/", shadowOf(p.webView).getLastLoadedUrl());
        AppWebViewClient client = (AppWebViewClient) shadowOf(p.webView).getWebViewClient();
        // The client serves the shop page itself; the test reads its bytes to find the three plan
        // names.
        String page = new String(client.shouldInterceptRequest(p.webView, request(ORIGIN + "/buy/")).getData().readAllBytes(), "UTF-8");
        assertTrue(page.contains("月度会员") && page.contains("年度会员") && page.contains("终身会员"));
        JSONObject order = checkout("lifetime");
        String id = order.getString("order_id");
        // Simulates the navigation to the payment page; the client takes id, secret, plan, the
        // URL-encoded channel and note from this URL.
        client.onPageStarted(p.webView, ORIGIN + "/payment/" + id + "?secret=" + order.getString("secret")
                + "&plan=lifetime&channel=%E5%BE%AE%E4%BF%A1&note=" + order.getString("draft_note"), null);
        Ui.waitFor(() -> Ui.find(p.contentLayout, "等待付款") != null);
        assertNotNull(Ui.find(p.contentLayout, id));
        // Moving the looper on 10 s lets the poll timer fire, so the shop sees a second query and
        // the order is still unpaid.
        Ui.idle(10_000);
        Ui.waitFor(() -> shop.queries.get() == 2 && !p.queryInFlight);
        assertNotNull(Ui.find(p.contentLayout, "等待付款"));
        Ui.tap(p.contentLayout, "复制客服QQ");
        assertEquals("123456789", clip(p));
        Ui.tap(p.contentLayout, "购买会员");
        Ui.tap(Ui.topView(), "复制链接");
        assertEquals("https://store.example:16668/buy/?product=streamlab", clip(p));
        Ui.tap(p.contentLayout, "客服微信");
        Ui.tap(Ui.topView(), "保存图片");
        Intent save = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals("streamlab-contact.png", save.getStringExtra(Intent.EXTRA_TITLE));
        File png = new File(p.getFilesDir(), "contact.png");
        shadowOf(p).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // 0x89 is the first byte of the PNG signature, so the contact image was written to the
        // chosen file.
        assertEquals((byte) 0x89, Files.readAllBytes(png.toPath())[0]);
        // Restart: the order comes back from the encrypted store and the history lists it.
        first.pause().stop().destroy();
        PurchaseActivity q = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        assertEquals(id, q.orderId);
        // The stored "current" value does not contain the order id in plain text.
        assertFalse(q.prefs.getString("current", "").contains(id));
        Ui.tap(q.contentLayout, "本机历史订单");
        assertTrue(Ui.texts(Ui.topView()).contains(id + " · lifetime"));
        Ui.top().dismiss();
        // Only the test moves the order on; the next poll opens the activation dialog.
        shop.setStatus(id, "issued", "SL-TEST-0001");
        Ui.idle(10_000);
        Ui.waitFor(() -> Ui.top() != null && Ui.top().isShowing() && Ui.texts(Ui.topView()).contains("激活码：SL-TEST-0001"));
        Ui.tap(Ui.topView(), "立即激活");
        Ui.waitFor(() -> q.statusText.getText().toString().equals("激活码无效，请使用 StreamLab SL 激活码"));
        // The last request the licence server saw was this activation, which it refused, so the
        // licence stays invalid.
        assertTrue(licence.requests.get(licence.requests.size() - 1).startsWith("/v1/activate {\"code\":\"SL-TEST-0001\""));
        assertFalse(AppSettingsUtils.isLicenseValid(q));
        // Issued ends the polling.
        int queries = shop.queries.get();
        Ui.idle(30_000);
        assertEquals(queries, shop.queries.get());
    }

    @Test
    public void rulesCipherPollingAndShopPaths() throws Exception {
        // Round trip through the two helpers; two encryptions of the same text differ, so each
        // call is randomized.
        String sealed = PurchaseActivity.encrypt("{\"id\":\"PAY1\"}");
        assertEquals("{\"id\":\"PAY1\"}", StreamHelpers.decryptString(sealed));
        assertFalse(sealed.equals(PurchaseActivity.encrypt("{\"id\":\"PAY1\"}")));
        try {
            // Changing the last four characters must make decryption throw; reaching the
            // AssertionError means altered text was read.
            StreamHelpers.decryptString(sealed.substring(0, sealed.length() - 4) + "AAAA");
            throw new AssertionError("tampered text read");
        } catch (Exception expected) {
        }
        // Built without an intent, so no order is loaded at start.
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class).setup();
        PurchaseActivity p = controller.get();
        AppWebViewClient client = (AppWebViewClient) shadowOf(p.webView).getWebViewClient();
        // Allowed paths on the exact origin return false and stay in the web view.
        for (String path : new String[]{"/buy/", "/buy/checkout", "/payment/PAY123", "/jellylive/x"})
            assertFalse(path, client.shouldOverrideUrlLoading(p.webView, request(ORIGIN + path)));
        // The other path, plain http, the default port and a foreign host all return true; the
        // check below finds the foreign host as the first activity started.
        for (String url : new String[]{ORIGIN + "/admin", "http://pay.vendor.example:16668/buy/", "https://pay.vendor.example/buy/", "https://other.example/"})
            assertTrue(url, client.shouldOverrideUrlLoading(p.webView, request(url)));
        assertEquals("https://other.example/", shadowOf(p).getNextStartedActivity().getData().toString());
        // The page's script and stylesheet come from the client; checkout gets null and goes to
        // the network.
        assertNotNull(client.shouldInterceptRequest(p.webView, request(ORIGIN + "/buy/app.js")));
        assertNotNull(client.shouldInterceptRequest(p.webView, request(ORIGIN + "/buy/style.css")));
        assertNull(client.shouldInterceptRequest(p.webView, request(ORIGIN + "/buy/checkout")));
        // A submitted order keeps being polled while the screen is shown, and not once it is paused.
        JSONObject order = checkout("year");
        // A submitted order is still open, so it keeps being polled.
        shop.setStatus(order.getString("order_id"), "submitted", null);
        client.onPageStarted(p.webView, ORIGIN + "/payment/" + order.getString("order_id") + "?secret=" + order.getString("secret") + "&plan=year&channel=x", null);
        Ui.waitFor(() -> Ui.find(p.contentLayout, "已提交，等待确认") != null);
        Ui.idle(10_000);
        Ui.waitFor(() -> shop.queries.get() == 2);
        // After pause, the test waits for any query in flight and then 30 s with no new query
        // keeps the count at 2.
        controller.pause();
        Ui.waitFor(() -> !p.queryInFlight);
        Ui.idle(30_000);
        assertEquals(2, shop.queries.get());
    }
}
