/*
 * Runs one of ten deferred jobs chosen by an integer kind, with three untyped slots whose meaning
 * depends on that kind. The jobs cover ZeroTier status handling, cast stream resolution and
 * loading, a one-shot playback launch, background EPG and playlist refresh jobs, license
 * activation and verification, and DLNA search results. Most cases first check that their owner is
 * still current, such as the active session, an undestroyed activity or a still-showing dialog,
 * and drop the work if not. Callers must pair the kind with objects of the types that case casts
 * to, or run fails with ClassCastException.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import app.media.MediaTrackParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

// Runs one of several deferred tasks, selected by kind.
public final class TaskRunnable implements Runnable {
    /**
     * Selects the case in run; any value other than 0 to 8, including negatives, falls to the
     * playlist refresh job.
     */
    public final int kind;
    /**
     * Untyped slots cast per case, for example primary is the service, activity or controller that
     * owns the work.
     */
    public final Object primary, secondary, tertiary;

    public TaskRunnable(Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Same fields as the other constructor, but with a String in third position, so callers can
     * pass the tertiary value before the secondary one.
     */
    public TaskRunnable(Object primary, String tertiary, Object secondary, int kind) {
        this.kind = kind; this.primary = primary; this.tertiary = tertiary; this.secondary = secondary;
    }

    @Override
    public void run() {
        switch (kind) {
            // Ignores replies from a replaced engine or a destroyed service. Engine configuration
            // runs before any status text is chosen, so a failing configure goes straight to
            // abortConnection. An operation of 3 or more overrides the status; for status 1 the
            // node id is printed as ten zero-padded hex digits.
            case 0: { String reply = (String) tertiary; if (secondary != ((RemoteVpnService) primary).zeroTierEngine || ((RemoteVpnService) primary).destroyed) break;
                try { JSONObject o = new JSONObject(reply); int st = o.optInt("status", -1); ((ZtEngine) secondary).configure(reply); if (o.optInt("operation", -1) >= 3) RemoteVpnService.statusText = "ZeroTier · 网络已断开"; else switch (st){case 0: RemoteVpnService.statusText = "ZeroTier · 请求网络配置"; break;case 1: RemoteVpnService.statusText = "ZeroTier · 隧道已建立"; RemoteVpnService.statusDetail = String.format(Locale.ROOT, "设备 ID：%010x\n地址：%s\n仅接入 IPv4 组网及非默认管理路由。", ((ZtEngine)secondary).nodeId(), ((ZtEngine)secondary).addresses()); break;case 2: RemoteVpnService.statusText = "ZeroTier · 等待设备授权"; break;case 3: RemoteVpnService.statusText = "ZeroTier · 网络不存在，请检查网络 ID"; break;case 4: RemoteVpnService.statusText = "ZeroTier · 虚拟网卡配置失败"; break;case 5: RemoteVpnService.statusText = "ZeroTier · 内核版本不受控制器支持"; break;case 6: RemoteVpnService.statusText = "ZeroTier · 网络要求额外身份认证"; break;default: RemoteVpnService.statusText = "ZeroTier · 网络暂不可用"; } ((RemoteVpnService) primary).scheduleRefresh(); }
                catch (Exception e) { ((RemoteVpnService) primary).abortConnection(((RemoteVpnService) primary).latestStartId, "ZeroTier 网卡配置失败；请确认已授权并分配 IPv4 地址。"); } break; }
            case 1: CastSessionController session = (CastSessionController) primary; String deviceBase = (String) tertiary;
                // Stream resolution runs only while this session is still the active one, and its
                // result is handed to the main handler rather than applied here.
                ChannelInfo channel = (ChannelInfo) secondary; if (CastSessionManager.activeSession == session) { String base = UrlUtil.buildProxyUrl(deviceBase, channel.url, channel.key, channel.note); StreamOptions raw = PlaylistParser.resolveStream(channel.url, channel.key, channel.note, base, new ActiveStateCheck(session, 0), true); CastSessionManager.mainHandler.post(new DispatchRunnable(session, 3, raw)); } break;
            // The shared one-element array makes the launch happen once; a second run of the same
            // pair finds it already set and does nothing.
            case 2: boolean[] handled = (boolean[]) primary; PlaybackLauncher launcher = (PlaybackLauncher) secondary; String address = (String) tertiary; if (!handled[0]) { handled[0] = true; launcher.launch(address, false); } break;
            // Drops stale results from a replaced or released controller; the debug text is
            // prepended so it appears first in the stream log.
            case 3: CastSessionController controller = (CastSessionController) primary; StreamOptions apply = (StreamOptions) secondary; String debug = (String) tertiary; if (CastSessionManager.activeSession != controller || controller.released) break; controller.fallbackActive = false; apply.log.insert(0, debug); controller.loadMedia(apply); break;
            // Holds the DeviceHelper lock for the whole job. Downloads into a temp file with a 64
            // << 20 (67,108,864 bytes) limit passed to the copy, treats a guide with zero entries
            // as failure, then re-checks under AppInitializer.lock that the URL, enable state and
            // period are unchanged before renaming over the cache. Each break download still runs
            // finally, which deletes the temp file and keeps the old cache. Failures are recorded
            // only when the job is neither cancelled nor superseded, and jobFinished is skipped
            // once cancelled.
            case 4: { EpgUpdateService owner = (EpgUpdateService) primary; AtomicBoolean cancelled = (AtomicBoolean) secondary; JobParameters params = (JobParameters) tertiary; Context app = owner.getApplicationContext(); CancelFlagWrapper flag = new CancelFlagWrapper(cancelled); synchronized (DeviceHelper.class) { SharedPreferences prefs = app.getSharedPreferences("streamlab", 0); String epgUrl = prefs.getString("epg_url", ""); PlaylistSourceStore store = new PlaylistSourceStore(app, 0); if (!epgUrl.isEmpty() && !prefs.getBoolean("epg_disabled", false) && store.isEnabled(epgUrl) && !cancelled.get()) { JSONObject options = store.getSourceOptions(epgUrl); int period = store.getPeriod(epgUrl); if (AppInitializer.isRefreshDue(period, System.currentTimeMillis(), prefs.getLong("epg_updated", 0L), options.optLong("attempt", 0L))) { store.recordAttempt(epgUrl, "后台更新中", false); File tmp = new File(app.getFilesDir(), "epg-background.tmp"); HttpURLConnection connection = null; download: try { connection = (HttpURLConnection) new URL(epgUrl).openConnection(); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setRequestProperty("User-Agent", "StreamLab/1.0.116"); try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) { PlaylistUtils.copyStreamWithProgress(in, out, 64L << 20, connection.getContentLength(), flag, new NoOpListener()); } if (cancelled.get()) break download; MediaTrackParser guide; try (FileInputStream in = new FileInputStream(tmp)) { guide = MediaTrackParser.parseManifest(in, System.currentTimeMillis()); } if (guide.count == 0) throw new IOException("empty XMLTV"); synchronized (AppInitializer.lock) { if (cancelled.get() || !epgUrl.equals(prefs.getString("epg_url", "")) || prefs.getBoolean("epg_disabled", false) || !store.isEnabled(epgUrl) || store.getPeriod(epgUrl) == 0) break download; if (!tmp.renameTo(new File(app.getFilesDir(), "epg-cache.xml"))) throw new IOException("cache save failed"); prefs.edit().putString("epg_cache_url", epgUrl).putLong("epg_updated", System.currentTimeMillis()).commit(); store.recordAttempt(epgUrl, "后台更新成功", true); } } catch (Exception e) { if (!((AtomicBoolean) flag.wrapped).get() && epgUrl.equals(prefs.getString("epg_url", ""))) store.recordAttempt(epgUrl, "后台更新失败，保留旧节目单", false); } finally { if (connection != null) connection.disconnect(); tmp.delete(); } } } } if (!cancelled.get()) owner.jobFinished(params, false);break; }
            // Sends the code with manufacturer and model as the device name; error stays empty on
            // success, and the completion is posted to the handler either way.
            case 5: ActionOverlay licenseManager = (ActionOverlay) primary; String licenseCode = (String) tertiary; Consumer<String> completion = (Consumer<String>) secondary; String error = ""; try { JSONObject response = licenseManager.post("/v1/activate", new JSONObject().put("code", licenseCode).put("name", Build.MANUFACTURER + " " + Build.MODEL)); AppSettingsUtils.saveLicenseResponse(licenseManager.activity, response); } catch (Exception exception) { error = ActionOverlay.describeError(exception); } DispatchRunnable callback = new DispatchRunnable(completion, 12, error); licenseManager.handler.post(new DispatchRunnable(licenseManager, 11, callback)); break;
            // Does nothing if the dialog was already dismissed; otherwise it starts verification
            // and posts a 7500 ms delayed runnable wrapping the timeout handling.
            case 6: ActionOverlay dialogLicense = (ActionOverlay) primary; AtomicBoolean dialogDismissed = (AtomicBoolean) secondary; TextView activationStatus = (TextView) tertiary; if (dialogDismissed.get()) break; activationStatus.setVisibility(android.view.View.VISIBLE); activationStatus.setText("正在验证…"); dialogLicense.verify(true); DispatchRunnable timeout = new DispatchRunnable(dialogLicense, 9, activationStatus); dialogLicense.handler.postDelayed(new DispatchRunnable(dialogLicense, 10, timeout), 7500); break;
            // Skips results that arrive after the activity died or the progress dialog closed;
            // labels keep device order, so a clicked index maps to the same device list given to
            // the click handler.
            case 7: MainActivity activity = (MainActivity) primary; Dialog progress = (AlertDialog) secondary; ArrayList<DlnaDevice> devices = (ArrayList<DlnaDevice>) tertiary; if (activity.isDestroyed() || !progress.isShowing()) break; progress.dismiss(); if (devices.isEmpty()) { activity.showError("未发现 DLNA 接收端，可尝试 Google Cast 或系统屏幕投放"); break; } String[] labels = new String[devices.size()]; for (int index = 0; index < labels.length; index++) labels[index] = devices.get(index).name; DialogBuilder builder = new DialogBuilder(activity); builder.setStyledTitle(StringResources.styledTitle(activity, "选择 DLNA 设备")); builder.setAdapter(builder.buildAdapter(labels, false, false), new DialogClickHandler(activity, 4, devices)).show(); break;
            // Only the exception's simple class name is shown, not its message.
            case 8: MainActivity host = (MainActivity) primary; Dialog searchDialog = (AlertDialog) secondary; Exception searchError = (Exception) tertiary; if (!host.isDestroyed() && searchDialog.isShowing()) { searchDialog.dismiss(); host.showError("DLNA 搜索失败：" + searchError.getClass().getSimpleName()); } break;
            // Reports completion without reschedule only when not cancelled, matching the EPG job.
            default: { PlaylistUpdateService service = (PlaylistUpdateService) primary; AtomicBoolean cancelled = (AtomicBoolean) secondary; JobParameters params = (JobParameters) tertiary; PlaylistUtils.refreshDuePlaylists(service.getApplicationContext(), new CancelFlagWrapper(cancelled)); if (!cancelled.get()) service.jobFinished(params, false); break; }
        }
    }
}
