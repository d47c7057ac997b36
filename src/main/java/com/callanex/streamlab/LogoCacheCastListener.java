/*
 * Keeps an untyped value plus an int tag, and each method casts the value to the one type it uses,
 * so on any instance only the methods matching the stored value work. With a directory File,
 * writeCachedBytes stores bytes under getCacheFile's SHA-256 name and then calls trimCache, and
 * readCachedBytes returns only entries whose size and age are in range; both lock the instance.
 * With Resources, getTrackName picks a track type and joins localized parts via
 * getTrackLanguageLabel, getRoleFlagsLabel and joinNonEmpty. Other values back Cast session
 * callbacks, MediaCodec queueing, a one-segment DASH index and queue-item validation.
 */
package com.callanex.streamlab;

import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.CryptoInfo;
import androidx.media3.exoplayer.dash.DashSegmentIndex;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.profileinstaller.ProfileInstallReceiver;

/* disabled library slice (README: Disabled library slices)
import backup.BackupBundle;

import binder.BinderProxyBase;

import callbacks.StatusCallback;

import cast.CastLog;
import cast.QueueItem;
import cast.RemotePayload;

import castinternal.CastServiceProxy;
import castinternal.RemoteClient;

import collection.KeyMap;

*/
import com.callanex.streamlab.next.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/* disabled library slice (README: Disabled library slices)
import menu.CascadingPopup;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.PopupMenuInfo;
import menu.SubmenuOpener;

*/
import org.json.JSONException;
import org.json.JSONObject;

/* disabled library slice (README: Disabled library slices)
import popup.CastController;

import profiling.ResultCallback;

import remote.RemoteTask;

*/
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/* disabled library slice (README: Disabled library slices)
import tasks.TaskResultSource;

*/
/** Holder whose {@link #value} is interpreted according to {@link #tag}. */
public final class LogoCacheCastListener implements SessionManagerListener<CastSession>, DashSegmentIndex {
    /**
     * Fixed by the constructor, and the int constructor stores any number it is given; only
     * toString reads it.
     */
    public final int tag;
    /**
     * Public and reassignable. A method called while value holds a different type fails with
     * ClassCastException, and a null value makes the casting methods throw NullPointerException
     * once they use it.
     */
    public Object value;

    /**
     * Stores both arguments unchecked, so the caller must pair the tag with a value of the type
     * that the intended methods cast to.
     */
    public LogoCacheCastListener(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * Checks the held item and returns that same instance unchanged. Each failing rule throws
     * IllegalArgumentException before any later rule is tested.
     */
    public MediaQueueItem build() {
        // value must hold a QueueItem, as the tag 23 constructors set.
        MediaQueueItem item = (MediaQueueItem) this.value;
        if (item.getMedia() == null) {
            throw new IllegalArgumentException("media cannot be null.");
        }
        // A NaN startTime passes here; only a negative one is rejected. playbackDuration may be
        // infinite but not NaN, and preloadTime must be a non-negative number.
        if (!Double.isNaN(item.getStartTime()) && item.getStartTime() < 0.0d) {
            throw new IllegalArgumentException("startTime cannot be negative or NaN.");
        }
        if (Double.isNaN(item.getPlaybackDuration())) {
            throw new IllegalArgumentException("playbackDuration cannot be NaN.");
        }
        // A preloadTime of -0.0 passes, since -0.0 < 0.0 is false in Java.
        if (Double.isNaN(item.getPreloadTime()) || item.getPreloadTime() < 0.0d) {
            throw new IllegalArgumentException("preloadTime cannot be negative or Nan.");
        }
        return item;
    }

    /**
     * Gives the language part of a track name: the language's display name in the default display
     * locale, capitalised, joined with any role labels. value must be Resources because
     * getRoleFlagsLabel and joinNonEmpty read it.
     */
    public final String getTrackLanguageLabel(Format format) {
        String language = format.language;
        String label = format.label;
        String str;
        // "und" is the BCP 47 tag for an undetermined language; it and an empty tag yield no
        // language text.
        if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
            // The tag is parsed as BCP 47, so a tag with a region, such as "pt-BR", gives a
            // display name that also names the region.
            Locale locale = Locale.forLanguageTag(language);
            Locale locale2 = Locale.getDefault(Locale.Category.DISPLAY);
            // getDisplayName renders the language in the display locale rather than in the
            // language itself, so "de" under an English display locale gives "German".
            str = locale.getDisplayName(locale2);
            if (!TextUtils.isEmpty(str)) {
                try {
                    // offsetByCodePoints keeps a surrogate pair whole, so only the first code
                    // point is upper-cased in the display locale: "français" becomes "Français".
                    int offsetByCodePoints = str.offsetByCodePoints(0, 1);
                    str = str.substring(0, offsetByCodePoints).toUpperCase(locale2) + str.substring(offsetByCodePoints);
                } catch (IndexOutOfBoundsException unused) {
                }
            } else {
                str = "";
            }
        } else {
            str = "";
        }
        // Example: language "fr" with roleFlags 8 gives exo_item_list applied to the capitalised
        // display name and the commentary label. With neither a language nor roles, trackName is
        // empty.
        String trackName = joinNonEmpty(str, getRoleFlagsLabel(format));
        if (TextUtils.isEmpty(trackName)) {
            // format.label is used only when neither language nor role text exists.
            return TextUtils.isEmpty(label) ? "" : label;
        }
        return trackName;
    }

