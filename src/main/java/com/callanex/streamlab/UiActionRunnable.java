/*
 * Carries one deferred action, picked by action, with four loosely typed slots (target, text,
 * extra, payload) and an int. Each case casts the slots to the types it expects, and the
 * constructors differ in which argument fills which slot. Actions 2 and 4 do network work and
 * report back through runOnUiThread, with action 2 posting action 3 to apply its result. Most
 * cases first check that the target screen is still alive and that the token still matches, so
 * results from an older session are dropped.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.media.JellyfinClient;
import java.io.Serializable;

// Runs one of several deferred UI or background actions; {@code action} selects which one.
public final class UiActionRunnable implements Runnable {
	public final int action;
	public final Object target;
	/**
	 * Generation token for actions 1 to 5 and 7, but the scroll offset for actions 0 and 6.
	 */
	public final int generation;
	public final Object text;
	public final Object extra;
	public final Object payload;

	public UiActionRunnable(Activity target, int generation, String text, Object extra, Serializable payload,
	                        int action) {
		this.action = action;
		this.target = target;
		this.generation = generation;
		this.text = text;
		this.extra = extra;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (action) {
			case 0: {
				final SettingsScreen outer = (SettingsScreen) target;
				LinearLayout rootLayout = (LinearLayout) extra;
				String anchorTag = (String) text;
				ScrollView scrollView = (ScrollView) payload;
				int scrollY = generation;
				// Skips the restore when the settings screen has rebuilt its root layout or its
				// dialog has closed; otherwise it focuses the view tagged anchorTag and scrolls to
				// scrollY.
				if (outer.rootLayout != rootLayout || !outer.dialog.isShowing()) {
					break;
				}
				if (anchorTag != null) {
					View target = rootLayout.findViewWithTag(anchorTag);
					if (target != null) target.requestFocus();
				}
				scrollView.scrollTo(0, scrollY);
				break;
			}
			case 1: {
				final JellyfinWebActivity outer1 = (JellyfinWebActivity) target;
				int generation = this.generation;
				java.util.ArrayList<DlnaDevice> devices = (java.util.ArrayList<DlnaDevice>) extra;
				String serverBase = (String) text;
				String itemId = (String) payload;
				if (outer1.isFinishing() || generation != outer1.sessionGeneration) break;
				// With no DLNA device found, the local relay server is stopped before the message
				// is shown.
				if (devices.isEmpty()) {
					LocalRelayServer.stop(outer1);
					outer1.showCastMessage("没有发现 DLNA 接收端，请确认手机和电视在同一局域网。");
					break;
				}
				String[] names = new String[devices.size()];
				for (int i = 0; i < names.length; i++) names[i] = devices.get(i).name;
				DialogBuilder builder = new DialogBuilder(outer1);
				builder.setDialogTitle("选择 DLNA 电视");
				builder.setItems(names,
					       new ChoiceClickListener2(outer1, devices, serverBase, itemId, generation)).setNegativeButton("取消",
					       new DialogOptionClick(outer1, 2)).show();
				break;
			}
			case 2: {
				final JellyfinWebActivity outer2 = (JellyfinWebActivity) target;
				JellyfinClient auth = (JellyfinClient) extra;
				String itemId = (String) text;
				int generation = this.generation;
				String serverBase = (String) payload;
				// Runs off the UI thread. For an episode with a non-empty SeriesId it posts action
				// 3, and any failure, including a network error, is silently ignored, leaving the
				// skip times untouched.
				try {
					org.json.JSONObject detail = auth.fetchItem(itemId);
					if ("Episode".equals(detail.optString("Type"))) {
						String seriesId = detail.optString("SeriesId");
						if (!seriesId.isEmpty())
							outer2.runOnUiThread(new UiActionRunnable(outer2, generation, itemId, (Object) serverBase,
									(Serializable) seriesId, 3));
					}
				} catch (Exception ignored) {
				}
				break;
			}
			case 3: {
				final JellyfinWebActivity outer3 = (JellyfinWebActivity) target;
				int generation = this.generation;
				String itemId = (String) text;
				String serverBase = (String) extra;
				String seriesId = (String) payload;
				// Applies the series only if the same item on the same server is still playing
				// under the same state version; if the user has moved to another item,
				// playingItemId differs and nothing changes.
				if (generation == outer3.stateVersion && itemId.equals(outer3.playingItemId) && serverBase.equals(outer3.serverBase)) {
					outer3.playingSeriesId = seriesId;
					// introSeconds receives the series' ":intro" value and outroSeconds receives its
					// ":outro" value.
					outer3.introSeconds = outer3.getSkipSeconds(seriesId, ":intro");
					outer3.outroSeconds = outer3.getSkipSeconds(seriesId, ":outro");
				}
				break;
			}
			case 4: {
				final JellyfinWebActivity outer4 = (JellyfinWebActivity) target;
				String mediaUrl = (String) text;
				String itemId = (String) extra;
				DlnaDevice device = (DlnaDevice) payload;
				int generation = this.generation;
				try {
					// Wraps the media URL and item id in a ChannelInfo so CastController can send
					// them to the chosen device; success and failure are both reported on the UI
					// thread, tagged with generation.
					ChannelInfo cast = new ChannelInfo(mediaUrl, itemId, "", "", "Jellyfin", "");
					CastController.castMedia(device, cast, "", new ChangeCallback(outer4, generation, 1));
					outer4.runOnUiThread(new DeferredActionTask(outer4, generation, device));
				} catch (Exception e) {
					outer4.runOnUiThread(new ErrorTask(outer4, generation, e, 2));
				}
				break;
			}
			case 5: {
				final MainActivity outer5 = (MainActivity) target;
				int generation = this.generation;
				String source = (String) text;
				ConnectProgressTask progress = (ConnectProgressTask) extra;
				Exception e = (Exception) payload;
				// Dropped when destroyCounter has moved on since the update began or the activity
				// is gone; otherwise the failed attempt is recorded and the old list is kept.
				if (generation != outer5.destroyCounter || outer5.isDestroyed()) break;
				outer5.applyPendingEdit(generation);
				new PlaylistSourceStore(outer5, 1).recordAttempt(source, "更新失败，保留上次可用列表", false);
				progress.showError("播放列表更新失败：" + e.getClass().getSimpleName() + "，已保留原列表");
				break;
			}
			case 6: {
				final MainActivity outer6 = (MainActivity) target;
				LinearLayout playlistLayout = (LinearLayout) extra;
				String anchorTag = (String) text;
				ScrollView scrollView = (ScrollView) payload;
				int scrollY = generation;
				// Same restore as action 0, but it checks only that the bottom layout is still the
				// one that was captured.
				if (outer6.bottomLayout != playlistLayout) break;
				if (anchorTag != null) {
					View target = playlistLayout.findViewWithTag(anchorTag);
					if (target != null) target.requestFocus();
				}
				scrollView.scrollTo(0, scrollY);
				break;
			}
			case 7: {
				final ParentLockManager outer = (ParentLockManager) target;
				int generation = this.generation;
				AlertDialog dialog = (AlertDialog) extra;
				String pinHash = (String) text;
				Runnable pendingAction = (Runnable) payload;
				// Commits the new PIN hash only while the manager is open, no reset, finish or
				// close has bumped its generation, and the dialog is still showing. It also
				// enables the lock and the settings lock and clears the failure and block-until
				// records.
				if (outer.closed || generation != outer.generation || !dialog.isShowing()) break;
				((SharedPreferences) outer.prefs).edit().putString("parent_pin_hash", pinHash)
						.putBoolean("parent_enabled", true)
						.putBoolean("parent_lock_settings", true)
						.remove("parent_failures").remove("parent_blocked_until").apply();
				ParentLockManager.parentUnlocked = true;
				dialog.dismiss();
				pendingAction.run();
				break;
			}
		}
	}

	/**
	 * Builds action 2 (series lookup) from its named arguments.
	 */
	public UiActionRunnable(JellyfinWebActivity target, JellyfinClient auth, String itemId, int generation, String serverBase) {
		this.action = 2;
		this.target = target;
		this.extra = auth;
		this.text = itemId;
		this.generation = generation;
		this.payload = serverBase;
	}

	/**
	 * Builds action 4 (DLNA cast) from its named arguments.
	 */
	public UiActionRunnable(JellyfinWebActivity target, String mediaUrl, String itemId, DlnaDevice device, int generation) {
		this.action = 4;
		this.target = target;
		this.text = mediaUrl;
		this.extra = itemId;
		this.payload = device;
		this.generation = generation;
	}

	/**
	 * Here the text slot must be a String, whereas the last constructor accepts any Object and
	 * takes generation after the slots.
	 */
	public UiActionRunnable(Object target, int generation, Object extra, String text, Object payload, int action) {
		this.action = action;
		this.target = target;
		this.generation = generation;
		this.extra = extra;
		this.text = text;
		this.payload = payload;
	}

	public UiActionRunnable(Object target, Object extra, Object text, Object payload, int generation, int action) {
		this.action = action;
		this.target = target;
		this.extra = extra;
		this.text = text;
		this.payload = payload;
		this.generation = generation;
	}
}
