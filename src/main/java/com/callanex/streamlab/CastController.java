/*
 * Finds UPnP/DLNA media renderers over SSDP, reads each device description to get a control URL,
 * and drives playback on a chosen renderer with SOAP actions. discoverDevices sends M-SEARCH
 * queries, gathers LOCATION headers for up to four seconds and passes each one to fetchDevice.
 * castMedia resolves stream options and then runs prepareMedia, which sends SetAVTransportURI and
 * Play, followed by waitForPlayback, which polls GetTransportInfo. All progress goes through log
 * and updateStatus, which share the static statusText and logPrefix; when session is set, they
 * also save the latest status to SharedPreferences under "last".
 */
package com.callanex.streamlab;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class CastController {
    /**
     * Maps a renderer's control URL to the media URL last sent to it; prepareMedia writes it only
     * after Play has been accepted.
     */
    public static final ConcurrentHashMap<String, String> mediaUrls = new ConcurrentHashMap<>();
    /**
     * Latest status message; several error paths build their message from it, so it carries the
     * running text of the current operation.
     */
    public static volatile String statusText = "尚未发起 DLNA 搜索或投放";
    /**
     * Text that log puts in front of each message; discovery and casting clear it at their start,
     * and prepareMedia sets it to the media summary.
     */
    public static volatile String logPrefix = "";
    /**
     * When non-null, updateStatus casts its wrapped object to SharedPreferences to save each
     * status; when null, nothing is saved.
     */
    public static CancelFlagWrapper session;

    /**
     * Sends one M-SEARCH per search target, gathers the reply locations, then fetches each
     * description, keeping one device per distinct control URL.
     */
    public static ArrayList<DlnaDevice> discoverDevices() throws IOException {
        logPrefix = "";
        updateStatus("正在搜索DLNA接收端");
        LinkedHashMap<String, String> responses = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The 650 ms receive timeout lets the loop check the 4 s deadline often; a timeout
            // only starts another receive.
            socket.setSoTimeout(650);
            byte[] buffer = new byte[8192];
            String[] targets = new String[]{
                "urn:schemas-upnp-org:device:MediaRenderer:1",
                "urn:schemas-upnp-org:service:AVTransport:1"};
            for (String target : targets) {
                // MX: 2 asks responders to answer within two seconds, which fits inside the 4000
                // ms collection window.
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                    + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                // Runs on this machine point the search at a local renderer (GUIDE.md); a device uses the SSDP group.
                String[] group = System.getProperty("streamlab.ssdp", "239.255.255.250:1900").split(":");
                // The property value must have the form host:port; the default is the standard
                // SSDP multicast group and port.
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(group[0]), Integer.parseInt(group[1])));
            }
            long deadline = System.currentTimeMillis() + 4000L;
            // Collection ends after 4 s or 24 distinct locations; keys are locations, so a device
            // that answers both targets with the same LOCATION counts once, and arrival order is
            // kept.
            while (System.currentTimeMillis() < deadline && responses.size() < 24) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String response = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    for (String line : response.split("\\r?\\n")) {
                        int separator = line.indexOf(':');
                        // Lines with no colon, or with the colon first, are skipped; the header
                        // name is matched without regard to case.
                        if (separator <= 0 || !line.substring(0, separator).equalsIgnoreCase("location")) {
                            continue;
                        }
                        String location = line.substring(separator + 1).trim();
                        // A malformed or unresolvable location skips only this reply.
                        try {
                            URL parsedLocation = StreamHelpers.parseHttpUrl(location);
                            String scheme = parsedLocation.getProtocol();
                            if ((scheme.equals("http") || scheme.equals("https"))
                                && InetAddress.getByName(parsedLocation.getHost()).equals(packet.getAddress())) {
                                responses.put(location, packet.getAddress().getHostAddress());
                            }
                        } catch (IOException skipped) {
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    // Discovery intentionally times out when no more SSDP replies arrive.
                }
            }
        }
        ArrayList<DlnaDevice> devices = new ArrayList<>();
        HashSet<String> controlUrls = new HashSet<>();
        // Different locations that resolve to the same control URL give one device; a failing
        // description sets a status and the loop goes on with the rest.
        for (String location : responses.keySet()) {
            try {
                DlnaDevice device = fetchDevice(location);
                if (device != null && controlUrls.add(device.controlUrl)) {
                    devices.add(device);
                }
            } catch (Exception error) {
                updateStatus("设备描述或控制地址解析失败 / " + error.getClass().getSimpleName());
            }
        }
        // This final status replaces any per-device failure message set in the loop.
        updateStatus("搜索完成 / 接收端=" + devices.size() + " / 描述响应=" + responses.size());
        return devices;
    }

    /**
     * Downloads the description with a 2.5 s connect and 3 s read timeout, parses it into a
     * four-slot array, and returns null when slot 2 is still null. Slot 0 starts as a default name
     * and becomes the device name; slots 1 and 3 go with the location to resolveDlnaControlUrl.
     */
    public static DlnaDevice fetchDevice(String location) throws IOException, ParserConfigurationException, SAXException {
        URL descriptorUrl = StreamHelpers.parseHttpUrl(location);
        HttpURLConnection connection = (HttpURLConnection) descriptorUrl.openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(3000);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so a body over 524288 bytes fails before the buffer
                // grows past the cap.
                if (output.size() + read > 512 * 1024) {
                    throw new IOException("device description too large");
                }
                output.write(buffer, 0, read);
            }
            String[] parsed = new String[]{"DLNA 设备", "", null, null};
            UpnpServiceParser handler = new UpnpServiceParser(parsed);
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // The handler also serves as lexical handler and entity resolver, so it gets comment
            // and DTD events and decides how external entities resolve.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.setEntityResolver(handler);
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new ByteArrayInputStream(output.toByteArray())));
            // A null here drops the description; discoverDevices skips null devices.
            if (parsed[2] == null) {
                return null;
            }
            String resolvedControlUrl = StreamHelpers.resolveDlnaControlUrl(location, parsed[1], parsed[3]);
            return new DlnaDevice(parsed[0], resolvedControlUrl, parsed[2]);
        } finally {
            // Runs on parse failures and size errors as well, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    public static void castMedia(DlnaDevice device, ChannelInfo channel, String publicBase, Toggleable cancellation)
        throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        CancelFlagWrapper cancel = new CancelFlagWrapper(cancellation);
        String scheme = channel.url.startsWith("http://") ? "http"
            : channel.url.startsWith("https://") ? "https" : null;
        if (scheme == null) throw new IOException("DLNA 需要 HTTP/HTTPS 地址");
        logPrefix = "";
        updateStatus("DLNA正在探测媒体与兼容入口");
        if (cancel.isEnabled()) throw new InterruptedException();
        String compatiblePlaylistUrl = UrlUtil.buildProxyUrl(publicBase, channel.url,
            channel.key, channel.note);
        StreamOptions compatOptions = PlaylistParser.resolveStream(channel.url, channel.key,
            channel.note, compatiblePlaylistUrl, cancel, false);
        if (cancel.isEnabled()) throw new InterruptedException();
        try {
            prepareMedia(device, channel, compatOptions, cancel);
            waitForPlayback(device, compatOptions.hasVideo ? 20_000L : 10_000L, cancel);
        } catch (Exception error) {
            // The extra note is logged only for video streams that were not cancelled; the
            // original exception is rethrown in every case.
            if (compatOptions.hasVideo && !cancel.isEnabled()) {
                log(statusText + "\n兼容入口或接收端未确认播放；未切回原始频道。错误类型="
                    + error.getClass().getSimpleName() + "\n");
            }
            throw error;
        }
    }

    /**
     * Uses options.source as the media URL, or channel.url when source is empty. Video streams
     * must be ready on the server before any SOAP command is sent.
     */
    public static void prepareMedia(DlnaDevice device, ChannelInfo channel, StreamOptions options,
                                    CancelFlagWrapper cancel)
        throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        if (cancel.isEnabled()) throw new InterruptedException();
        String mediaUrl = options.source.isEmpty() ? channel.url : options.source;
        // The result is discarded; the call is there for any exception it raises before commands
        // go out.
        StreamHelpers.parseHttpUrl(mediaUrl);
        logPrefix = "DLNA媒体准备 / 格式=" + options.mimeType + "\n" + options.log
            + "接收端仍需自行取流与解码；手机探测不证明电视可播放。\n\n";
        log("媒体准备完成，发送控制指令");
        // Title, MIME type and URL are escaped here, and the whole DIDL-Lite text is escaped again
        // below because it travels as text inside a SOAP argument.
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
            + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escapeXml(channel.name)
            + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:"
            + escapeXml(options.mimeType) + ":*\">" + escapeXml(mediaUrl) + "</res></item></DIDL-Lite>";
        // For video, the playlist is fetched first and must return 200 with segment entries,
        // otherwise the cast stops with no command sent to the TV.
        if (options.hasVideo) {
            if (cancel.isEnabled()) throw new InterruptedException();
            log("等待路由器生成首批完整媒体分片");
            HttpURLConnection ready = (HttpURLConnection) StreamHelpers.parseHttpUrl(mediaUrl).openConnection();
            ready.setConnectTimeout(5_000);
            // The 40 s read timeout lets the server hold the request while the first segments are
            // produced.
            ready.setReadTimeout(40_000);
            // With redirects disabled, any 3xx counts as a non-200 status and fails this readiness
            // check.
            ready.setInstanceFollowRedirects(false);
            ready.setRequestProperty("Accept", "application/vnd.apple.mpegurl");
            try {
                int status = ready.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    String error = "";
                    try {
                        InputStream errorStream = ready.getErrorStream();
                        if (errorStream != null) {
                            try (errorStream) {
                                ByteArrayOutputStream captured = new ByteArrayOutputStream();
                                byte[] scratch = new byte[512];
                                // Reads at most 2048 bytes of error body; min keeps the last read
                                // inside the cap, e.g. after 1800 bytes it reads at most 248.
                                while (captured.size() < 2048) {
                                    int read = errorStream.read(scratch, 0,
                                        Math.min(scratch.length, 2048 - captured.size()));
                                    if (read == -1) break;
                                    if (cancel.isEnabled()) throw new InterruptedException();
                                    captured.write(scratch, 0, read);
                                }
                                error = new String(captured.toByteArray(), StandardCharsets.UTF_8);
                            }
                        }
                    } catch (IOException ignored) {
                        // Keep the HTTP status as the only available diagnostic.
                    }
                    // Only a 503 whose body contains one of the known phrases gets a specific
                    // reason; any other status or text gets the generic reason.
                    String reason = status == 503
                        && error.contains("IPTV 720p stream unavailable or another channel is active")
                        ? "720p兼容转码未就绪或已有其他频道占用"
                        : status == 503 && error.contains("Compatibility slot busy")
                            ? "兼容转码名额已占用"
                            : status == 503 && error.contains("insufficient spare memory")
                                ? "兼容转码可用内存不足"
                                : status == 503 && error.contains("Manager is restarting")
                                    ? "兼容服务正在重启"
                                    : "兼容服务未就绪，未确认具体原因";
                    log("兼容媒体清单 HTTP=" + status + " / " + reason
                        + "；尚未向电视发送播放命令。\n");
                    throw new IOException("compatible playlist HTTP " + status);
                }
                ByteArrayOutputStream output;
                try (InputStream input = ready.getInputStream()) {
                    output = new ByteArrayOutputStream();
                    byte[] scratch = new byte[2048];
                    int read;
                    while ((read = input.read(scratch)) != -1) {
                        if (cancel.isEnabled()) throw new InterruptedException();
                        // A playlist over 64 KiB is rejected.
                        if (output.size() + read > 64 * 1024) throw new IOException("compatible playlist too large");
                        output.write(scratch, 0, read);
                    }
                }
                // The BOM is removed and the text trimmed so the #EXTM3U check works; at least one
                // #EXTINF entry is also required.
                String body = new String(output.toByteArray(), StandardCharsets.UTF_8)
                    .replace("\uFEFF", "").trim();
                if (!body.startsWith("#EXTM3U") || !body.contains("#EXTINF:")) {
                    log("兼容媒体清单缺少有效分片；尚未向电视发送播放命令。\n");
                    throw new IOException("compatible media playlist not ready");
                }
                log("兼容媒体清单和首批分片已就绪，再发送DLNA播放命令");
            } finally {
                ready.disconnect();
            }
        }
        sendSoap(device, "SetAVTransportURI",
            "<CurrentURI>" + escapeXml(mediaUrl) + "</CurrentURI><CurrentURIMetaData>"
                + escapeXml(metadata) + "</CurrentURIMetaData>");
        // If cancelled after the URI was set, a best-effort Stop tries to undo it before the
        // method aborts.
        if (cancel.isEnabled()) {
            try {
                sendSoap(device, "Stop", "");
            } catch (Exception ignored) {
                // Best-effort stop after cancellation.
            }
            throw new InterruptedException();
        }
        sendSoap(device, "Play", "<Speed>1</Speed>");
        // Recorded only once Play has been accepted, so a failure leaves any earlier entry in
        // place.
        mediaUrls.put(device.controlUrl, mediaUrl);
        log("SetAVTransportURI与Play指令已受理；尚未验证电视实际播放。");
    }

    /**
     * Polls GetTransportInfo until it reports PLAYING with status OK, fails at once on a SOAP
     * fault or ERROR_OCCURRED, and sleeps up to 700 ms between polls. With instant replies and a
     * 10000 ms timeout, that allows at most 15 polls.
     */
    public static void waitForPlayback(DlnaDevice device, long timeoutMillis, CancelFlagWrapper cancel)
        throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        // nanoTime is monotonic, so wall-clock changes do not stretch or shorten the wait.
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000;
        String lastInfo = "";
        try {
            while (true) {
                if (cancel.isEnabled()) throw new InterruptedException();
                SoapResponse state = SoapResponse.parse(sendSoap(device, "GetTransportInfo", ""));
                lastInfo = state.summary();
                log("SetAVTransportURI与Play已受理\n接收端播放确认：" + lastInfo);
                if (!state.fault && state.transportState.equals("PLAYING")
                    && state.transportStatus.equals("OK")) {
                    log(statusText + "\n接收端报告播放中；仍不能证明电视已输出画面/声音。");
                    return;
                }
                boolean error = state.fault
                    || state.transportStatus.equals("ERROR_OCCURRED");
                if (error) throw new IOException("DLNA receiver playback error");
                if (System.nanoTime() >= deadline) {
                    throw new IOException("DLNA receiver did not confirm playback");
                }
                Thread.sleep(Math.min(700L, Math.max(1L,
                    (deadline - System.nanoTime()) / 1_000_000)));
                // Checking again after the sleep avoids one more poll once the deadline has
                // passed.
                if (System.nanoTime() >= deadline) {
                    throw new IOException("DLNA receiver did not confirm playback");
                }
            }
        } catch (Exception error) {
            String message = "DLNA未确认播放 / "
                + (lastInfo.isEmpty() ? statusText : lastInfo)
                + "\n异常=" + error.getClass().getSimpleName();
            try {
                sendSoap(device, "Stop", "");
                message += "\n已请求停止此次DLNA投放";
            } catch (Exception stopError) {
                message += "\n停止请求未确认";
            }
            log(message);
            throw error;
        }
    }

    /**
     * The prefix is added only when it is not already there, so messages built from statusText,
     * which already starts with it, are not prefixed twice.
     */
    public static void log(String message) {
        if (!logPrefix.isEmpty() && !message.startsWith(logPrefix)) {
            message = logPrefix + message;
        }
        updateStatus(message);
    }

    /**
     * session is read once into a local, so a concurrent reset to null between the check and the
     * use cannot cause a NullPointerException.
     */
    public static void updateStatus(String status) {
        statusText = status;
        CancelFlagWrapper current = session;
        if (current != null) {
            SharedPreferences preferences = (SharedPreferences) current.wrapped;
            preferences.edit().putString("last", status).apply();
        }
    }

    /**
     * Posts a SOAP envelope for the action on instance 0 and returns the raw 2xx response body.
     * GetTransportInfo uses shorter 1.5 s and 2 s timeouts because it is polled; other actions use
     * 4 s and 5 s.
     */
    public static byte[] sendSoap(DlnaDevice device, String action, String arguments)
        throws IOException, ParserConfigurationException, SAXException {
        log("DLNA指令=" + action + " / 阶段=解析控制地址");
        HttpURLConnection connection = (HttpURLConnection) StreamHelpers.parseHttpUrl(device.controlUrl).openConnection();
        connection.setConnectTimeout(action.equals("GetTransportInfo") ? 1500 : 4_000);
        connection.setReadTimeout(action.equals("GetTransportInfo") ? 2000 : 5_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPAction header is the quoted serviceType#action pair that UPnP control requires.
        connection.setRequestProperty("SOAPAction", "\"" + device.serviceType + "#" + action + "\"");
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
            + action + " xmlns:u=\"" + device.serviceType + "\"><InstanceID>0</InstanceID>" + arguments
            + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            log("DLNA指令=" + action + " / 阶段=发送SOAP");
            byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header instead of chunked encoding.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            log("DLNA指令=" + action + " / 阶段=读取HTTP响应");
            int status = connection.getResponseCode();
            log("DLNA指令=" + action + " / HTTP=" + status);
            byte[] responseBody = new byte[0];
            // 2xx bodies are read from the input stream and others from the error stream, which
            // can be null, leaving the body empty.
            try (InputStream input = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream()) {
                if (input != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Responses over 64 KiB fail instead of being truncated.
                        if (output.size() + read > 64 * 1024) throw new IOException("DLNA response limit");
                        output.write(buffer, 0, read);
                    }
                    responseBody = output.toByteArray();
                }
            }
            SoapResponse fault = null;
            if (responseBody.length > 0) {
                try {
                    fault = SoapResponse.parse(responseBody);
                } catch (Exception parseError) {
                    // An unparseable body is tolerated only on non-2xx responses.
                    if (status >= 200 && status < 300) throw parseError;
                }
            }
            // A SOAP fault takes priority over the HTTP status: a 500 with a fault body raises the
            // SOAP fault error, while a 500 with an unparseable body raises the HTTP error.
            if (fault != null && fault.fault) {
                log(statusText + " / " + fault.summary());
                throw new IOException("DLNA SOAP fault");
            }
            if (status < 200 || status >= 300) {
                throw new IOException("DLNA HTTP " + status);
            }
            return responseBody;
        } catch (Exception first) {
            log(statusText + "\n异常=" + first.getClass().getSimpleName());
            throw first;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The ampersand is replaced first so entities made by later replacements are not escaped
     * again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;"; a null value throws NullPointerException.
     */
    public static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