    @Override
    public final void onSessionResumed(CastSession session, boolean wasSuspended) {
        // A start and a resume both begin casting, while both kinds of failure show the error.
        CastPickerActivity castPickerActivity = (CastPickerActivity) this.value;
        // wasSuspended is not consulted, so every resume starts casting whatever its cause.
        castPickerActivity.startCasting();
    }

    /**
     * Returns localized role words for the Format's roleFlags in the order alternate,
     * supplementary, commentary, closed captions, and value must be Resources. Example: roleFlags
     * 10 (2 | 8) gives exo_item_list of the alternate and commentary labels, and 0 gives an empty
     * string.
     */
    public final String getRoleFlagsLabel(Format format) {
        Resources resources = (Resources) this.value;
        int roleFlags = format.roleFlags;
        String str;
        // Each bit is tested on its own, so one track can carry several roles at once.
        if ((roleFlags & 2) != 0) {
            str = resources.getString(R.string.exo_track_role_alternate);
        } else {
            str = "";
        }
        if ((roleFlags & 4) != 0) {
            str = joinNonEmpty(str, resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((roleFlags & 8) != 0) {
            str = joinNonEmpty(str, resources.getString(R.string.exo_track_role_commentary));
        }
        // 1088 is 64 | 1024, so either bit adds the closed-captions label. Flags are checked in a
        // fixed order, which keeps the joined text in that order.
        if ((roleFlags & 1088) != 0) {
            return joinNonEmpty(str, resources.getString(R.string.exo_track_role_closed_captions));
        }
        return str;
    }

    /**
     * Turns any key into a fixed-length name inside the directory held in value. Keys with
     * characters not allowed in file names still work, and the same key always maps to the same
     * file.
     */
    public final File getCacheFile(String str) throws IOException {
        try {
            // A 32-byte SHA-256 digest becomes 64 lowercase hex characters. Masking makes byte -1
            // print as "ff" rather than a sign-extended value, so every name is 64 characters plus
            // ".img".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return new File((File) this.value, sb.toString() + ".img");
        } catch (Exception e) {
            // Every failure leaves as IOException, including a null key, a missing SHA-256
            // algorithm or a value that is not a File, and both cache methods catch it.
            throw new IOException(e);
        }
    }

    /**
     * Both getClass calls only dereference localConfiguration, throwing NullPointerException when
     * the item has none. Every other item gets DRM_UNSUPPORTED, and value is not read.
     */
    public DrmSessionManager getDrmSessionState(MediaItem media) {
        media.localConfiguration.getClass();
        media.localConfiguration.getClass();
        return DrmSessionManager.DRM_UNSUPPORTED;
    }

    /** Returns the cached bytes, or null if missing, empty, over 1 MiB or not between 0 and 7 days old. */
    public final synchronized byte[] readCachedBytes(String str, long now) {
        // The method holds the instance lock, the same one writeCachedBytes holds while writing,
        // renaming and trimming, so on one instance a read never runs between those steps.
        try {
            File file = getCacheFile(str);
            long length = file.length();
            // Example: now 1,000,000,000 and lastModified 500,000,000 give an age of 500,000,000
            // ms, under the 604,800,000 limit, so the entry is read.
            long age = now - file.lastModified();
            // This is checked before any delete, so a missing entry (length and lastModified both
            // read as 0) returns null without touching the disk.
            if (!file.isFile()) {
                return null;
            }
            // Limits match the writer: 1048576 bytes is 1 MiB and 604800000 ms is 7 days (7 ×
            // 86400000). A negative age means the file's time is later than now. An entry outside
            // either range is deleted as well as skipped.
            if (length <= 0L || length > 1048576L || age < 0L || age > 604800000L) {
                // The delete result is not checked, so a file that cannot be deleted is reported
                // as a miss again on the next read.
                file.delete();
                return null;
            }
            try (InputStream inputStream = new FileInputStream(file);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) length)) {
                // Reading in 8192-byte chunks lets the cap be tested before each append rather
                // than after the whole file is loaded.
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        // At end of stream the bytes read so far are returned, which may be fewer
                        // than length if the file shrank after it was measured.
                        return outputStream.toByteArray();
                    }
                    // The cap is checked again while reading because the file may have grown after
                    // its length was read. An oversize read returns null but leaves the file in
                    // place.
                    if (outputStream.size() + read > 1048576) {
                        return null;
                    }
                    outputStream.write(buffer, 0, read);
                }
            }
        } catch (IOException unused) {
            // Any I/O error, from hashing, opening or reading, gives null and leaves the file on
            // disk.
            return null;
        }
    }

    public CryptoConfig getCryptoInfo() {
        return null;
    }

    /**
     * Returns value cast as a DrmSessionException; a null value gives null.
     */
    public DrmSession.DrmSessionException getDelegate() {
        return (DrmSession.DrmSessionException) this.value;
    }

    public UUID getSchemeUuid() {
        return C.UUID_NIL;
    }

    @Override
    public final void onSessionEnded(CastSession session, int error) {
    }

    public int getCapabilities() {
        return 1;
    }

    @Override
    public final void onSessionStartFailed(CastSession session, int error) {
        // The error code is passed unchanged to CastPickerActivity.onCastFailed, together with the
        // activity held in value.
        CastPickerActivity.onCastFailed((CastPickerActivity) this.value, error);
    }

    @Override
    public final void onSessionResumeFailed(CastSession session, int error) {
        CastPickerActivity.onCastFailed((CastPickerActivity) this.value, error);
    }

    /**
     * Names a track in three stages: decide whether it is video, audio or neither, join the parts
     * for that type, then fall back to an unknown label when nothing was produced. value must be
     * Resources.
     */
    public String getTrackName(Format format) {
        Resources resources = (Resources) this.value;
        String sampleMimeType = format.sampleMimeType;
        // Every numeric field here treats -1 as not set, which is why each is compared with -1
        // before use.
        int bitrate = format.bitrate;
        int channelCount = format.channelCount;
        int height = format.height;
        int width = format.width;
        String codecs = format.codecs;
        // 1 = audio, 2 = video, -1 = neither
        int trackType = MimeTypes.getTrackType(sampleMimeType);
        // When the MIME type gives no type, codecs decide first. After that, dimensions mean
        // video, and a channel count or sample rate means audio.
        if (trackType == -1) {
            // Example: with no MIME type, codecs that name no video or audio type, width 1920 and
            // height -1, the track still counts as video, since one known dimension is enough.
            if (MimeTypes.getVideoMediaMimeType(codecs) == null) {
                if (MimeTypes.getAudioMediaMimeType(codecs) == null) {
                    if (width != -1 || height != -1) {
                        trackType = 2;
                    } else if (channelCount == -1 && format.sampleRate == -1) {
                        trackType = -1;
                    } else {
                        trackType = 1;
                    }
                } else {
                    trackType = 1;
                }
            } else {
                trackType = 2;
            }
        }
        String trackName;
        // Video names carry roles, resolution and bitrate but no language; audio names start with
        // language and roles.
        if (trackType == 2) {
            // Example: 1280×720 at bitrate 2,500,000 with no roles gives exo_item_list of the
            // resolution label and the bitrate label for 2.5, since bitrate is divided by 1E06F. A
            // missing width or height drops the whole resolution part.
            trackName = joinNonEmpty(getRoleFlagsLabel(format),
                    width != -1 && height != -1
                            ? resources.getString(R.string.exo_track_resolution, Integer.valueOf(width), Integer.valueOf(height)) : "",
                    bitrate != -1 ? resources.getString(R.string.exo_track_bitrate, Float.valueOf(bitrate / 1E06F)) : "");
        } else if (trackType == 1) {
            String channelLabel;
            // Counts below 1 give no channel text. 6 and 7 both map to 5.1, 8 to 7.1, and 3–5 or
            // above 8 to the generic surround label.
            if (channelCount == -1 || channelCount < 1) {
                channelLabel = "";
            } else if (channelCount == 1) {
                channelLabel = resources.getString(R.string.exo_track_mono);
            } else if (channelCount == 2) {
                channelLabel = resources.getString(R.string.exo_track_stereo);
            } else if (channelCount == 6 || channelCount == 7) {
                channelLabel = resources.getString(R.string.exo_track_surround_5_point_1);
            } else if (channelCount == 8) {
                channelLabel = resources.getString(R.string.exo_track_surround_7_point_1);
            } else {
                channelLabel = resources.getString(R.string.exo_track_surround);
            }
            // Example: language "en", 2 channels and bitrate -1 give the language's display name
            // joined with the stereo label, and the empty bitrate part is skipped.
            trackName = joinNonEmpty(getTrackLanguageLabel(format), channelLabel,
                    bitrate != -1 ? resources.getString(R.string.exo_track_bitrate, Float.valueOf(bitrate / 1E06F)) : "");
        } else {
            // Any other track type, including an unresolved -1, gets only the language and role
            // text.
            trackName = getTrackLanguageLabel(format);
        }
        if (!trackName.isEmpty()) {
            return trackName;
        }
        // Example: language "und" with no roles and no other data gives an empty name above, so
        // this returns exo_track_unknown_name formatted with "und".
        String language = format.language;
        // A blank language falls through to the generic unknown label.
        if (language != null && !language.trim().isEmpty()) {
            return resources.getString(R.string.exo_track_unknown_name, language);
        }
        return resources.getString(R.string.exo_track_unknown);
    }

    /**
     * value is read only when a second non-empty piece arrives, so zero or one non-empty piece
     * returns without needing Resources.
     */
    public final String joinNonEmpty(String... strArr) {
        String str = "";
        for (String str2 : strArr) {
            // A null argument throws NullPointerException here. Empty pieces are skipped and the
            // rest fold left through exo_item_list, so ("A", "", "B", "C") gives list(list(A, B),
            // C).
            if (!str2.isEmpty()) {
                if (TextUtils.isEmpty(str)) {
                    str = str2;
                } else {
                    str = ((Resources) this.value).getString(R.string.exo_item_list, str, str2);
                }
            }
        }
        return str;
    }

