/*
 * Runs the in-app online update through OnlineUpdateActivity and UrlUtil against a local
 * UpdateServer, whose address reaches the app only through the streamlab.update.url system
 * property. start sets that property before each test and stop clears it and closes the server, so
 * every test gets a fresh server. open walks the settings pages to the update screen and waits for
 * its first check to end. apk builds test archives, and deviceView makes Robolectric's package
 * manager report a download's package, version and signer the way a device does. One test follows
 * a check, download and install hand-off; the other expects malformed manifests and mismatched
 * archives to be refused with one exact message each, leaving no partial file behind.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.UpdateServer;

/** Online update against the update stand-in: check, download with progress, verification. */
@RunWith(RobolectricTestRunner.class)
public final class OnlineUpdateTest {
    UpdateServer server;

    @Before
    public void start() throws Exception {
        // The app's credentials pass this server, as checkDownloadVerify shows; the last block of
        // manifestRulesAndVerificationRefusals builds a server with another pair and expects it to
        // refuse.
        server = new UpdateServer("USERNAME", "PASSWORD");
        // Set before any activity is launched, so the check that open() triggers is sent to this
        // server.
        System.setProperty("streamlab.update.url", server.url());
    }

    @After
    public void stop() {
        // Cleared so a later test that never calls start does not reach this closed server.
        System.clearProperty("streamlab.update.url");
        server.close();
    }

    /**
     * The 在线升级 row starts OnlineUpdateActivity through an intent that Robolectric only records, so
     * the activity is built from that intent by hand. checkButton becoming enabled is the sign
     * that the automatic check has finished, so callers can read statusText right away.
     */
    OnlineUpdateActivity open() {
        MainActivity a = Ui.launch();
        // The first tap searches the whole window; the rows after it are looked up in the settings
        // controller's layout.
        Ui.tap(a.getWindow().getDecorView(), "设置");
        Ui.tap(a.controller.rootLayout, "诊断与关于");
        Ui.tap(a.controller.rootLayout, "在线升级");
        Intent started = shadowOf(a).getNextStartedActivity();
        OnlineUpdateActivity u = Robolectric.buildActivity(OnlineUpdateActivity.class, started).setup().get();
        Ui.waitFor(() -> u.checkButton.isEnabled());
        return u;
    }

    /**
     * The versionName follows the code, so code 142 gives "1.0.142", the name the status text is
     * expected to show.
     */
    byte[] apk(String pkg, int code) throws Exception {
        return UpdateServer.buildApk(new File(System.getProperty("java.io.tmpdir")), pkg, code, "1.0." + code);
    }

