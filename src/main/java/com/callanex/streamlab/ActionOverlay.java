/*
 * Gates the activity behind a licence check. verify() either queues a server check on a
 * single-thread executor, or uses the stored licence state to show the activation dialog, or
 * closes an open dialog and runs onActivated. showDialog() builds that dialog; its buttons pass a
 * shared code input, recovery input, error view and in-flight flag to task objects. post() sends
 * JSON requests with the product and device id added, and describeStatus() turns the saved
 * expires, last_verified and status values into the status line. After cancel() sets the volatile
 * cancelled flag, verify and showDialog return at once and post throws.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionOverlay {
    /**
     * The activation dialog now shown, or null; its dismiss listener clears it only while it still
     * refers to that same instance, so an older dialog's dismissal never clears a newer one.
     */
    public AlertDialog dialog;
    /**
     * Set when a check is queued so verify() does not queue a second; within this class only
     * cancel() resets it.
     */
    public boolean verifying;
    /**
     * Volatile so a thread running post() sees the write made by cancel().
     */
    public volatile boolean cancelled;
    /**
     * Connection of the request in progress, kept so cancel() can disconnect it mid-transfer.
     */
    public volatile HttpURLConnection connection;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs queued tasks one at a time in submission order; cancel() calls shutdownNow, which
     * interrupts the running task and drops queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * elapsedRealtime of the last queued check; -1 until the first, which makes the first verify()
     * always queue a check.
     */
    public long lastCheckTime = -1L;
    public final Activity activity;
    public final Runnable onActivated;
    public final SharedPreferences prefs;
    /**
     * Sent with every post(); the same package name and Android id always give the same value.
     */
    public final String deviceId;

    /**
     * A failing digest is rethrown unchecked, so construction fails rather than leave the final
     * deviceId unassigned.
     */
    public ActionOverlay(Activity activity, Runnable onActivated) {
        this.activity = activity;
        this.onActivated = onActivated;
        prefs = activity.getSharedPreferences("streamlab-license", Activity.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Device id is the hex SHA-256 of the product, package name and Android id
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("streamlab:" + activity.getPackageName() + ":" + androidId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0–255 so %02x prints two hex digits; 32
            // digest bytes give a 64-character id.
            for (byte value : hash) builder.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
            deviceId = builder.toString();
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    /**
     * JSONObject.put declares a checked JSONException, so it is wrapped as unchecked;
     * target_device_id is added only when non-null.
     */
    public static JSONObject buildRequestBody(String code, String recovery, String targetDeviceId) {
        try {
            JSONObject body = new JSONObject().put("code", code).put("recovery", recovery);
            if (targetDeviceId != null) body.put("target_device_id", targetDeviceId);
            return body;
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    /**
     * A ValidationException carries the server's error code, which post() fills in, and known
     * codes get their own message; unknown codes follow a generic rejection prefix. Every other
     * exception, including timeouts, cancellation and product mismatch, gives the generic retry
     * message.
     */
    public static String describeError(Exception err) {
        if (err instanceof ValidationException) {
            String message = err.getMessage();
            if ("invalid_code".equals(message)) return "激活码无效，请使用 StreamLab SL 激活码";
            if ("device_limit".equals(message)) return "绑定设备已达上限，请先解绑旧设备";
            if ("invalid_recovery".equals(message)) return "换机恢复密钥不正确";
            if ("expired".equals(message)) return "授权已到期";
            if ("revoked".equals(message)) return "授权已撤销或设备已解绑";
            return "授权服务拒绝请求：" + message;
        }
        return "暂时无法连接授权服务，请稍后重试";
    }

    /**
     * One of three outcomes: queue a check when none is pending and one is forced or due;
     * otherwise show the gate if the stored licence is invalid; otherwise close an open gate.
     * Example: with time synced the interval is one hour, so a call 30 minutes after the last
     * check is not due; without sync the interval is one minute.
     */
    public final void verify(boolean showGate) {
        if (cancelled || activity.isFinishing() || activity.isDestroyed()) return;
        // Re-verify only when forced or once the throttle interval has passed
        if (!verifying && (showGate || lastCheckTime < 0L
                || SystemClock.elapsedRealtime() - lastCheckTime >= (PlaylistParser.isTimeSynced(activity, prefs) ? 60L * 60L * 1000L : 60L * 1000L))) {
            // Both are set before queuing, so a repeat call inside the interval falls through to
            // the stored-state branches.
            verifying = true;
            lastCheckTime = SystemClock.elapsedRealtime();
            executor.execute(new LicenseTask(this, 1));
        } else if (!AppSettingsUtils.isLicenseValid(activity)) {
            showDialog(true);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            onActivated.run();
        }
    }

    /**
     * Does nothing if a dialog is already up. force makes the gate mandatory: the negative button
     * reads as exit, and both it and a back-cancel lead to confirmExit, while a non-forced dialog
     * just closes.
     */
    public final void showDialog(boolean force) {
        if (cancelled || activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(12));
        TextView status = createText(describeStatus());
        content.addView(status);
        content.addView(createText("首次联网可试用24小时。仅支持映流 StreamLab SL 激活码，与 JellyLive CW 激活码分开。"));
        Button buy = createButton("购买会员", new LicenseTask(this, 0));
        buy.setTag("app_label");
        buy.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        buy.setTextColor(Color.WHITE);
        buy.setBackgroundTintList(null);
        buy.setBackground(PlaylistUtils.createSecondaryButtonBackground(activity));
        content.addView(buy);
        content.addView(createText("选择套餐及微信或支付宝后直接创建订单；付款后返回购买页查看激活码。已有激活码可直接激活。"));
        content.addView(createButton("安装永久赠品 · 直播伴侣", new LicenseTask(this, 2)));
        EditText codeInput = new EditText(activity);
        codeInput.setSingleLine(true);
        codeInput.setHint("输入 StreamLab SL 激活码");
        codeInput.setSaveEnabled(false);
        codeInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(128)});
        content.addView(codeInput);
        TextView error = createText("");
        error.setVisibility(View.GONE);
        error.setFocusable(false);
        // One flag shared by the activate, re-verify and device-query actions; re-verify clears it
        // before forcing a check.
        AtomicBoolean requestInFlight = new AtomicBoolean();
        content.addView(createButton("立即激活", new ViewActionTask(this, codeInput, requestInFlight, error, 4)));
        content.addView(createButton("重新验证", () -> {
            requestInFlight.set(false);
            verify(true);
        }));
        content.addView(createText("查询或解绑旧设备时，再填写换机恢复密钥。"));
        EditText recoveryInput = new EditText(activity);
        recoveryInput.setSingleLine(true);
        recoveryInput.setHint("换机恢复密钥");
        recoveryInput.setSaveEnabled(false);
        recoveryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(recoveryInput);
        content.addView(createButton("查询已绑定设备",
                new CheckTask(this, codeInput, recoveryInput, error, requestInFlight, 1)));
        content.addView(error);
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setStyledTitle("软件激活");
        // Long enough to pass a TV screen's height, so it scrolls.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog created = builder.setView(scroll)
                .setNegativeButton(force ? "退出应用" : "返回", (d, w) -> {
                    if (force) confirmExit();
                })
                .create();
        dialog = created;
        // Back still triggers the cancel listener, but outside touches are ignored so a stray tap
        // cannot drop a forced gate.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> {
            if (force) confirmExit();
        });
        dialog.setOnDismissListener(d -> {
            // cancel() or a later showDialog may already have replaced the field, so it is cleared
            // only if it still holds this dialog.
            if (dialog == created) dialog = null;
        });
        dialog.show();
        // Block screenshots of the activation page and resize for the keyboard
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Refreshes the status line on the next main-loop turn, skipped if the dialog was replaced
        // or the overlay cancelled; cancel() also removes this callback.
        handler.post(() -> {
            if (dialog != created || cancelled) return;
            status.setText(describeStatus());
        });
    }

    /**
     * Rules are checked in a fixed order and the first match wins: revoked, expired, unsynced
     * time, unverified, active but invalid, permanent, then a countdown. A missing status defaults
     * to empty and ends in the final waiting message.
     */
    public final String describeStatus() {
        long now = System.currentTimeMillis();
        long expiresAt = prefs.getLong("expires", 0L);
        long lastVerifiedAt = prefs.getLong("last_verified", 0L);
        String status = prefs.getString("status", "");
        if ("revoked".equals(status)) return "授权已撤销";
        // Only status active gives the licence-expired text; any other status, including expired,
        // gives the trial-expired text.
        if ("expired".equals(status) || expiresAt > 0L && now >= expiresAt) return "active".equals(status) ? "授权已到期" : "试用已到期";
        if (!PlaylistParser.isTimeSynced(activity, prefs)) return "安全升级后请联网重新验证授权";
        // A last check later than now, or no expiry yet, is treated as never verified.
        if (lastVerifiedAt <= 0L || now < lastVerifiedAt || expiresAt <= 0L) return "等待联网验证试用资格";
        if ("active".equals(status) && !AppSettingsUtils.isLicenseValid(activity)) return "等待联网复核授权";
        // An active licence whose expiry is at or past this fixed cutoff is shown as permanent
        // instead of counted down.
        if ("active".equals(status) && expiresAt >= 253402300739000L) return "已激活 · 永久授权";
        // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2 s.
        long remainSeconds = Math.max(0L, (expiresAt - now + 999L) / 1000L);
        // Example: 90,061 s splits into 1 day, 1 hour, 1 minute and 1 second.
        long days = remainSeconds / 86400L;
        long hours = remainSeconds % 86400L / 3600L;
        long minutes = remainSeconds % 3600L / 60L;
        long seconds = remainSeconds % 60L;
        // Trial shows total hours, so 90,061 s reads 25:01:01; at 3,600 s or less the near-expiry
        // prefix is added.
        if ("trial".equals(status)) return String.format(java.util.Locale.CHINA, "%s试用剩余 %02d:%02d:%02d", remainSeconds <= 3_600L ? "即将到期 · " : "", days * 24L + hours, minutes, seconds);
        if ("active".equals(status)) {
            // 604800000 ms is seven days; an active licence unverified that long gets the recheck
            // prefix, which wins over the near-expiry prefix.
            String refreshHint = now - lastVerifiedAt >= 604800000L
                    ? "等待联网复核 · "
                    : remainSeconds <= 3_600L ? "即将到期 · " : "";
            return String.format(java.util.Locale.CHINA, "%s授权剩余 %d 天 %02d:%02d:%02d", refreshHint, days, hours, minutes, seconds);
        }
        return "等待联网验证试用资格";
    }

    /**
     * Adds product and device_id to the caller's body, then POSTs it as UTF-8 JSON with short
     * timeouts and returns the parsed reply. A non-200 status throws ValidationException with the
     * server's error code, or server_error if the reply has none. It does blocking network I/O, so
     * it must not run on the main thread.
     */
    public final JSONObject post(String path, JSONObject body) throws Exception {
        if (cancelled) throw new CancellationException("授权页面已关闭");
        body.put("product", "streamlab").put("device_id", deviceId);
        // A path goes to the licence server (-Dstreamlab.license.url points runs elsewhere); a full
        // address (the shop's order query) is used as it is.
        HttpURLConnection current = (HttpURLConnection) new URL((path.startsWith("/") ? System.getProperty("streamlab.license.url", "https://license.example:16669") : "") + (
                path)).openConnection();
        // Published before any I/O so cancel() can disconnect a request that is still connecting
        // or reading.
        connection = current;
        JSONObject result;
        try {
            // Catches a cancel() that landed after the first check but before the connection was
            // published.
            if (cancelled) throw new CancellationException("授权页面已关闭");
            current.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx body is read here and then fails the JSON parse
            // or the non-200 check.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(3000);
            current.setReadTimeout(4000);
            current.setDoOutput(true);
            current.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream outputStream = current.getOutputStream()) {
                outputStream.write(bytes);
            }
            int responseCode = current.getResponseCode();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Statuses of 400 and up deliver the body on the error stream; a null stream leaves
            // the buffer empty, and the parse below then throws.
            try (InputStream inputStream = responseCode < 400 ? current.getInputStream() : current.getErrorStream()) {
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) >= 0) {
                        stream.write(buffer, 0, read);
                        // Refuse responses larger than 32 KiB
                        if (stream.size() > 32768) throw new Exception("响应过大");
                    }
                }
            }
            // The body must be JSON even for error statuses; otherwise JSONException is thrown
            // before the status is checked.
            result = new JSONObject(stream.toString("UTF-8"));
            if (responseCode != 200) throw new ValidationException(result.optString("error", "server_error"));
            if (!"streamlab".equals(result.optString("product"))) {
                throw new Exception("授权产品不匹配，请升级NAS统一授权服务");
            }
        } finally {
            // Clears the shared field only if no newer request replaced it; disconnect runs on
            // success, error and cancellation alike.
            if (connection == current) connection = null;
            current.disconnect();
        }
        return result;
    }

    /**
     * Shows the query reply's devices as name plus the first eight characters of the id, and
     * returns silently if there is no devices array. The title shows the count over max_devices,
     * which defaults to 5. Picking an entry goes to DeviceUnbindClickHandler with the same code
     * and recovery key.
     */
    public final void showDevices(String code, String recovery, JSONObject result) {
        JSONArray devices = result.optJSONArray("devices");
        if (devices == null) return;
        String[] labels = new String[devices.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject device = devices.optJSONObject(index);
            String id = device.optString("device_id");
            // min keeps substring in range, so an id shorter than eight characters is shown whole.
            labels[index] = device.optString("name") + " · " + id.substring(0, Math.min(8, id.length()));
        }
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setStyledTitle("已绑定设备（" + labels.length + "/" + result.optInt("max_devices", 5) + "）");
        builder.setItems(labels, new DeviceUnbindClickHandler(this, labels, devices, code, recovery))
                .setNegativeButton("关闭", null)
                .show();
    }

    public final TextView createText(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(AppSettingsUtils.getPalette(activity).textColor);
        view.setTextSize(DeviceHelper.isTvLayout(activity) ? 16 : 14);
        view.setPadding(0, dp(8), 0, dp(10));
        return view;
    }

    /**
     * All dialog buttons share this style; the click listener runs action on the main thread.
     */
    public final Button createButton(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setElevation(0.0F);
        button.setAllCaps(false);
        button.setTextColor(AppSettingsUtils.getPalette(activity).textColor);
        button.setTextSize(DeviceHelper.isTvLayout(activity) ? 17 : 16);
        button.setBackgroundTintList(null);
        button.setBackground(PlaylistUtils.createAccentButtonBackground(activity));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.disableButtonFocusHighlight(button);
        }
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setOnClickListener(v -> action.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.75 gives 55 px.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Idempotent teardown. It drops pending handler posts, stops the executor from taking new work
     * and disconnects any open request. After it, verify and showDialog return at once and post
     * throws CancellationException.
     */
    public final void cancel() {
        if (cancelled) return;
        cancelled = true;
        verifying = false;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        HttpURLConnection current = connection;
        if (current != null) {
            // Disconnect off the main thread
            Thread thread = new Thread(current::disconnect, "license-cancel");
            // A daemon thread, so a disconnect that blocks does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    /**
     * Confirming or cancelling this prompt ends every activity in the task through finishAffinity,
     * while Return reopens the forced gate.
     */
    public final void confirmExit() {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setStyledTitle("退出 StreamLab？");
        builder.setMessage("可以稍后重新验证或输入激活码。")
                .setPositiveButton("退出应用", (d, w) -> activity.finishAffinity())
                .setNegativeButton("返回", (d, w) -> showDialog(true))
                .setOnCancelListener(d -> activity.finishAffinity())
                .show();
    }
}