/* disabled library slice (README: Disabled library slices)
    public final void refreshFragments() {
        ((p_2) this.value).n.K();
    }

*/
    /** Writes through a temporary file; files over 1 MiB are not cached. */
    public final synchronized void writeCachedBytes(String str, byte[] bArr, long j) {
        // Empty arrays and arrays over 1 MiB are skipped silently; readCachedBytes would delete
        // such entries anyway.
        if (bArr.length != 0) {
            if (bArr.length <= 1048576 && bArr.length <= 33554432L) {
                // file stays null until the temp file exists, so the catch blocks delete only a
                // file this call created.
                File file = null;
                try {
                    // The directory is made on the first write. If it neither exists nor can be
                    // created, nothing is written and no error is raised.
                    if (((File) this.value).isDirectory() || ((File) this.value).mkdirs()) {
                        // The temp file is created in the cache directory itself, and the rename
                        // below exposes the cache name only after every byte is written.
                        file = File.createTempFile("logo-", ".tmp", (File) this.value);
                        // The stream is closed before the rename, so all bytes are written and the
                        // file is closed by the time it gets the cache name.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            fileOutputStream.write(bArr);
                        }
                        // Hashing comes after the temp write, so an IOException from getCacheFile
                        // is caught below and the temp file removed.
                        File cacheFile = getCacheFile(str);
                        // renameTo reports failure by returning false rather than throwing, which
                        // is why its result chooses between trimming and deleting the temp file.
                        if (file.renameTo(cacheFile)) {
                            // The timestamp comes from the caller, not the clock. readCachedBytes
                            // measures the 7-day age against it.
                            cacheFile.setLastModified(j);
                            // Trimming runs under this method's lock, since trimCache itself is
                            // not synchronized.
                            trimCache();
                            return;
                        }
                        // If the rename fails, the temp file is dropped and nothing is cached.
                        file.delete();
                    }
                } catch (IOException unused) {
                    // I/O failures are swallowed and only the temp file is removed. Any other
                    // throwable is rethrown after the same cleanup.
                    if (file != null) {
                        file.delete();
                    }
                } catch (Throwable e) {
                    if (file != null) {
                        file.delete();
                    }
                    throw e;
                }
            }
        }
    }

