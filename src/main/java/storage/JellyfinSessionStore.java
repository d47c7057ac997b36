/*
 * Rebuilds a JellyfinClient from the sealed session file. The file's text is trimmed, decrypted
 * and parsed as JSON. The client is built from the parsed fields and the stored device id.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import app.media.JellyfinClient;

import com.callanex.streamlab.StreamHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Jellyfin sign-in saved by earlier versions: noBackupFilesDir/jellyfin.session.enc, sealed with
 * the app's keystore key ("base64(iv).base64(ciphertext)"), holding {serverBase, token, userId};
 * the device id is in the "jellyfin" preferences. It is only read, once, to recover the server
 * address when none is saved.
 */
public final class JellyfinSessionStore {
    public Context appContext;
    public SharedPreferences preferences;

    /**
     * appContext and preferences must be set before the call, because nothing here assigns them.
     * Any read, decrypt or parse failure propagates to the caller.
     */
    public JellyfinClient loadSession() throws Exception {
        AtomicFile file = new AtomicFile(new File(appContext.getNoBackupFilesDir(), "jellyfin.session.enc"));
        JSONObject session = new JSONObject(StreamHelpers.decryptString(
                new String(file.readFully(), StandardCharsets.UTF_8).trim()));
        // serverBase is required, and getString throws when it is absent. token and userId become
        // "" when missing, and device_id defaults to "".
        return new JellyfinClient(JellyfinClient.normalizeServerBase(session.getString("serverBase")),
                preferences.getString("device_id", ""), session.optString("token"), session.optString("userId"));
    }
}