    @Test
    public void checkDownloadVerify() throws Exception {
        String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        // A published versionCode of 141 must read as up to date, while 142 later reads as a new
        // version, so the check compares versionCode with the installed app.
        server.publish("StreamLab-1.0.116.apk", 141, "1.0.116", apk(pkg, 141));
        OnlineUpdateActivity u = open();
        assertEquals("当前已是最新版本", u.statusText.getText().toString());
        byte[] update = apk(pkg, 142);
        server.publish("StreamLab-1.0.142.apk", 142, "1.0.142", update);
        Ui.tap(u.getWindow().getDecorView(), "重新检查");
        Ui.waitFor(() -> u.checkButton.isEnabled());
        assertEquals("发现新版本 1.0.142\n安装包约 1 MB", u.statusText.getText().toString());
        // Must run before the download: the activity inspects pending.part, and null gives the
        // installed app the same signer as the update, so every check passes.
        deviceView(update, null);
        Ui.tap(u.getWindow().getDecorView(), "下载并安装");
        // The button is enabled again only once download and verification have both ended.
        Ui.waitFor(() -> u.checkButton.isEnabled());
        // Size, hash, package, version and signer set pass: without the unknown-sources permission
        // the user is sent to its settings page first, then "安装更新" opens the system installer.
        assertEquals(100, u.progressBar.getProgress());
        File dir = new File(u.getCacheDir(), "verified_updates");
        // After verification nothing is left under pending.part; the install intent below points
        // at verified.apk in the same directory.
        assertFalse(new File(dir, "pending.part").exists());
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(u).getNextStartedActivity().getAction());
        // Granting the permission after the settings trip is what lets 安装更新 open the installer
        // directly.
        shadowOf(u.getPackageManager()).setCanRequestPackageInstalls(true);
        Ui.tap(u.getWindow().getDecorView(), "安装更新");
        Intent install = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The app's FileProvider authority must be exactly the package name plus ".updates", or
        // this URI will not match.
        assertEquals(FileProvider.getUriForFile(u, pkg + ".updates", new File(dir, "verified.apk")), install.getData());
    }

    /**
     * Robolectric verifies no APK signature and installs the app unsigned. Sets its package manager up as a
     * device's: the download (pending.part) reads as apk does (package and version parsed from the file, signer
     * from its v1 signature, checked by the JDK) and the installed app has the signer it gets.
     */
    static void deviceView(byte[] apk, Signature installedSigner) throws Exception {
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), apk);
        android.app.Application c = org.robolectric.RuntimeEnvironment.getApplication();
        PackageManager m = c.getPackageManager();
        // The archive is parsed for package name and version; signingInfo is replaced because
        // Robolectric fills in no signers.
        PackageInfo info = m.getPackageArchiveInfo(file.getPath(), 0);
        info.signingInfo = new SigningInfo();
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // The JDK returns an entry's certificates only after its stream has been read to the
            // end, so this read must come before getCertificates.
            jar.getInputStream(entry).readAllBytes();
            shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(entry.getCertificates()[0].getEncoded())});
        }
        // Registered under the absolute path of pending.part in verified_updates, so the parsed
        // info applies only when the app inspects that download file.
        shadowOf(m).setPackageArchiveInfo(new File(c.getCacheDir(), "verified_updates/pending.part").getAbsolutePath(), info);
        SigningInfo installed = new SigningInfo();
        // Null gives the installed app the archive's own first signer, which passes; any other
        // Signature makes the signer check fail.
        shadowOf(installed).setSignatures(new Signature[]{installedSigner != null ? installedSigner : info.signingInfo.getApkContentsSigners()[0]});
        // Changes the installed PackageInfo of the app under test, not the archive's.
        shadowOf(m).getInternalMutablePackageInfo(c.getPackageName()).signingInfo = installed;
    }

    @Test
    public void manifestRulesAndVerificationRefusals() throws Exception {
        // 64 hex characters, the length of a SHA-256 hex digest, so the manifests that use it are
        // wrong only in the field each one targets.
        String sha = "ab".repeat(32);
        // Each manifest breaks one rule: versionCode 0, a space in versionName, ".." in the apk
        // path, a three-character sha256, and a size of 1023 where 2048 passes.
        String[] bad = {"{\"versionCode\":0,\"versionName\":\"1\",\"apk\":\"StreamLab-1.apk\",\"sha256\":\"" + sha + "\",\"size\":2048}",
                "{\"versionCode\":142,\"versionName\":\"1 0\",\"apk\":\"StreamLab-1.apk\",\"sha256\":\"" + sha + "\",\"size\":2048}",
                "{\"versionCode\":142,\"versionName\":\"1\",\"apk\":\"../x.apk\",\"sha256\":\"" + sha + "\",\"size\":2048}",
                "{\"versionCode\":142,\"versionName\":\"1\",\"apk\":\"StreamLab-1.apk\",\"sha256\":\"abc\",\"size\":2048}",
                "{\"versionCode\":142,\"versionName\":\"1\",\"apk\":\"StreamLab-1.apk\",\"sha256\":\"" + sha + "\",\"size\":1023}"};
        for (String manifest : bad) {
            try {
                UrlUtil.parseManifest(manifest);
                fail(manifest);
            } catch (java.io.IOException e) {
                assertEquals("升级清单格式不正确", e.getMessage());
            }
        }
        // Setting versionCode to 142 makes bad[0] parse, which shows that code 0 alone caused the
        // first refusal.
        assertEquals(142, UrlUtil.parseManifest(bad[0].replace(":0,", ":142,")).versionCode);
        String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        byte[] good = apk(pkg, 142);
        String hash = UpdateServer.sha256(good);
        // Serving bad[4] as latest.json shows the activity reporting a parse failure behind the
        // "检查失败：" prefix.
        server.files.put("/update/latest.json", bad[4].getBytes());
        OnlineUpdateActivity u = open();
        assertEquals("检查失败：升级清单格式不正确", u.statusText.getText().toString());
        server.files.put("/update/StreamLab-a.apk", good);
        server.files.put("/update/StreamLab-b.apk", apk("com.other.app", 142));
        // Three archives: a good one, one with another package, and one at version 143 against a
        // manifest version of 142.
        server.files.put("/update/StreamLab-c.apk", apk(pkg, 143));
        // Columns are file, manifest versionCode, sha256 (null means the real hash of the body),
        // size (null means the body length) and expected message. The first two cases swap a wrong
        // hash and a wrong size so each check fails alone, and the missing file StreamLab-x gives
        // "还没有发布新版本".
        Object[][] cases = {{"StreamLab-a.apk", 142, "00".repeat(32), (long) good.length, "安装包校验失败"},
                {"StreamLab-a.apk", 142, hash, good.length + 1L, "安装包大小与清单不符"},
                {"StreamLab-b.apk", 142, null, null, "安装包应用标识不匹配"},
                {"StreamLab-c.apk", 142, null, null, "安装包版本不正确"},
                {"StreamLab-a.apk", 142, hash, (long) good.length, "安装包签名不匹配"},
                {"StreamLab-x.apk", 142, hash, (long) good.length, "还没有发布新版本"}};
        for (Object[] c : cases) {
            byte[] body = server.files.get("/update/" + c[0]);
            // Only served files are registered; the signer case gives the installed app a
            // different signer. For StreamLab-x the body is null, but its case sets both hash and
            // size, so body is never read.
            if (body != null) deviceView(body, c[4].equals("安装包签名不匹配") ? new Signature("308201") : null);
            UpdateInfo info = new UpdateInfo((Integer) c[1], "1", (String) c[0], c[2] != null ? (String) c[2] : UpdateServer.sha256(body),
                    c[3] != null ? (Long) c[3] : body.length);
            try {
                UrlUtil.downloadVerifiedApk(u, info, new CancelFlagWrapper(u));
                fail((String) c[4]);
            } catch (java.io.IOException e) {
                assertEquals(c[4], e.getMessage());
            }
            // Every refusal, whatever stage it comes from, must remove the partial download.
            assertFalse(new File(u.getCacheDir(), "verified_updates/pending.part").exists());
        }
        // A wrong credential is refused by the server before anything is read.
        try (UpdateServer other = new UpdateServer("someone", "else")) {
            // The property now points at the refusing server; stop clears it afterwards.
            System.setProperty("streamlab.update.url", other.url());
            UrlUtil.openUpdateConnection("latest.json", 3000, 3000);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("升级服务认证失败", e.getMessage());
        }
    }
}