/* disabled library slice (README: Disabled library slices)
    public final void putTextMetadata(String str, String str2) {
        KeyMap metadataKeys = MediaMetadataCompat.i;
        // Keys absent from the map are accepted. A known key is rejected unless its type is 1.
        if (metadataKeys.containsKey(str) && ((Integer) metadataKeys.getOrDefault(str, null)).intValue() != 1) {
            throw new IllegalArgumentException(c.e("The ", str, " key cannot be used to put a String"));
        }
        ((Bundle) this.value).putCharSequence(str, str2);
    }

*/
    public void release(DrmSessionEventListener.EventDispatcher eventDispatcher) {
    }

    public boolean requiresSecureDecoder(String mimeType) {
        return false;
    }

    /** Deletes the oldest cached files until the total is at most 32 MiB. */
    public final void trimCache() {
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is trimmed.
        File[] listFiles = ((File) this.value).listFiles(new ImageFileFilter(1));
        if (listFiles != null) {
            // j is the total size in bytes of the accepted files, summed before sorting.
            long j = 0;
            for (File file : listFiles) {
                j += file.length();
            }
            if (j > 33554432L) {
                // Files are sorted ascending by the long that FileModifiedFunction extracts, and
                // deletion walks from the front of that order.
                Arrays.sort(listFiles, Comparator.comparingLong(new FileModifiedFunction()));
                int length = listFiles.length;
                // Example: 40 MiB in total whose first files hold 5, 5 and 10 MiB: deleting two
                // leaves 30 MiB, and the check before the third stops the loop.
                for (int i = 0; i < length; i++) {
                    File file2 = listFiles[i];
                    // The total is checked before each delete, so trimming stops as soon as it is
                    // within 33554432 bytes (32 MiB).
                    if (j <= 33554432L) {
                        return;
                    }
                    long length2 = file2.length();
                    // Only a successful delete lowers the total. A file that cannot be deleted is
                    // skipped and the next one tried.
                    if (file2.delete()) {
                        j -= length2;
                    }
                }
            }
        }
    }

    @Override
    public final long getTimeUs(long segmentNum) {
        return 0L;
    }

