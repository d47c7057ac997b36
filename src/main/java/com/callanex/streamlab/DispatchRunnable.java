/*
 * Packs many small deferred actions into one Runnable type. A constructor stores a kind code and
 * two untyped objects, and run() casts them to whatever that kind expects before acting. Instances
 * are handed to handlers, executors or runOnUiThread, and some branches queue further work: case 8
 * posts a kind 11 DispatchRunnable, and cases 4 and 16 post TaskRunnables. Many branches first
 * check cancelled, finishing or destroyed flags, so a late delivery does nothing.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BiConsumer;

import backup.BackupBundle;
import app.media.JellyfinClient;

// Runs one of several deferred actions, selected by kind, on the given target and source.
public final class DispatchRunnable implements Runnable {
    /**
     * Second operand of the action; its real type depends on kind, and a mismatched pairing fails
     * with ClassCastException inside run().
     */
    public final java.lang.Object source;

    public final java.lang.Object target;

    /**
     * Picks the switch branch; any value outside 0 to 21 reaches the default branch, which treats
     * target and source as an activity and a Uri.
     */
    public final int kind;

    /**
     * Fixes kind at 1, so run() starts the tun read loop of the engine on this session.
     */
    public DispatchRunnable(ZtEngine source, ZtEngine.TunSession target) {
        this.kind=1;this.source=source;this.target=target;
    }

    public DispatchRunnable(java.lang.Object target, int kind, java.lang.Object source) {
        this.kind=kind;this.target=target;this.source=source;
    }



    /**
     * No branch checks types before casting, so each constructor call must pair the kind with
     * matching objects.
     */
    @Override public void run() {
        switch (kind) {
                case 0:
                {
                    // Aborts only when the reporting engine is still the service's current
                    // zeroTierEngine, so an error from a replaced engine does not end a newer
                    // connection; latestStartId ties the abort to the newest start.
                    RemoteVpnService s=(RemoteVpnService)target;
                    if(source==s.zeroTierEngine)s.abortConnection(s.latestStartId,"ZeroTier 连接异常，请断开后重试。");
                    break;
                }
                case 1:
                    ZtEngine.runTunRead((ZtEngine)source,(ZtEngine.TunSession)target);break;

                // Tears down the activity's playback, casting, EPG update, progress dialogs and
                // DLNA device before restoring, then passes the progress id from showProgress to
                // RestoreBackupTask on the lock manager's executor. The DLNA field is cleared
                // before the stop command is queued on ioExecutor.
                case 2:
                {ParentLockManager lockManager=(ParentLockManager)target;BackupBundle bundle=(BackupBundle)source;MainActivity activity=((EditorHolder)lockManager.pendingActions).activity;activity.cancelBackgroundWork();activity.destroyCounter++;activity.pausePlayback();activity.releasePlayer();CastSessionManager.reset(activity);activity.busy=false;activity.castState.reset();EpgManager epg=activity.epgManager;if(epg!=null){epg.generation++;epg.updating=false;epg.loaded=false;epg.statusMessage="已取消更新，保留原有节目单与当前来源";epg.onChange.run();}ConnectProgressTask loadProgress=activity.dataSourceFactory;if(loadProgress!=null)loadProgress.dismiss();ConnectProgressTask guideProgress=activity.guideUpdater;if(guideProgress!=null)guideProgress.dismiss();DlnaDevice device=activity.dlnaDevice;activity.dlnaDevice=null;if(device!=null)activity.ioExecutor.execute(new StopCommand(device,0x3));int id=lockManager.showProgress("还原备份");lockManager.executor.execute(new RestoreBackupTask(lockManager,bundle,id));break;}
                case 3:
                {
                    // Loads media only while this controller is still
                    // CastSessionManager.activeSession, dropping results for a replaced session.
                    CastSessionController a=(CastSessionController)target;StreamOptions o=(StreamOptions)source;if(CastSessionManager.activeSession==a)a.loadMedia(o);break;}
                case 4:
                {
                    // Builds the stream options on whatever thread runs this, then hands them with
                    // the string to a kind 3 TaskRunnable on the main handler.
                    CastSessionController a=(CastSessionController)target;java.lang.String t=(java.lang.String)source;StreamOptions o=PlaylistParser.buildOptions(a.media.url,a.media.key,a.media.note,new ActiveStateCheck(a,1));CastSessionManager.mainHandler.post(new TaskRunnable(a,o,t,0x3));break;}
                case 5:
                {
                    // Does nothing once the download is cancelled; otherwise it stores the
                    // verified file, enables the button and starts installation at once.
                    CompanionDownloadActivity a=(CompanionDownloadActivity)target;java.io.File file=(java.io.File)source;if(!a.cancelled){a.apkFile=file;a.statusText.setText("安装包已校验。安装后在伴侣内选择本软件验证永久资格。");a.installButton.setEnabled(true);a.installButton.setText("安装直播伴侣");a.installApk();}break;}
                case 6:
                {
                    // Serves one relay request. It needs a three-part GET or HEAD start line whose
                    // path starts with "/token/" and is at most 4096 characters, and it reads up
                    // to 48 headers. play.m3u8 maps to label, direct.mp4 to a non-empty extra, and
                    // "r/" plus URL-safe Base64 to the decoded URL; other paths get 404.
                    // Off-origin or off-path targets get 403, and Range is forwarded only in a
                    // form like "bytes=0-1023". Redirects and upstream 401 or 403 become 502.
                    // Playlists are rewritten and sent with exact length. Other bodies stream in
                    // 32 KB chunks, omitted for HEAD.
                    LocalRelayServer server=(LocalRelayServer)target;java.net.Socket client=(java.net.Socket)source;java.net.URL base=server.baseUrl;java.lang.String directUrl=server.extra;try(java.net.Socket socket=client){java.io.InputStream in=socket.getInputStream();java.io.OutputStream out=socket.getOutputStream();java.lang.String start=LocalRelayServer.readHeaderLine(in);if(start==null)return;java.lang.String[] parts=start.split(" ");if(parts.length!=3||!("GET".equals(parts[0])||"HEAD".equals(parts[0]))){LocalRelayServer.writeErrorResponse(out,405);return;}java.lang.String prefix="/"+server.token+"/";java.lang.String target=parts[1];if(!target.startsWith(prefix)||target.length()>4096){LocalRelayServer.writeErrorResponse(out,404);return;}java.lang.String range="";for(int n=0;n<48;n++){java.lang.String line=LocalRelayServer.readHeaderLine(in);if(line==null||line.isEmpty())break;if(line.regionMatches(true,0,"Range:",0,6))range=line.substring(6).trim();}java.lang.String actual=target.substring(prefix.length());java.net.URL url;if("play.m3u8".equals(actual))url=new java.net.URL(server.label);else if("direct.mp4".equals(actual)&&!directUrl.isEmpty())url=new java.net.URL(directUrl);else if(actual.startsWith("r/"))url=new java.net.URL(new java.lang.String(android.util.Base64.decode(actual.substring(2),android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP),java.nio.charset.StandardCharsets.UTF_8));else{LocalRelayServer.writeErrorResponse(out,404);return;}if(!JellyfinClient.isSameOrigin(base,url)||!url.getPath().startsWith(base.getPath())){LocalRelayServer.writeErrorResponse(out,403);return;}java.net.HttpURLConnection connection=(java.net.HttpURLConnection)url.openConnection();connection.setConnectTimeout(12000);connection.setReadTimeout(30000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("Authorization",server.client.authorizationHeader());if(range.matches("bytes=[0-9]*-[0-9]*"))connection.setRequestProperty("Range",range);try{int code=connection.getResponseCode();if(code==301||code==302||code==307||code==308){LocalRelayServer.writeErrorResponse(out,502);return;}if(code!=200&&code!=206){LocalRelayServer.writeErrorResponse(out,code==401||code==403?502:code);return;}java.lang.String type=connection.getContentType();if(type!=null&&type.toLowerCase(java.util.Locale.ROOT).contains("mpegurl")||url.getPath().toLowerCase(java.util.Locale.ROOT).endsWith(".m3u8")){byte[] data=server.rewritePlaylist(connection.getInputStream(),url);LocalRelayServer.writeResponseHeader(out,200,"application/vnd.apple.mpegurl",data.length,"");if("GET".equals(parts[0]))out.write(data);return;}LocalRelayServer.writeResponseHeader(out,code,type==null?"application/octet-stream":type,connection.getContentLengthLong(),connection.getHeaderField("Content-Range"));if("GET".equals(parts[0])){try(java.io.InputStream data=connection.getInputStream()){byte[] buffer=new byte[32768];for(int read;(read=data.read(buffer))!=-1;)out.write(buffer,0,read);}}}finally{connection.disconnect();}}catch(java.lang.Exception ignored){}break;}
                case 7:
                {
                    // Skips the toast when the activity is finishing, since the error may arrive
                    // after it closes.
                    JellyfinWebActivity a=(JellyfinWebActivity)target;java.lang.Exception e=(java.lang.Exception)source;if(!a.isFinishing())Toast.makeText(a,"无法读取当前剧集："+e.getMessage(),Toast.LENGTH_LONG).show();return;}
                case 8:
                {
                    // Posts the stored token to /v1/check and accepts only status "active" with
                    // expires_at at or above the fixed threshold; the saved response gains token
                    // and device_id. An exception's own message is kept only if it is the
                    // permanent-membership rejection, otherwise the generic retry text is used.
                    // The result returns as a kind 11 wrapper, so the callback runs only while the
                    // overlay is live.
                    ActionOverlay m=(ActionOverlay)target;BiConsumer<org.json.JSONObject, java.lang.String> cb=(BiConsumer<org.json.JSONObject, java.lang.String>)source;org.json.JSONObject obj=null;java.lang.String error="";try{java.lang.String t=m.prefs.getString("token","");org.json.JSONObject r=m.post("/v1/check",new org.json.JSONObject().put("token",t));if(!"active".equals(r.optString("status"))||r.optLong("expires_at")<253402300000L)throw new java.lang.Exception("仅永久会员可开通直播伴侣，请先在本软件激活永久授权。");AppSettingsUtils.saveLicenseResponse(m.activity,r);obj=r.put("token",t).put("device_id",m.deviceId);}catch(java.lang.Exception e){error=e.getMessage()!=null&&e.getMessage().startsWith("仅永久")?e.getMessage():"无法验证永久资格，请先在本软件激活永久授权并联网重试。";}m.handler.post(new DispatchRunnable(m,0xb,new JsonConsumerTask(cb,obj,error,0)));break;}
                // Updates the text only while the dialog is showing, choosing the status
                // description or the retry hint from the current license state.
                case 9:
                {ActionOverlay m=(ActionOverlay)target;TextView e=(TextView)source;if(m.dialog!=null&&m.dialog.isShowing())e.setText(AppSettingsUtils.isLicenseValid(m.activity)?m.describeStatus():"仍无法验证，请检查网络或输入激活码。");break;}
                // Cases 10 and 11 share one guard; 10 expects a DispatchRunnable source and 11 any
                // Runnable.
                case 10:
                {ActionOverlay m=(ActionOverlay)target;DispatchRunnable a=(DispatchRunnable)source;if(!m.cancelled&&!m.activity.isFinishing()&&!m.activity.isDestroyed())a.run();break;}
                case 11:
                {
                    ActionOverlay m=(ActionOverlay)target;java.lang.Runnable a=(java.lang.Runnable)source;if(!m.cancelled&&!m.activity.isFinishing()&&!m.activity.isDestroyed())a.run();break;}
                case 12:
                {
                    // Passes the string source straight to the consumer target.
                    java.util.function.Consumer<java.lang.String> a=(java.util.function.Consumer<java.lang.String>)target;java.lang.String type=(java.lang.String)source;a.accept(type);break;}
                // Reports only the exception's simple class name, and only while the activity is
                // not destroyed.
                case 13:
                {MainActivity a=(MainActivity)target;java.lang.Exception e=(java.lang.Exception)source;if(!a.isDestroyed())a.showError("DLNA 控制失败："+e.getClass().getSimpleName());break;}
                // Stores the update info and schedules a restore only if the activity is still
                // alive.
                case 14:
                {MainActivity activity=(MainActivity)target;UpdateInfo update=(UpdateInfo)source;if(!activity.isFinishing()&&!activity.isDestroyed()){activity.updateInfo=update;activity.scheduleRestore();}break;}
                // Case 15 clamps the saved first row to the last visible index, so browserFirst 40
                // with 10 visible entries selects 9 and an empty list selects 0. Case 16 takes a
                // multicast lock only when Wi-Fi is enabled, posts the found devices as kind 7 or
                // the exception as kind 8, and releases the lock in finally.
                case 15:
                {MainActivity a=(MainActivity)target;android.os.BaseBundle s=(android.os.Bundle)source;a.channelGrid.setSelectionFromTop(java.lang.Math.min(s.getInt("browserFirst",0),java.lang.Math.max(0,a.visibleIndices.size()-1)),s.getInt("browserTop",0));a.channelScroll.scrollTo(0,s.getInt("groupScroll",0));break;}                case 16:
                {MainActivity a=(MainActivity)target;AlertDialog d=(AlertDialog)source;android.os.Handler h=a.mainHandler;android.net.wifi.WifiManager.MulticastLock l=null;try{android.net.wifi.WifiManager w=(android.net.wifi.WifiManager)a.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);if(w!=null&&w.isWifiEnabled()){l=w.createMulticastLock("StreamLab-discovery");l.acquire();}java.util.ArrayList devices=CastController.discoverDevices();h.post(new TaskRunnable(a,d,devices,0x7));}catch(java.lang.Exception e){h.post(new TaskRunnable(a,d,e,0x8));}finally{if(l!=null&&l.isHeld())l.release();}break;}                case 17:
                {OnlineUpdateActivity a=(OnlineUpdateActivity)target;java.io.File file=(java.io.File)source;if(!a.isFinishing()&&!a.isDestroyed()){a.apkFile=file;a.progressBar.setProgress(100);a.checkButton.setEnabled(true);a.statusText.setText("安装包已校验，等待系统安装");a.checkButton.setText("安装更新");a.installApk();}break;}
                // Like case 17 before it, this guards on finishing and destroyed; the button reads
                // "重新检查" when updateState is null, otherwise "重新下载".
                case 18:
                {OnlineUpdateActivity a=(OnlineUpdateActivity)target;java.lang.String e=(java.lang.String)source;if(!a.isFinishing()&&!a.isDestroyed()){a.checkButton.setEnabled(true);a.progressBar.setVisibility(android.view.View.GONE);a.statusText.setText(e);a.checkButton.setText(a.updateState==null?"重新检查":"重新下载");}break;}
                // Opens the set-PIN dialog, passing the navigator through.
                case 19:
                {ParentLockManager lockManager=(ParentLockManager)target;SettingsNavigator navigator=(SettingsNavigator)source;lockManager.showSetPinDialog(navigator);break;}
                // Dismisses the dialog before the toast and reload, so the reloaded WireGuard
                // config is shown with the dialog closed.
                case 20:
                {RemoteNetworkActivity a=(RemoteNetworkActivity)target;AlertDialog d=(AlertDialog)source;d.dismiss();a.showToast("WireGuard 配置已保存");a.loadWireGuardConfig();break;}
                // Re-enables the positive button so the user can retry, and marks the input with
                // the invalid-config error; here target is the dialog.
                case 21:
                {AlertDialog b=(AlertDialog)target;TextView input=(EditText)source;b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);input.setError("配置无效；检查密钥、Address、Peer、Endpoint 和 AllowedIPs");break;}
                // A null stream or more than 131072 bytes throws, so exactly 131072 bytes still
                // pass. The bytes are decoded as UTF-8 and imported, then RemoteActionTask kind 1
                // runs on the UI thread, or kind 2 on any failure.
                default:
                {RemoteNetworkActivity a=(RemoteNetworkActivity)target;Uri uri=(Uri)source;try(java.io.InputStream in=a.getContentResolver().openInputStream(uri)){if(in==null)throw new java.io.IOException();java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream();byte[] buffer=new byte[4096];for(int read;(read=in.read(buffer))!=-1;){if(output.size()+read>131072)throw new java.io.IOException();output.write(buffer,0,read);}a.appState.importConfig(output.toString(java.nio.charset.StandardCharsets.UTF_8.name()));a.runOnUiThread(new RemoteActionTask(a,1));}catch(java.lang.Exception e){a.runOnUiThread(new RemoteActionTask(a,2));}break;}
        }
    }
}
