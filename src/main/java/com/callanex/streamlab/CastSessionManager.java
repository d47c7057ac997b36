/*
 * Keeps process-wide static Google Cast state: the active CastSessionController, the requested and
 * loaded content ids, a status string and a connection log saved to preferences.
 * castMediaWithOptions is the entry point. It releases any earlier controller, and with a
 * connected session that has a media client it publishes a new controller, arms a 30-second
 * timeout and queues stream inspection on one background thread; otherwise it records the failure
 * and reports -1 to the listener. Every session lookup goes through getCastSession, which returns
 * null while castAvailable is false and clears that flag when the Cast framework throws.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Cast 连接状态集中管理 */
public abstract class CastSessionManager {
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so queued media tasks run one at a time in submission order.
	 */
	public static final ExecutorService castExecutor = Executors.newSingleThreadExecutor();
	public static boolean castAvailable;
	public static volatile CastSessionController activeSession;
	/**
	 * buildDiagnostics compares against this exact initial text to detect that no load was
	 * attempted in this process, so both literals must change together.
	 */
	public static volatile String mediaStatus = "尚未发起 Google Cast 媒体加载";
	/**
	 * Set to the channel url when casting could not start and cleared at the start of every new
	 * request.
	 */
	public static volatile String pendingContentId = "";
	public static volatile String currentMediaId = "";
	public static volatile String requestedContentId = "";
	public static SharedPreferences prefs;
	/**
	 * Both are loaded from and written back to the "last_media" and "connections" preference keys.
	 */
	public static String lastMediaRecord = "", connectionLog = "";
	// Cleared by StreamHelpers.stopSession before the session ends.
	public static volatile boolean sessionActive;
	public static volatile String sessionDevice = "", sessionDetail = "";

	// 接收端是否已在播放该频道；当前 Activity 自己持有投放会话时不算
	public static boolean isPlayingRequest(Context context, ChannelInfo channel) {
		if (activeSession != null && activeSession.activityRef.get() == context) return false;
		CastSession session = getCastSession(context);
		// True only when the receiver's current content id equals the recorded media id for this
		// channel's url; unlike isPlayingOn it does not check whether the receiver is actually
		// playing.
		if (session != null && session.isConnected() && requestedContentId.equals(channel.url)
				&& !currentMediaId.isEmpty()) {
			RemoteMediaClient client = session.getRemoteMediaClient();
			MediaInfo receiverMedia = client == null ? null : client.getMediaInfo();
			if (receiverMedia != null && currentMediaId.equals(receiverMedia.getContentId())) {
				return true;
			}
		}
		return false;
	}

	public static void stopSession() {
		if (activeSession != null) { activeSession.release(); activeSession = null; }
	}

	// 电视当前是否正在播放（或缓冲）该连接的媒体
	public static boolean isPlayingOn(MainActivity activity, String conn) {
		CastSession session = getCastSession(activity);
		if (session != null && session.isConnected() && requestedContentId.equals(conn)
				&& !currentMediaId.isEmpty()) {
			RemoteMediaClient client = session.getRemoteMediaClient();
			MediaInfo receiverMedia = client == null ? null : client.getMediaInfo();
			// Also requires playing or buffering, so a paused or idle receiver showing the same
			// media yields false.
			if (receiverMedia != null && currentMediaId.equals(receiverMedia.getContentId())
					&& (client.isPlaying() || client.isBuffering())) return true;
		}
		return false;
	}

	public static boolean hasSession(Context context) {
		CastSession session = getCastSession(context);
		if (session != null && session.isConnected()) {
			return session.getRemoteMediaClient() != null;
		}
		return false;
	}

	public static void appendLog(String message) {
		String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
		String[] lines = connectionLog.split("\n");
		StringBuilder builder = new StringBuilder();
		// Keeps at most the last 23 earlier lines and drops empty ones, so the log holds at most
		// 24 entries; with 30 stored lines, indices 7 to 29 survive.
		for (int start = Math.max(0, lines.length - 23); start < lines.length; start++) {
			if (!lines[start].isEmpty()) builder.append(lines[start]).append('\n');
		}
		connectionLog = builder.append(stamp).append(' ').append(message).toString();
		// Before initPrefs has run prefs is null, so the log lives only in memory until then.
		if (prefs != null) prefs.edit().putString("connections", connectionLog).apply();
	}

