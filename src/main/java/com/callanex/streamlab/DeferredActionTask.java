/*
 * Runnable that carries a context, a payload object and an int argument and interprets them by
 * kind: 0 reacts to a ZeroTier engine event in RemoteVpnService, 1 starts a VPN connection in a
 * given mode, 2 adopts a DLNA device as JellyfinWebActivity's cast target, 3 forwards a cast
 * failure code to MainActivity, and any other kind restores focus or scroll position in
 * PurchaseActivity. The caller must pair each kind with the matching context and payload types, or
 * the casts in run throw ClassCastException. Kinds 1 and 2 compare argument with a start id or
 * generation held by the target and drop stale tasks.
 */
package com.callanex.streamlab;

import android.content.ContextWrapper;
import android.net.VpnService;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.Locale;

/** 按 kind 分派到不同界面或服务的延迟任务 */
public final class DeferredActionTask implements Runnable {
	public final int kind;
	public final ContextWrapper context;
	public final Object payload;
	public final int argument;

	public DeferredActionTask(ContextWrapper context, Object payload, int argument, int kind) {
		this.kind = kind;
		this.context = context;
		this.payload = payload;
		this.argument = argument;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> {
				RemoteVpnService svc = (RemoteVpnService) context;
				ZtEngine engine = (ZtEngine) payload;
				int event = argument;
				// Events from an engine that is no longer the service's current one are ignored.
				if (engine == svc.zeroTierEngine) {
					// ZeroTier 事件：1 离线、4 身份冲突、2 在线
					if (event == 1) {
						RemoteVpnService.statusText = "ZeroTier · 节点离线，等待网络恢复";
					} else if (event == 4) {
						// An identity conflict aborts the connection and returns without a
						// refresh; any event other than 1, 2 or 4 still leads to a refresh.
						svc.abortConnection(svc.latestStartId, "ZeroTier 设备身份冲突，请断开后检查节点身份。");
						return;
					} else if (event == 2) {
						RemoteVpnService.statusText = engine.addresses().isEmpty()
								? "ZeroTier · 节点在线，等待网络授权及地址"
								: "ZeroTier · 隧道已建立";
					}
					svc.scheduleRefresh();
				}
			}
			case 1 -> {
				RemoteVpnService svc = (RemoteVpnService) context;
				String mode = (String) payload;
				int startId = argument;
				// A newer start request or a destroyed service makes this one obsolete.
				if (svc.destroyed || startId != svc.latestStartId) {
					return;
				}
				if (!AppSettingsUtils.hasFullAccess(svc)) {
					svc.abortConnection(startId, "远程组网授权已到期");
					return;
				}
				// Tears down the previous tunnel before the shared status and counters are reset
				// for the new attempt.
				svc.teardown();
				RemoteVpnService.activeMode = mode;
				RemoteVpnService.connecting = true;
				RemoteVpnService.statusText = "正在连接";
				RemoteVpnService.statusDetail = "";
				RemoteVpnService.bytesOut = RemoteVpnService.bytesIn = 0;
				svc.lastTickMillis = 0;
				svc.scheduleRefresh();

				try {
					// A non-null prepare result means the user has not yet granted VPN consent;
					// the throw routes to the common failure handler.
					if (VpnService.prepare(svc) != null) {
						throw new SecurityException("VPN authorization required");
					}
					RemoteConfigStore cfg = new RemoteConfigStore(svc, 1);
					// Any mode other than "wireguard" is treated as ZeroTier.
					if ("wireguard".equals(mode)) {
						Config wgTunnel = cfg.loadConfig();
						svc.wireGuardBackend = new GoBackend(svc.getApplicationContext());
						svc.wireGuardTunnel = new ServiceTunnel(svc, startId, 1);
						svc.wireGuardBackend.setState(svc.wireGuardTunnel, Tunnel.State.UP,
								wgTunnel);
						RemoteVpnService.statusText = "WireGuard 隧道已建立 · 等待握手";
						RemoteVpnService.statusDetail = "请播放频道以触发连接；没有握手不代表已连通家中网络。";
					} else {
						String nwId = cfg.context.getSharedPreferences("remote_network", 0).getString("zt_network", "");
						if (!RemoteConfigStore.isValidNetworkId(nwId)) {
							throw new IllegalArgumentException();
						}
						svc.zeroTierEngine = new ZtEngine(svc, nwId, svc);
						RemoteVpnService.statusDetail = String.format(Locale.ROOT,
								"设备 ID：%010x\n请在 ZeroTier 控制台授权此设备。",
								svc.zeroTierEngine.nodeId());
						// The node id is saved as ten zero-padded lowercase hex digits, the same
						// form shown in statusDetail.
						cfg.context.getSharedPreferences("remote_network", 0).edit().putString("zt_node", String.format(
								Locale.ROOT, "%010x", svc.zeroTierEngine.nodeId())).apply();
						RemoteVpnService.statusText = "ZeroTier · 请求网络配置";
					}
					svc.scheduleRefresh();
				} catch (Exception | LinkageError e) {
					svc.abortConnection(startId, "连接失败，请检查配置、网络及系统 VPN 授权。");
				}
			}
			case 2 -> {
				JellyfinWebActivity a2 = (JellyfinWebActivity) context;
				int gen = argument;
				DlnaDevice session = (DlnaDevice) payload;
				// A finishing activity or a newer cast generation means this device report is
				// stale.
				if (a2.isFinishing() || gen != a2.sessionGeneration) return;
				a2.castSession = session;
				JellyfinCastService.castSession = session;
				a2.casting = true;
				a2.updateCastButton();
				// Pauses the page's own video so playback continues only on the TV.
				if (a2.webView != null) {
					a2.webView.evaluateJavascript(
							"(function(){var v=document.querySelector('video');if(v)v.pause();})()", null);
				}
				Toast.makeText(a2, "电视已报告播放中", Toast.LENGTH_LONG).show();
			}
			case 3 -> {
				MainActivity activity = (MainActivity) context;
				ChannelInfo ch = (ChannelInfo) payload;
				int failureCode = argument;
				activity.handleCastFailure(ch, failureCode);
			}
			default -> {
				PurchaseActivity a4 = (PurchaseActivity) context;
				ScrollView s = (ScrollView) payload;
				int y = argument;
				// A pending note is a one-shot focus target: the view tagged with it gets focus
				// and the note is cleared; only without one is the scroll position restored.
				if (!a4.note.isEmpty()) {
					View target = a4.contentLayout.findViewWithTag(a4.note);
					if (target != null) {
						target.requestFocus();
					}
					a4.note = "";
				} else {
					s.scrollTo(0, y);
				}
			}
		}
	}

	public DeferredActionTask(JellyfinWebActivity activity, int generation, DlnaDevice session) {
		kind = 2;
		context = activity;
		argument = generation;
		payload = session;
	}
}
