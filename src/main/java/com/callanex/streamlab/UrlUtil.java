/*
 * Static helpers for online updates, proxy links, theming and diagnostics. fetchLatestManifest
 * opens an authenticated HTTP connection, reads at most 16 KiB and parses it into an UpdateInfo.
 * downloadVerifiedApk streams the named package into a cache file, enforces the manifest's size
 * and SHA-256, and checks package name, version and signers against the installed app before
 * renaming it into place. buildProxyUrl relies on parseHttpUri and isPrivateIp for its host
 * checks; the rest map theme modes to palettes, exit reasons to text and throwables to a bounded
 * trace.
 */
package com.callanex.streamlab;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import com.google.common.net.InetAddresses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UrlUtil {

    private static final String UPDATE_ORIGIN = "https://updates.example:16668";

    public static long lastCheckMillis = -1L;
    public static boolean checkInProgress;

    /**
     * Ten labels indexed by theme mode; the array length bounds modes in themeScheme and
     * schemeOrDefault, where any mode outside 0..9 becomes 1.
     */
    public static final String[] themeNames = {"跟随系统（自动）", "经典深色", "纯黑", "珍珠白（固定浅色）", "深海蓝", "森林绿", "暮光紫", "暖咖棕", "柔沙米白", "冰川浅蓝"};

    public static final ThemePalette darkScheme = new ThemePalette(0xFF1D1D25, 0xFF33333B, 0xFFF0F0F2, 0xFFB0B0BA, 0xFFEFEB49, 0xFF494837, 0xFF1D1D25);
    public static final ThemePalette lightScheme = new ThemePalette(0xFFF4F4F8, 0xFFFFFFFF, 0xFF20212A, 0xFF636572, 0xFF756000, 0xFFE5EEE9, 0xFFD8D9DF);

    /**
     * Returns the first of a and b that is non-null and non-empty, else c unchecked: (null, "",
     * "x") gives "x", and (null, "", null) gives null.
     */
    public static String firstNonEmpty(String a, String b, String c) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return c;
    }

    /**
     * Returns "" unless localServer is the exact proxy path on a 10/8, 172.16/12 or 192.168/16
     * host with no query, remote is not private, loopback or the wildcard address, and user and
     * password are both empty. remote is percent-encoded as the url parameter.
     */
    public static String buildProxyUrl(String localServer, String remote, String user, String password) {
        URI local = parseHttpUri(localServer);
        URI target = parseHttpUri(remote);
        // The null checks come first so getHost never sees null, and forUriString runs only after
        // isUriInetAddress accepts the host, so it does not throw. The target must not be a
        // private IPv4 literal, localhost, or a loopback or wildcard literal in IPv4 or bracketed
        // IPv6 form. user and password must be non-null, since isEmpty is called on them.
        if (local == null || target == null ||
                !isPrivateIp(local.getHost()) ||
                !local.getPath().equals("/cgi-bin/remote-proxy.m3u8") ||
                local.getRawQuery() != null ||
                isPrivateIp(target.getHost()) ||
                target.getHost().equalsIgnoreCase("localhost") ||
                InetAddresses.isUriInetAddress(target.getHost()) && (InetAddresses.forUriString(target.getHost()).isLoopbackAddress()
                        || InetAddresses.forUriString(target.getHost()).isAnyLocalAddress()) ||
                !user.isEmpty() ||
                !password.isEmpty()) return "";
        // Uri.encode percent-encodes ?, & and = in remote, so its own query stays inside the
        // single url parameter.
        return localServer + "?url=" + android.net.Uri.encode(remote);
    }

    public static UpdateInfo fetchLatestManifest(int connectTimeout, int readTimeout) throws IOException, JSONException {
        HttpURLConnection connection = openUpdateConnection("latest.json", connectTimeout, readTimeout);
        try {
            byte[] bytes = readManifestBytes(connection);
            return parseManifest(new String(bytes, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An out-of-range mode becomes 1, which has no case and falls to default, so mode 1 and mode
     * 12 both return darkScheme; mode 0 chooses by the dark flag.
     */
    public static ThemePalette themeScheme(int mode, boolean dark) {
        switch ((mode < 0 || mode >= themeNames.length) ? 1 : mode) {
            case 0:
                return dark ? darkScheme : lightScheme;
            case 2:
                return new ThemePalette(0xFF000000, 0xFF121212, 0xFFEEEEEE, 0xFFA4A4AE, 0xFFE6D94C, 0xFF223B36, 0xFF29292F);
            case 3:
                return lightScheme;
            case 4:
                return new ThemePalette(0xFF0E1A2A, 0xFF182B40, 0xFFEDF5FF, 0xFFA7B9CD, 0xFF6DD6D0, 0xFF214950, 0xFF2D4055);
            case 5:
                return new ThemePalette(0xFF10231D, 0xFF1D352B, 0xFFEEF8F0, 0xFFAEC5B6, 0xFF94DFAD, 0xFF28513D, 0xFF345040);
            case 6:
                return new ThemePalette(0xFF21182D, 0xFF33263F, 0xFFF7EFFF, 0xFFC4B1D5, 0xFFD6B1FF, 0xFF4B355D, 0xFF503C60);
            case 7:
                return new ThemePalette(0xFF271E19, 0xFF3C2F26, 0xFFFBF1E7, 0xFFCFB7A4, 0xFFFFC58E, 0xFF594331, 0xFF5A4638);
            case 8:
                return new ThemePalette(0xFFF5EEE1, 0xFFFFFAF0, 0xFF35291E, 0xFF79634C, 0xFF88501B, 0xFFEADBC2, 0xFFD8C6A8);
            case 9:
                return new ThemePalette(0xFFEAF2F9, 0xFFF8FCFF, 0xFF192D42, 0xFF526C83, 0xFF145D9D, 0xFFD5E6F4, 0xFFC0D4E5);
            default:
                return darkScheme;
        }
    }

    public static HttpURLConnection openUpdateConnection(String name, int connectTimeout, int readTimeout) {
        try {
            // The base is the system property streamlab.update.url when set, else UPDATE_ORIGIN,
            // and the name is appended under /update/.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("streamlab.update.url", UPDATE_ORIGIN) + "/update/" + name).openConnection();
            try {
                // Caching is disabled on the connection and through request headers so a stored
                // copy is not returned in place of the server's current file.
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Pragma", "no-cache");
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(connectTimeout);
                c.setReadTimeout(readTimeout);
                String token = Base64.encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                c.setRequestProperty("Authorization", "Basic " + token);
                c.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
                // getResponseCode sends the request; only a 200 returns the open connection, which
                // the caller then owns and must disconnect.
                int response = c.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) return c;
                c.disconnect();
                throw new IOException(response == HttpURLConnection.HTTP_NOT_FOUND ? "还没有发布新版本" : response == HttpURLConnection.HTTP_UNAUTHORIZED || response == HttpURLConnection.HTTP_FORBIDDEN ? "升级服务认证失败" : "升级服务暂不可用（" + response + "）");
            } catch (Exception error) {
                c.disconnect();
                throw error;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static File downloadVerifiedApk(Context context, UpdateInfo update, CancelFlagWrapper cancelled) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        try {
            File directory = new File(context.getCacheDir(), "verified_updates");
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("无法创建下载目录");
            File pending = new File(directory, "pending.part");
            File verified = new File(directory, "verified.apk");
            if (pending.exists() && !pending.delete()) throw new IOException("无法清理旧下载");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection c = openUpdateConnection(update.apk, 12_000, 20_000);
            long total = 0;
            try {
                try (InputStream input = c.getInputStream(); FileOutputStream output = new FileOutputStream(pending)) {
                    // A declared length above 250 MiB, or any known length that differs from
                    // update.size, is rejected before reading; -1 (unknown length) passes on to
                    // the per-chunk and final checks.
                    if (c.getContentLengthLong() > 250L * 1024 * 1024 || c.getContentLengthLong() >= 0 && c.getContentLengthLong() != update.size)
                        throw new IOException("安装包大小与清单不符");
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Cancellation is detected through the thread's interrupt flag once per
                        // read of up to 32 KiB.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("下载已取消");
                        total += read;
                        // Limits are checked before hashing or writing: with size 5000 and reads
                        // of 4096 then 1000, total reaches 5096 on the second read and the
                        // download fails.
                        if (total > 250L * 1024 * 1024 || total > update.size) throw new IOException("安装包超过预期大小");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        long downloaded = total;
                        long expected = update.size;
                        // wrapped must be an OnlineUpdateActivity or the cast throws on the first
                        // chunk; progress is posted to that activity's UI thread.
                        OnlineUpdateActivity client = (OnlineUpdateActivity) cancelled.wrapped;
                        client.runOnUiThread(new ProgressUpdater(client, downloaded, expected));
                    }
                    // sync pushes the written bytes to storage before the file is checked and
                    // renamed.
                    output.getFD().sync();
                } catch (Exception error) {
                    pending.delete();
                    throw error;
                }
            } finally {
                c.disconnect();
            }
            // An exact match is needed because a stream that ends early passes every check inside
            // the loop.
            if (total != update.size) {
                pending.delete();
                throw new IOException("安装包校验失败");
            }
            byte[] actual = digest.digest();
            StringBuilder hash = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
            // characters comparable with the sha256 that parseManifest lowercased.
            for (byte value : actual)
                hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!hash.toString().equals(update.sha256)) {
                pending.delete();
                throw new IOException("安装包校验失败");
            }
            try {
                // Only after the package check passes is any old verified.apk removed and
                // pending.part renamed over it; any failure here deletes pending.part.
                verifyInstalledPackage(context, pending, update.versionCode);
                if (verified.exists() && !verified.delete()) throw new IOException("无法替换旧安装包");
                if (!pending.renameTo(verified)) throw new IOException("无法保存安装包");
                return verified;
            } catch (Exception error) {
                pending.delete();
                throw error;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Unchecked cast to a type variable: T is inferred as RuntimeException at each call, so a
     * checked Throwable passes through unchanged without a throws clause, and the return type lets
     * callers write throw rethrow(e) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds a trace of at most four throwables along the cause chain, each with its class name
     * and up to ten frames; exception messages are never included.
     */
    public static String describeThrowable(Throwable error) {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        // depth++ tests the old value, so the loop covers depths 1 to 4 and stops even if a cause
        // chain loops back on itself.
        while (error != null && depth++ < 4) {
            text.append(depth == 1 ? "异常：" : "原因：").append(error.getClass().getName()).append('\n');
            StackTraceElement[] frames = error.getStackTrace();
            for (int i = 0; i < Math.min(10, frames.length); i++) {
                StackTraceElement frame = frames[i];
                String className = frame.getClassName();
                // Names that are null, 180 characters or longer, or not identifier-shaped are
                // replaced by the unknown marker; line numbers are appended as given.
                if (className == null || className.length() >= 180 || !className.matches("[A-Za-z_$][A-Za-z0-9_.$]*"))
                    className = "未知";
                String methodName = frame.getMethodName();
                if (methodName == null || methodName.length() >= 180 || !methodName.matches("[A-Za-z_$<>][A-Za-z0-9_$<>]*"))
                    methodName = "未知";
                text.append("  ").append(className).append('.').append(methodName).append(':').append(frame.getLineNumber()).append('\n');
            }
            error = error.getCause();
        }
        return text.toString();
    }

    public static URI parseHttpUri(String value) {
        try {
            URI uri = new URI(value);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only dotted IPv4 literals count: four parts of one to three digits, each at most 255, with
     * first octet 10, 192 then 168, or 172 then 16 to 31. host must be non-null, since split runs
     * before the try.
     */
    public static boolean isPrivateIp(String host) {
        String[] p = host.split("\\.");
        if (p.length != 4) return false;
        int[] n = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                if (!p[i].matches("[0-9]{1,3}")) return false;
                n[i] = Integer.parseInt(p[i]);
            } catch (NumberFormatException ignored) {
                return false;
            }
            if (n[i] > 255) return false;
        }
        return n[0] == 10 || n[0] == 192 && n[1] == 168 || n[0] == 172 && n[1] >= 16 && n[1] <= 31;
    }

    public static UpdateInfo parseManifest(String content) throws IOException, JSONException {
        JSONObject json = new JSONObject(content);
        int code = json.getInt("versionCode");
        String name = json.getString("versionName");
        String apk = json.getString("apk");
        String sha = json.getString("sha256").toLowerCase(Locale.ROOT);
        long size = json.getLong("size");
        // sha256 is lowercased before the hex check, so uppercase input passes; the apk name
        // cannot hold a slash, and size must lie between 1 KiB and the 250 MiB cap the download
        // also enforces.
        if (code <= 0 || name.length() > 48 || !name.matches("[0-9A-Za-z._-]+") || !apk.matches("StreamLab-[0-9A-Za-z._-]+\\.apk") || !sha.matches("[0-9a-f]{64}") || size < 1024 || size > 250L * 1024 * 1024)
            throw new IOException("升级清单格式不正确");
        return new UpdateInfo(code, name, apk, sha, size);
    }

    public static byte[] readManifestBytes(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                // The check precedes the write, so exactly 16384 bytes are accepted and one more
                // fails; the caller still disconnects the connection.
                if (out.size() + n > 16 * 1024) throw new IOException("升级清单过大");
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static String exitReasonText(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "应用自行结束进程";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "进程收到系统信号";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "系统因内存压力结束进程";
            case ApplicationExitInfo.REASON_CRASH:
                return "Java未捕获异常";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "原生代码崩溃";
            case ApplicationExitInfo.REASON_ANR:
                return "应用无响应（ANR）";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "进程初始化失败";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "用户请求结束（如清理后台或强行停止）";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "用户停止应用";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "应用依赖进程结束";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "应用更新时结束进程";
            default:
                return "其他退出（代码 " + reason + "）";
        }
    }

    public static ThemePalette schemeOrDefault(int mode, boolean dark) {
        // Mode 1, out-of-range modes, and mode 0 with dark set get a fresh palette distinct from
        // darkScheme; other cases reach themeScheme with an in-range mode, so mode 0 with dark
        // false returns lightScheme.
        int safeMode = mode >= 0 && mode < themeNames.length ? mode : 1;
        return safeMode == 1 || safeMode == 0 && dark ? new ThemePalette(0xFF0C1720, 0xFF202E3C, 0xFFEEF2F6, 0xFFB7C0CB, 0xFFFFD747, 0xFF4C472D, 0xFF344553) : themeScheme(mode, dark);
    }

    public static boolean isPrintableAscii(String value) {
        // Accepts at most 512 characters, each from space (0x20) to tilde (0x7e); null, control or
        // non-ASCII characters return false, and a zero-length string passes.
        if (value == null || value.length() > 512) return false;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) < 0x20 || value.charAt(i) > 0x7e)
            return false;
        return true;
    }

    public static void verifyInstalledPackage(Context c, File file, int expectedCode) throws PackageManager.NameNotFoundException, IOException {
        PackageManager m = c.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo apk = m.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = m.getPackageInfo(c.getPackageName(), flags);
        if (apk == null || !c.getPackageName().equals(apk.packageName))
            throw new IOException("安装包应用标识不匹配");
        long versionCode = Build.VERSION.SDK_INT >= 28 ? apk.getLongVersionCode() : apk.versionCode;
        // The archive version must equal the expected code and exceed 141: 142 in both passes,
        // while 141 fails even when they agree.
        if (versionCode != expectedCode || versionCode <= 141)
            throw new IOException("安装包版本不正确");
        Signature[] local = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] downloaded = Build.VERSION.SDK_INT >= 28 ? apk.signingInfo.getApkContentsSigners() : apk.signatures;
        // Signer lists must match in size and every downloaded signer must appear among the
        // installed ones, so an added or replaced certificate fails.
        if (local == null || downloaded == null || local.length != downloaded.length)
            throw new IOException("安装包签名不匹配");
        for (Signature signature : downloaded)
            if (!Arrays.asList(local).contains(signature))
                throw new IOException("安装包签名不匹配");
    }
}