	public static String buildDiagnostics(Activity activity) {
		CastSession session = getCastSession(activity);
		boolean connected = session != null && session.isConnected();
		boolean hasController = false;
		if (session != null) {
			hasController = session.getRemoteMediaClient() != null;
		}
		String info = "Cast可用=" + castAvailable
				+ " / 会话存在=" + (session != null)
				+ " / 已连接=" + connected
				+ " / 媒体控制器=" + hasController
				+ "\n本次进程媒体状态：\n" + mediaStatus
				+ "\n\n连接记录（跨重启保留，未记录地址/会话ID）：\n" + connectionLog;
		// 本次从未投放：附带历史记录作对照，但始终标注非本次结果
		if (mediaStatus.equals("尚未发起 Google Cast 媒体加载") && !lastMediaRecord.isEmpty()) {
			info += "\n\n上次进程媒体记录（历史，非本次结果）：\n" + lastMediaRecord;
		}
		return info;
	}

	/**
	 * The controller is released first, then the framework session is ended with no handoff, then
	 * CastResetHelper runs.
	 */
	public static void reset(Context context) { stopSession(); endCastSession(context, null); CastResetHelper.reset(context); }

	public static boolean endCastSession(Context context, CastSession handoff) {
		try { CastContext sessionRegistry = CastContext.getSharedInstance(context);
			SessionManager registry = sessionRegistry.getSessionManager(); return StreamHelpers.stopSession(handoff, registry, context);
		} catch (RuntimeException | LinkageError e) { castAvailable = false; return false; }
	}

	public static void initPrefs(FragmentActivity context) {
		// The token check runs on every call, before the early return; preferences and saved logs
		// are loaded only once per process.
		AppSettingsUtils.ensureCastToken(context);
		if (prefs != null) return;
		prefs = context.getApplicationContext().getSharedPreferences("streamlab-cast-diagnostics", Context.MODE_PRIVATE);
		lastMediaRecord = prefs.getString("last_media", "");
		connectionLog = prefs.getString("connections", "");
		appendLog("本次进程启动 / StreamLab 1.0.116");
	}


	public static void castMedia(FragmentActivity context, ChannelInfo channel, String streamUrl,
			ItemChangeListener listener) {
		castMediaWithOptions(context, channel, streamUrl, false, 0, listener);
	}

	public static void castMediaWithOptions(FragmentActivity context, ChannelInfo channel, String streamUrl,
			boolean vod, long startPosition, ItemChangeListener listener) {
		initPrefs(context); appendLog("请求投放当前频道");
		// Any earlier controller is released before a new one is created, so at most one is
		// active.
		stopSession();
		pendingContentId = "";
		CastSession client = getCastSession(context);
		if (client != null && client.isConnected()) {
			if (client.getRemoteMediaClient() != null) {
				CastSessionController controller =
						new CastSessionController(context, client, channel, listener);
				// vod and the resume position are set before the controller is published and its
				// task queued, so the background task sees them.
				controller.vod = vod;
				controller.resumePosition = startPosition;
				activeSession = controller;
				controller.updateStatus("检测媒体格式");
				// The timeout is posted before the background task starts, so it is armed even if
				// the task stalls.
				mainHandler.postDelayed(controller.timeoutRunnable, 30_000L);
				castExecutor.execute(new TaskRunnable(controller, streamUrl, channel, 1));
				return;
			}
		}
		mediaStatus = "Cast 会话未连接";
		// The stored record is capped at 20000 characters.
		if (prefs != null) prefs.edit().putString("last_media", mediaStatus.substring(0, Math.min(mediaStatus.length(), 20000))).apply();
		appendLog("媒体加载未开始 / 会话未连接");
		// 记录未能开始投放的频道
		pendingContentId = channel.url;
		listener.onItemChanged(-1, false);
	}

	/**
	 * Reports only the media client's playing flag, with no check of connection or of which media
	 * is loaded.
	 */
	public static boolean isPlaying(Context context) {
		CastSession session = getCastSession(context);
		if (session != null) {
			if (session.getRemoteMediaClient() != null) {
				return session.getRemoteMediaClient().isPlaying();
			}
		}
		return false;
	}

	public static CastSession getCastSession(Context context) {
		if (!castAvailable) return null;
		try { CastContext sessionRegistry = CastContext.getSharedInstance(context);
			SessionManager registry = sessionRegistry.getSessionManager(); return registry.getCurrentCastSession(); }
		catch (RuntimeException | LinkageError e) {
			appendLog("获取Cast会话异常 / " + e.getClass().getSimpleName()); castAvailable = false; return null;
		}
	}

}