/* disabled library slice (README: Disabled library slices)
    @Override
    public final void accept(Object client, Object result) {
        TaskResultSource resultSource = (TaskResultSource) result;
        com.google.android.gms.common.internal.a_2 remoteClient = (RemoteClient) client;
        BinderProxyBase service = (CastServiceProxy) remoteClient.j();
        StatusCallback callback = w0_2.i();
        RemotePayload payload = ((CastLog) this.value).payload;
        Parcel parcel = service.obtainData();
        com.google.android.gms.internal.cast.g0_2.c(parcel, payload);
        com.google.android.gms.internal.cast.g0_2.b(parcel, callback);
        service.transactOneway(parcel, 18);
        BinderProxyBase service2 = (CastServiceProxy) remoteClient.j();
        StatusCallback callback2 = w0_2.i();
        Parcel parcel2 = service2.obtainData();
        com.google.android.gms.internal.cast.g0_2.b(parcel2, callback2);
        service2.transactOneway(parcel2, 17);
        resultSource.setResult(null);
    }

*/
    @Override
    public final long getSegmentNum(long timeUs, long periodDurationUs) {
        // Any time maps to segment 0, the one segment this index has.
        return 0L;
    }

    /**
     * The buffer offset is fixed at 0, and CryptoInfo is converted to the platform
     * MediaCodec.CryptoInfo before the call.
     */
    public final void queueSecureInputBuffer(int index, CryptoInfo cryptoInfo, long presentationTimeUs, int flags) {
        ((MediaCodec) this.value).queueSecureInputBuffer(index, 0, cryptoInfo.getFrameworkCryptoInfo(), presentationTimeUs, flags);
    }

    public final void setParameters(Bundle bundle) {
        ((MediaCodec) this.value).setParameters(bundle);
    }

    /**
     * Like the secure variant, this queues from offset 0 with the given size, time and flags on
     * the MediaCodec held in value.
     */
    public final void queueInputBuffer(int i, int size, long j, int flags) {
        ((MediaCodec) this.value).queueInputBuffer(i, 0, size, j, flags);
    }

    /**
     * Nothing is held between calls, since the queue methods hand each buffer straight to the
     * codec, so there is nothing to flush.
     */
    public final void flush() {
    }

    @Override
    public final void onSessionStarting(CastSession session) {
    }

    @Override
    public final long getDurationUs(long segmentNum, long periodDurationUs) {
        return periodDurationUs;
    }

    @Override
    public final long getFirstAvailableSegmentNum(long periodDurationUs, long nowUs) {
        // The first available segment is 0 whatever the time, as the only segment is always
        // available.
        return 0L;
    }

    /**
     * Returns at once, as this object defers no queueing.
     */
    public final void waitUntilQueueingComplete() {
    }

