/*
 * Asks the server for an item's playback info and keeps the first media source's id. In mode 2 it
 * first sends a device profile that allows only an HLS H.264/AAC transcode. It then requires a
 * transcoding URL and turns it into an absolute address. In any other mode the request body is an
 * empty JSON object and the path stays "".
 */
package playback;

import app.media.JellyfinClient;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media source Jellyfin picks for an item: its id and, for an HLS transcode (mode 2), the
 * absolute address of the transcoded playlist that the local relay serves as play.m3u8.
 */
public final class MediaSourceInfo {
    public final String mediaSourceId;
    public final String path;

    public MediaSourceInfo(String mediaSourceId, String path) {
        this.mediaSourceId = mediaSourceId;
        this.path = path;
    }

    public static MediaSourceInfo create(JellyfinClient client, String itemId, String playbackUrl, int mode)
            throws IOException, JSONException {
        JSONObject request = new JSONObject();
        if (mode == 2) {
            // Without a profile the server offers no transcode; this one asks for H.264/AAC in
            // HLS MPEG-TS segments, which every Cast and DLNA receiver here plays.
            JSONObject profile = new JSONObject().put("Type", "Video").put("Container", "ts")
                    .put("VideoCodec", "h264").put("AudioCodec", "aac").put("Protocol", "hls")
                    .put("Context", "Streaming");
            // The bitrate cap is 120,000,000 bit/s. The empty DirectPlayProfiles list leaves the
            // transcode as the only option this profile describes.
            request.put("DeviceProfile", new JSONObject().put("MaxStreamingBitrate", 120_000_000)
                    .put("DirectPlayProfiles", new JSONArray())
                    .put("TranscodingProfiles", new JSONArray().put(profile)));
        }
        JSONArray sources = client.requestJson(playbackUrl, request.toString()).optJSONArray("MediaSources");
        JSONObject source = sources == null ? null : sources.optJSONObject(0);
        // A reply without sources gives an empty id instead of an error. Only mode 2 turns a
        // missing source into an exception, two lines below.
        String id = source == null ? "" : source.optString("Id", "");
        String path = "";
        if (mode == 2) {
            String transcoding = source == null ? "" : source.optString("TranscodingUrl", "");
            if (transcoding.isEmpty()) throw new IOException("Jellyfin offered no HLS transcode");
            // A relative transcoding URL gets a leading slash before resolveUrl, so "Videos/x" and
            // "/Videos/x" resolve alike.
            path = client.resolveUrl(transcoding.startsWith("/") ? transcoding : "/" + transcoding);
        }
        return new MediaSourceInfo(id, path);
    }
}
