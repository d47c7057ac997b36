/*
 * Runs a small HTTP relay on the phone so a TV on the same LAN can fetch Jellyfin media through
 * it. The constructor binds an ephemeral port, picks a LAN IPv4 address and starts a daemon accept
 * thread, and every URL handed out begins with streamUrlPrefix, which embeds a random token. start
 * installs the new relay in the static current field, shuts down the one it replaces and starts
 * the JellyfinCastService; stop clears the field, shuts the relay down and stops the service.
 * Playlists are rewritten so segment and URI attributes point back at the relay, and only URLs on
 * the Jellyfin server's origin and path are accepted.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import app.media.JellyfinClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalRelayServer {
	public static LocalRelayServer current;
	public final JellyfinClient client;
	public final URL baseUrl;
	public final ServerSocket serverSocket;
	/**
	 * Six worker threads handle requests; shutdownNow interrupts them when the relay stops.
	 */
	public final ExecutorService workers = Executors.newFixedThreadPool(6);
	public final String label, extra, token, streamUrlPrefix;
	public volatile boolean stopped;

	public LocalRelayServer(Context context, JellyfinClient client, String contentLabel, String content)
			throws IOException {
		context.getApplicationContext();
		this.client = client;
		baseUrl = new URL(client.serverBase + "/");
		label = contentLabel;
		extra = content;
		// Eighteen random bytes encode to exactly 24 URL-safe Base64 characters with no padding.
		byte[] random = new byte[18];
		new SecureRandom().nextBytes(random);
		token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		serverSocket = new ServerSocket(0, 16);
		// Makes each blocking accept give up with a SocketTimeoutException after one second
		// instead of waiting indefinitely.
		serverSocket.setSoTimeout(1000);
		String address = "";
		Enumeration<NetworkInterface> i = NetworkInterface.getNetworkInterfaces();
		outer:
		while (i.hasMoreElements()) {
			NetworkInterface interfaceValue = i.nextElement();
			// Skips down, loopback and virtual interfaces; link-local and IPv6 addresses are
			// skipped below.
			if (!interfaceValue.isUp() || interfaceValue.isLoopback() || interfaceValue.isVirtual()) {
				continue;
			}
			Enumeration<InetAddress> a = interfaceValue.getInetAddresses();
			while (a.hasMoreElements()) {
				InetAddress value = a.nextElement();
				if (value instanceof Inet4Address && !value.isLoopbackAddress()
						&& !value.isLinkLocalAddress()) {
					String found = value.getHostAddress();
					// 优先 Wi-Fi/以太网地址，其次任意私有地址
					if (interfaceValue.getName().startsWith("wlan")
							|| interfaceValue.getName().startsWith("eth")) {
						address = found;
						break outer;
					}
					// The first site-local address is kept only as a fallback; for example, a
					// site-local address on a mobile interface is replaced by a later wlan0
					// address, while a non-site-local mobile address with no Wi-Fi or Ethernet
					// leaves the address empty.
					if (address.isEmpty() && value.isSiteLocalAddress()) address = found;
				}
			}
		}
		// Runs and tests on one machine set streamlab.relay.address (e.g. 127.0.0.1) for the TV-side address.
		address = System.getProperty("streamlab.relay.address", address);
		if (address.isEmpty()) {
			// Closes the already bound socket before failing, so the port is released.
			serverSocket.close();
			throw new IOException("手机没有可供电视访问的局域网 IPv4 地址");
		}
		streamUrlPrefix = "http://" + address + ":" + serverSocket.getLocalPort()
				+ "/" + token + "/";
		Thread accept = new Thread(new BackgroundTask3(1, this),
				"jellyfin-cast-relay");
		accept.setDaemon(true);
		accept.start();
	}

	public static void writeErrorResponse(OutputStream out, int status) throws IOException {
		out.write(("HTTP/1.1 " + status + " Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
	}

	public static void writeResponseHeader(OutputStream out, int status, String contentType, long contentLength,
			String contentRange) throws IOException {
		StringBuilder builder = new StringBuilder("HTTP/1.1 " + status + " OK\r\nContent-Type: " + contentType
				+ "\r\nConnection: close\r\nAccess-Control-Allow-Origin: *\r\n");
		builder.append("Accept-Ranges: bytes\r\n");
		// A negative length omits Content-Length; with Connection: close the body then ends when
		// the socket closes.
		if (contentLength >= 0L) {
			builder.append("Content-Length: ").append(contentLength).append("\r\n");
		}
		if (contentRange != null && !contentRange.isEmpty()) {
			builder.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		out.write(builder.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	// 读取一行请求头（去掉 \r），流结束且无内容时返回 null
	public static String readHeaderLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int read;
		while (true) {
			read = in.read();
			if (read == -1 || read == '\n') {
				break;
			}
			if (read != '\r') {
				line.write(read);
			}
			if (line.size() > 8192) {
				throw new IOException("header too large");
			}
		}
		// A blank line such as the header terminator returns "", which is distinct from the null
		// returned at end of stream.
		if (read == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	public static synchronized LocalRelayServer start(Context context, JellyfinClient client,
			String content, String startKey) throws IOException {
		LocalRelayServer previous = current;
		// The new relay is built before the old one is shut down; if construction throws, current
		// and the previous relay stay unchanged.
		LocalRelayServer server = new LocalRelayServer(context, client, content, startKey);
		current = server;
		if (previous != null) previous.shutdown();
		try {
			Intent service = new Intent(context, JellyfinCastService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				ApiCompat.startForegroundServiceCompat(context, service);
			else context.startService(service);
			return server;
		} catch (RuntimeException e) {
			// 服务启动失败时关闭刚创建的中继
			current = null;
			server.shutdown();
			throw e;
		}
	}

	public static synchronized void stop(Context context) {
		LocalRelayServer server = current;
		current = null;
		if (server != null) server.shutdown();
		// The service is stopped even when no relay was running.
		context.stopService(new Intent(context, JellyfinCastService.class));
	}

	public void shutdown() {
		stopped = true;
		try {
			// Closing the socket makes a blocked accept fail, letting the accept thread exit.
			serverSocket.close();
		} catch (IOException ignored) {
		}
		workers.shutdownNow();
	}

	public String toRelayUrl(URL source) throws IOException {
		// Rejects any URL on another origin or outside the server's base path, which makes the
		// whole playlist rewrite fail.
		if (!JellyfinClient.isSameOrigin(baseUrl, source)
				|| !source.getPath().startsWith(baseUrl.getPath()))
			throw new IOException("playlist cross-origin URL");
		String sourceUrl = JellyfinClient.normalizeUrl(source.toString());
		// The normalized absolute source URL is carried in the path as URL-safe Base64 after an
		// "r/" segment.
		return streamUrlPrefix + "r/" +
				Base64.encodeToString(sourceUrl.getBytes(StandardCharsets.UTF_8),
						Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	// 读取播放列表（上限 2MB），把其中的分段及 URI="..." 地址改写为经本中继访问的地址
	public byte[] rewritePlaylist(InputStream in, URL playlistUrl) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (true) {
			int read = in.read(buffer);
			if (read == -1) {
				break;
			}
			if (body.size() + read > 2097152) {
				throw new IOException("playlist too large");
			}
			body.write(buffer, 0, read);
		}
		StringBuilder builder = new StringBuilder();
		Pattern uriPattern = Pattern.compile("URI=\"([^\"]+)\"");
		// The -1 limit keeps trailing empty lines, and every line gets a newline back, so the line
		// count is preserved while CRLF becomes LF.
		String[] lines = new String(body.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n", -1);
		for (String line : lines) {
			if (line.startsWith("#")) {
				Matcher matcher = uriPattern.matcher(line);
				StringBuffer rewritten = new StringBuffer();
				while (matcher.find()) {
					matcher.appendReplacement(rewritten,
							Matcher.quoteReplacement("URI=\"" + toRelayUrl(new URL(playlistUrl, matcher.group(1))) + "\""));
				}
				matcher.appendTail(rewritten);
				builder.append(rewritten);
			} else if (!line.trim().isEmpty()) {
				// Non-tag, non-blank lines are segment or variant URIs, trimmed and routed through
				// the relay.
				builder.append(toRelayUrl(new URL(playlistUrl, line.trim())));
			}
			builder.append('\n');
		}
		return builder.toString().getBytes(StandardCharsets.UTF_8);
	}

}