/* disabled library slice (README: Disabled library slices)
    @Override
*/
    public final void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public final long getNextSegmentAvailableTimeUs(long periodDurationUs, long nowUs) {
        // unset time
        return -9223372036854775807L;
    }

    /**
     * The index describes a single segment: the count is 1, its duration is the whole period, and
     * every segment number maps to this one location.
     */
    @Override
    public final RangedUri getSegmentUrl(long segmentNum) {
        return (RangedUri) this.value;
    }

/* disabled library slice (README: Disabled library slices)
    @Override
    public final void onItemHoverExit(MenuModel menu, MenuItem item) {
        ((CascadingPopup) this.value).handler.removeCallbacksAndMessages(menu);
    }

*/
    @Override
    public final void onSessionEnding(CastSession session) {
    }

    @Override
    public final boolean isExplicit() {
        return true;
    }

/* disabled library slice (README: Disabled library slices)
    @Override
    public final void onItemHoverEnter(MenuModel menu, MenuItemModel item) {
        CascadingPopup popup = (CascadingPopup) this.value;
        Handler handler = popup.handler;
        // Every pending open is cancelled first, so only the most recently hovered item can open a
        // submenu.
        handler.removeCallbacksAndMessages(null);
        ArrayList showingMenus = popup.showingMenus;
        int size = showingMenus.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((PopupMenuInfo) showingMenus.get(index)).menu) {
                break;
            }
            index++;
        }
        // A hovered menu that is not in showingMenus opens nothing.
        if (index == -1) {
            return;
        }
        index++;
        // This is the menu shown after the hovered one, or null when the hovered menu is the last.
        PopupMenuInfo nextInfo = index < showingMenus.size() ? (PopupMenuInfo) showingMenus.get(index) : null;
        // Posting with the menu as token lets onItemHoverExit cancel just this open if the pointer
        // leaves within the 200 ms delay.
        handler.postAtTime(new SubmenuOpener(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200L);
    }

*/
    public final void shutdown() {
    }

    public final void start() {
    }

    @Override
    public final void onSessionStarted(CastSession session, String sessionId) {
        // sessionId is not used; the activity in value starts casting.
        CastPickerActivity castPickerActivity = (CastPickerActivity) this.value;
        castPickerActivity.startCasting();
    }

    @Override
    public String toString() {
        switch (this.tag) {
            case 20:
                // Only tag 20 has custom text, and value must then be a ComponentName.
                return "ProviderMetadata{ componentName=" + ((ComponentName) this.value).flattenToShortString() + " }";
            default:
                // Every tag except 20 falls back to Object's class-name-and-hash text.
                return super.toString();
        }
    }

    @Override
    public final void onSessionSuspended(CastSession session, int reason) {
    }

