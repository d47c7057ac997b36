/*
 * Static helpers used by several screens. They cover PIN validation and salted PBKDF2 hashing, hex
 * conversion, HTTP endpoint checks and DLNA control URL resolution, and programme time labels.
 * They also build info rows for the purchase screen, tear down a cast session, and decrypt stored
 * order strings. The formats are linked: hashPin produces exactly what isValidPinHash accepts.
 * decryptString expects an "iv.ciphertext" string that can be opened with the AES-GCM keystore key
 * returned by getOrCreateKey.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callanex.streamlab.next.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

public abstract class StreamHelpers {
    public static boolean isValidPin(String pin) {
        // matches() tests the whole string, so only 4 to 8 ASCII digits pass. For example, "123"
        // and "12345a" both fail.
        return pin != null && pin.matches("[0-9]{4,8}");
    }

    public static boolean isValidPinHash(String hash) {
        // The lengths are fixed. 32 hex digits is the 16-byte salt and 64 hex digits is the
        // 32-byte derived key, which is what hashPin produces. Uppercase hex is rejected.
        return hash != null && hash.matches("v1:[0-9a-f]{32}:[0-9a-f]{64}");
    }

    public static String hashPin(String pin) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        if (!isValidPin(pin)) throw new IllegalArgumentException("PIN");
        byte[] salt = new byte[16];
        // A new random salt is drawn on every call, so hashing the same PIN twice gives different
        // strings. Checking a PIN means deriving again with the stored salt.
        new SecureRandom().nextBytes(salt);
        char[] chars = pin.toCharArray();
        try {
            // With a 16-byte salt and a 32-byte key, the result is always 3 + 32 + 1 + 64 = 100
            // characters.
            return "v1:" + toHex(salt) + ':' + toHex(pbkdf2(salt, chars));
        } finally {
            // The char copy of the PIN is zeroed even when derivation throws.
            Arrays.fill(chars, '\0');
        }
    }

    public static byte[] pbkdf2(byte[] salt, char[] pin) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        // The spec uses 120,000 iterations and a 256-bit output, so getEncoded returns 32 bytes.
        javax.crypto.spec.PBEKeySpec keySpec = new javax.crypto.spec.PBEKeySpec(pin, salt, 120_000, 256);
        try {
            return javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(keySpec)
                    .getEncoded();
        } finally {
            // clearPassword wipes the spec's own copy of the PIN, whether derivation succeeds or
            // fails.
            keySpec.clearPassword();
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xff maps negative bytes to 0..255, so each byte gives exactly two
        // lowercase digits. For example, byte -1 becomes "ff".
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    public static byte[] fromHex(String hex) {
        // An odd-length string loses its last character, and a non-hex pair throws
        // NumberFormatException. For example, "0aff" becomes {10, -1}.
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            int offset = index * 2;
            bytes[index] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    public static URL parseHttpUrl(String raw) throws MalformedURLException {
        URL url = new URL(raw.trim());
        String scheme = url.getProtocol();
        // A URL is rejected if its scheme is not http or https, its host is empty, or it carries
        // user info, a fragment, or a port outside range. getPort returns -1 when no port is
        // written, which is why -1 is allowed.
        if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                || url.getHost().isEmpty() || url.getUserInfo() != null || url.getRef() != null
                || url.getPort() > 65535 || url.getPort() < -1) {
            throw new MalformedURLException("Invalid DLNA HTTP endpoint");
        }
        return url;
    }

    public static SecretKey getOrCreateKey() throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is looked up by alias first. Only the first call creates it, and later calls
        // return the same key, so data encrypted earlier can still be decrypted.
        SecretKey existing = (SecretKey) keyStore.getKey("streamlab.purchase.orders.v1", null);
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM with no padding at 256 bits. Any Cipher that uses it must
        // request AES/GCM/NoPadding, as decryptString does.
        generator.init(new KeyGenParameterSpec.Builder("streamlab.purchase.orders.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static String formatProgrammeTime(MainActivity activity, EpgProgram programme, long now) {
        SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // -1: on air now, 1: starts today, 2: starts tomorrow, 0: other day
        int day;
        // A programme on air now is labelled "now" before any date comparison is made.
        if (programme.isAiring(now)) {
            day = -1;
        } else {
            TimeZone zone = TimeZone.getDefault();
            day = 0;
            // A start of zero or less counts as unknown and keeps day 0.
            if (programme.start > 0) {
                Calendar nowCalendar = Calendar.getInstance(zone);
                Calendar startCalendar = Calendar.getInstance(zone);
                nowCalendar.setTimeInMillis(now);
                startCalendar.setTimeInMillis(programme.start);
                if (AppSettingsUtils.isSameDay(nowCalendar, startCalendar)) {
                    day = 1;
                } else {
                    // now is moved forward one calendar day before the second comparison. For
                    // example, at 22:00 a programme starting at 08:00 the next morning gets day 2.
                    nowCalendar.add(Calendar.DATE, 1);
                    if (AppSettingsUtils.isSameDay(nowCalendar, startCalendar)) day = 2;
                }
            }
        }
        String dayText;
        if (day == -1) dayText = StringResources.localize(activity, "现在");
        else if (day == 1) dayText = StringResources.localize(activity, "今天");
        else if (day == 2) dayText = activity.getString(R.string.programme_tomorrow);
        else if (programme.start > 0) {
            // A programme on any other day shows its month and day in the default locale.
            dayText = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(programme.start));
        } else dayText = "--";
        // Start and end are formatted independently in the default time zone. A negative value
        // shows "--:--".
        String startText = programme.start >= 0 ? hourMinute.format(new Date(programme.start)) : "--:--";
        String endText = programme.end >= 0 ? hourMinute.format(new Date(programme.end)) : "--:--";
        return activity.getString(R.string.programme_time_range, dayText, startText, endText);
    }

    public static String resolveDlnaControlUrl(String baseUrl, String locationUrl, String controlPath)
            throws MalformedURLException {
        // The base URL must pass parseHttpUrl, or the whole call throws.
        URL base = parseHttpUrl(baseUrl);
        if (locationUrl != null && !locationUrl.trim().isEmpty()) {
            // A valid location URL replaces the base. An invalid one is ignored and the base is
            // kept.
            try { base = parseHttpUrl(locationUrl); } catch (MalformedURLException ignored) { }
        }
        if (controlPath == null || controlPath.trim().isEmpty()) throw new MalformedURLException("Missing DLNA control endpoint");
        URL resolved = new URL(base, controlPath.trim());
        // The resolved URL is validated again, so a control path that changes the scheme or adds
        // user info or a fragment is rejected.
        return parseHttpUrl(resolved.toExternalForm()).toExternalForm();
    }

    public static void addInfoRow(PurchaseActivity activity, LinearLayout parent, String label, String value, boolean compact) {
        TextView tag = new TextView(activity);
        tag.setTag("app_label");
        tag.setText(label);
        tag.setTextSize(12f);
        tag.setTextColor(AppSettingsUtils.getPalette(activity).labelColor);
        tag.setIncludeFontPadding(false);
        tag.setPadding(0, DialogBuilder.dp(activity, 6), 0, DialogBuilder.dp(activity, 3));
        parent.addView(tag, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(activity);
        text.setTag("app_label");
        text.setText(value);
        // Compact rows use 12sp value text; other rows use 14sp.
        text.setTextSize(compact ? 12f : 14f);
        text.setTextColor(AppSettingsUtils.getPalette(activity).valueColor);
        text.setTypeface(Typeface.MONOSPACE);
        text.setIncludeFontPadding(false);
        text.setLineSpacing(0, 1.0f);
        text.setTextIsSelectable(true);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(true);
        text.setPadding(0, 0, 0, DialogBuilder.dp(activity, 3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, uniform auto-size fits the single line into the fixed 26dp
            // height, and horizontal scrolling is turned back off. Older versions scroll
            // horizontally instead.
            ApiCompat.setAutoSizeUniform(text, compact ? 13 : 14);
            text.setHorizontallyScrolling(false);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DialogBuilder.dp(activity, 26));
        parent.addView(text, textParams);
    }

    public static boolean stopSession(CastSession route, SessionManager sessions, Context context) {
        boolean stopped = false;
        // If a specific session is given and it is no longer the current one, nothing is torn down
        // and false is returned. A null route ends whatever session is current.
        if (route != null && sessions.getCurrentCastSession() != route) return false;
        boolean result = true;
        try {
            // The shared session fields are cleared before endCurrentSession is called, so they
            // show no active session even if ending throws.
            CastSessionManager.sessionActive = false;
            CastSessionManager.sessionDevice = "";
            CastSessionManager.sessionDetail = "";
            sessions.endCurrentSession(true);
            stopped = true;
        } catch (RuntimeException | LinkageError ignored) { }
        // The result is true unless unselecting the route fails. In that case the result reports
        // whether ending the session succeeded.
        try { MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_STOPPED); } catch (RuntimeException | LinkageError ignored) { result = stopped; }
        // Failures while hiding route dialogs are ignored and do not change the result.
        try { MediaRouterGuard.hideMediaRouteDialogs(context); } catch (RuntimeException | LinkageError ignored) { }
        return result;
    }

    /**
     * synchronized means only one thread at a time can run the keystore lookup and decryption.
     */
    public static synchronized String decryptString(String stored) throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
            java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        // The stored form is a Base64 IV, a '.', then Base64 ciphertext with the GCM tag. A
        // missing separator, or one at index 0, throws IllegalStateException.
        int separator = stored.indexOf('.'); if (separator < 1) throw new IllegalStateException("密钥格式错误，请重新连接服务器");
        byte[] iv = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP); byte[] ciphertext = Base64.decode(stored.substring(separator + 1), Base64.NO_WRAP); Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits. Altered ciphertext, or a key different from the one used to
        // encrypt, makes doFinal throw AEADBadTagException, which is a BadPaddingException. If the
        // alias is missing, getOrCreateKey creates a new key, and older data no longer decrypts.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }
}