/* disabled library slice (README: Disabled library slices)
    @Override
*/
    public final void onResultReceived(int i, Object obj) {
        String str = "";
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Codes 6, 7 and 8 log at error level with obj cast to Throwable. Other codes log at
        // debug, and a code not listed logs an empty message.
        if (i != 6 && i != 7 && i != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        }
        ((ProfileInstallReceiver) this.value).setResultCode(i);
    }

    @Override
    public final long getFirstSegmentNum() {
        return 0L;
    }

    public void acquire(DrmSessionEventListener.EventDispatcher eventDispatcher) {
    }

    @Override
    public final long getSegmentCount(long periodDurationUs) {
        // The count is 1 regardless of the period duration, and getAvailableSegmentCount reports
        // the same.
        return 1L;
    }

    @Override
    public final long getAvailableSegmentCount(long periodDurationUs, long nowUs) {
        return 1L;
    }

    public LogoCacheCastListener(MediaInfo mediaInfo) {
        this.tag = 23;
        // The item is built before the null check; a null media still throws, leaving value unset.
        MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).build();
        if (mediaInfo == null) {
            throw new IllegalArgumentException("media cannot be null.");
        }
        this.value = queueItem;
    }

    /**
     * A JSONException from parsing leaves the constructor, so no instance exists with a
     * half-parsed item.
     */
    public LogoCacheCastListener(JSONObject json) throws JSONException {
        this.tag = 23;
        this.value = new MediaQueueItem(json);
    }

    public LogoCacheCastListener(Resources resources) {
        this.tag = 18;
        // getClass makes a null resources throw NullPointerException here rather than at first
        // use.
        resources.getClass();
        this.value = resources;
    }

/* disabled library slice (README: Disabled library slices)
    public d_2(TextView textView) {
        this.tag = 28;
        this.value = new TextViewHelper(textView);
    }

    public d_2(EditText editText) {
        this.tag = 27;
        BackupBundle backupBundle = new BackupBundle();
        backupBundle.target = editText;
        EditTextWatcher watcher = new EditTextWatcher(editText);
        backupBundle.watcher = watcher;
        editText.addTextChangedListener(watcher);
        // The shared factory is created once under LOCK. If the class lookup fails, the factory is
        // still installed, with watcherClass not assigned.
        if (WatcherEditableFactory.instance == null) {
            synchronized (WatcherEditableFactory.LOCK) {
                if (WatcherEditableFactory.instance == null) {
                    WatcherEditableFactory factory = new WatcherEditableFactory();
                    try {
                        WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatcherEditableFactory.class.getClassLoader());
                    } catch (Throwable unused) {
                    }
                    WatcherEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(WatcherEditableFactory.instance);
        this.value = backupBundle;
    }

*/
    public LogoCacheCastListener(Uri contentUri, ClipDescription clipDescription, Uri linkUri) {
        this.tag = 5;
        // Wraps the three arguments into one InputContentInfoCompat held as value.
        this.value = new InputContentInfoCompat(contentUri, clipDescription, linkUri);
    }

    public LogoCacheCastListener(int i) {
        this.tag = i;
        // Any int becomes the tag, and only 6, 12, 15 and 19 choose a value other than an empty
        // Bundle.
        switch (i) {
            case 6:
                this.value = new Object();
                return;
            case 12:
                this.value = new MatcherCache(5, 1.0f, false, 3);
                return;
            case 15:
                this.value = new SparseArray<>();
                return;
            // Tag 19 leaves value null. Tags not listed get an empty Bundle.
            case 19:
                return;
            default:
                this.value = new Bundle();
                return;
        }
    }

    public LogoCacheCastListener(MediaMetadataCompat compat) {
        this.tag = 0;
        // compat's bundle is copied so later puts do not change the source metadata.
        Bundle bundle = new Bundle(compat.getBundle());
        this.value = bundle;
        android.support.v4.media.session.MediaSessionCompat.ensureClassLoader(bundle);
    }
}
