/*
 * Keeps the parent PIN lock. It reads the lock switches, the PIN hash and the hidden or locked
 * channel and group sets from SharedPreferences, and it builds the PIN, set-PIN, progress, error
 * and backup-password dialogs. requestParentPin either runs the allowed action at once or shows a
 * single PIN dialog, and callers that arrive while that dialog is showing are queued rather than
 * given a new dialog. close, finishPending, reset and showProgress each bump a generation counter,
 * and isCurrent compares a saved token with it so that results arriving late are ignored.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

// Parent PIN lock state and its dialogs; {@code kind} selects how close() releases resources.
public final class ParentLockManager implements AutoCloseable {
	/**
	 * Static, so an unlock applies to every instance; reset clears it and the set-PIN confirmation
	 * in UiActionRunnable action 7 sets it.
	 */
	public static boolean parentUnlocked;

	/**
	 * 1 for the SharedPreferences constructor and 0 for the MainActivity one; close branches on it
	 * to decide what to release.
	 */
	public final int kind;
	public final Activity activity;
	/**
	 * Holds SharedPreferences for kind 1 and a ParentLockManager for kind 0; the lock checks cast
	 * it to SharedPreferences.
	 */
	public final Object prefs;
	public final java.util.concurrent.ExecutorService executor;
	public final android.os.Handler mainHandler;
	/**
	 * An ArrayList of Runnables for kind 1 and an EditorHolder for kind 0.
	 */
	public final Object pendingActions;
	/**
	 * Starts as an ArrayList of Runnables for kind 1; showBackupPasswordDialog replaces it with
	 * the AlertDialog it shows, which kind 0's close dismisses.
	 */
	public Object pendingCallbacks;
	public AlertDialog pinDialog;
	/**
	 * Token counter compared by isCurrent and by UiActionRunnable action 7 to tell stale work from
	 * current work.
	 */
	public int generation;
	public boolean closed;

	public ParentLockManager(Activity activity, SharedPreferences prefs) {
		kind = 1;
		mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
		executor = java.util.concurrent.Executors.newSingleThreadExecutor();
		pendingActions = new ArrayList<Runnable>();
		pendingCallbacks = new ArrayList<Runnable>();
		this.activity = activity;
		this.prefs = prefs;
	}

	/**
	 * The kind 0 instance leaves pendingCallbacks null until a backup-password dialog is shown,
	 * which is why close checks it for null.
	 */
	public ParentLockManager(MainActivity outer, ParentLockManager parentLock, EditorHolder editorHolder) {
		kind = 0;
		executor = java.util.concurrent.Executors.newSingleThreadExecutor();
		mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
		this.activity = outer;
		this.prefs = parentLock;
		this.pendingActions = editorHolder;
	}

	@Override
	public void close() {
		switch (kind) {
			case 0: {
				closed = true;
				// Bumping generation makes every token handed out earlier fail isCurrent, so
				// executor work that is still finishing cannot act on dialogs after close.
				generation++;
				if (pendingCallbacks != null) ((AlertDialog) pendingCallbacks).dismiss();
				dismissDialog();
				// shutdownNow interrupts the running task and drops queued ones;
				// removeCallbacksAndMessages(null) clears every runnable posted to the main
				// handler.
				executor.shutdownNow();
				mainHandler.removeCallbacksAndMessages(null);
				break;
			}
			default: {
				closed = true;
				((java.util.ArrayList<Runnable>) pendingActions).clear();
				((java.util.ArrayList<Runnable>) pendingCallbacks).clear();
				generation++;
				if (pinDialog != null) pinDialog.dismiss();
				executor.shutdownNow();
				mainHandler.removeCallbacksAndMessages(null);
				break;
			}
		}
	}

	public void finishPending(Runnable allowed) {
		generation++;
		java.util.ArrayList<Runnable> pendingCallbacks = (java.util.ArrayList<Runnable>) this.pendingCallbacks;
		// Iterating a copy after clearing lets a callback call requestParentPin again and add to
		// the live list without disturbing this loop.
		java.util.ArrayList<Runnable> pending = new java.util.ArrayList<>(pendingCallbacks);
		((java.util.ArrayList<Runnable>) pendingActions).clear();
		pendingCallbacks.clear();
		if (allowed != null) allowed.run();
		for (Runnable callback : pending) callback.run();
	}

	public void dismissDialog() {
		if (pinDialog != null) {
			pinDialog.dismiss();
			pinDialog = null;
		}
	}

	public boolean isAppOrChannelLocked(ChannelInfo channel) {
		// Locked only when the feature is on with a valid PIN and no unlock is active; then either
		// the whole-app switch or a lock on the channel or its group is enough.
		return isParentEnabled() && !parentUnlocked
				&& (((SharedPreferences) prefs).getBoolean("parent_lock_app", false) || isChannelLocked(channel));
	}

	public boolean isParentEnabled() {
		// Requiring hasPin means a switched-on lock counts only once a valid PIN hash is stored.
		return ((SharedPreferences) prefs).getBoolean("parent_enabled", false) && hasPin();
	}

	public boolean hasPin() {
		return StreamHelpers.isValidPinHash(((SharedPreferences) prefs).getString("parent_pin_hash", ""));
	}

	public boolean isChannelLocked(ChannelInfo channel) {
		if (channel == null) return false;
		SharedPreferences prefs = (SharedPreferences) this.prefs;
		String key = channel.url;
		// Channels are keyed by URL, and a channel is also locked when its group name is in
		// parent_groups; a null channel counts as unlocked.
		return isParentEnabled() && (prefs.getStringSet("parent_channels", Collections.emptySet()).contains(key)
				|| prefs.getStringSet("parent_groups", Collections.emptySet()).contains(channel.group));
	}

	public boolean isVisible(ChannelInfo channel) {
		SharedPreferences prefs = (SharedPreferences) this.prefs;
		String key = channel.url;
		Set<String> hidden = prefs.getStringSet("hidden_channels", Collections.emptySet());
		Set<String> groups = prefs.getStringSet("hidden_groups", Collections.emptySet());
		boolean hideLocked = isParentEnabled() && prefs.getBoolean("parent_hide_locked", false);
		// Channels or groups hidden explicitly stay hidden even after an unlock, while locked ones
		// are hidden only with parent_hide_locked on and only until parentUnlocked is set.
		return !hidden.contains(key) && !groups.contains(channel.group)
				&& (!hideLocked || !isChannelLocked(channel) || parentUnlocked);
	}

	/**
	 * Example: showProgress returns token 5; if reset or close runs meanwhile, generation becomes
	 * 6 (and closed may be set), so a result carrying 5 is dropped.
	 */
	public boolean isCurrent(int token) {
		return !closed && !((MainActivity) activity).isDestroyed() && token == generation;
	}

	public void requestParentPin(String reason, boolean requireForBackOrScreenOff, Runnable allowed, Runnable back) {
		java.util.ArrayList<Runnable> pendingCallbacks = ((java.util.ArrayList<Runnable>) this.pendingCallbacks);
		java.util.ArrayList<Runnable> pendingActions = ((java.util.ArrayList<Runnable>) this.pendingActions);
		if (closed) return;
		// Runs allowed immediately when no PIN is stored, an unlock is active, or the lock is off
		// and this request does not insist on it; with requireForBackOrScreenOff true, an existing
		// PIN is asked for even while parent_enabled is false.
		if (!hasPin() || parentUnlocked || !requireForBackOrScreenOff && !isParentEnabled()) {
			allowed.run();
			return;
		}
		if (pinDialog != null && pinDialog.isShowing()) {
			// Concurrent callers share the current verification instead of
			// replacing its dialog.
			pendingActions.add(allowed);
			if (back != null) pendingCallbacks.add(back);
			return;
		}
		// A fresh dialog starts with empty queues, so callbacks left over from an earlier dialog
		// are never run.
		pendingActions.clear();
		pendingCallbacks.clear();
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		int p = DialogBuilder.dp(activity, 18);
		box.setPadding(p, p, p, p);
		TextView tv = new TextView(activity);
		tv.setText(reason);
		box.addView(tv);
		EditText pin = createPinField(StringResources.localize(activity, "4～8位家长PIN"));
		box.addView(pin);
		DialogBuilder builder = new DialogBuilder(activity);
		builder.setStyledTitle(StringResources.localize(activity, "家长验证"));
		// The positive button gets a null listener at build time and its real handler only after
		// show, because getButton returns the button only once the dialog is shown and a listener
		// set that way replaces the default dismiss-on-click.
		pinDialog = builder.setView(box)
				.setPositiveButton(StringResources.localize(activity, "解锁"), null)
				.setNegativeButton(StringResources.localize(activity, "取消"), new DialogClickHandler(this, 7, back)).create();
		// Cancelling and the negative button both route back through their listeners; the dismiss
		// listener gets tag 0 here and tag 1 in showSetPinDialog.
		pinDialog.setOnCancelListener(new PinDialogCancelListener(this, back));
		pinDialog.setOnDismissListener(new PinDialogDismissListener(this, pinDialog, 0));
		pinDialog.show();
		pinDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(new DialogActionListener(this, pin, pinDialog, allowed, 0));
	}

	/**
	 * Uses the same after-show button wiring as requestParentPin; PinConfirmListener receives both
	 * fields and onSuccess.
	 */
	public void showSetPinDialog(Runnable onSuccess) {
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		int p = DialogBuilder.dp(activity, 18);
		box.setPadding(p, p, p, p);
		EditText pin = createPinField(StringResources.localize(activity, "新PIN（4～8位数字）"));
		EditText confirm = createPinField(StringResources.localize(activity, "再次输入PIN"));
		box.addView(pin);
		box.addView(confirm);
		DialogBuilder builder = new DialogBuilder(activity);
		builder.setStyledTitle(StringResources.localize(activity, hasPin() ? "修改家长PIN" : "设置家长PIN"));
		pinDialog = builder.setView(box).setPositiveButton(StringResources.localize(activity, "保存"), null)
				.setNegativeButton(StringResources.localize(activity, "取消"), null).create();
		pinDialog.setOnDismissListener(new PinDialogDismissListener(this, pinDialog, 1));
		pinDialog.show();
		pinDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(new PinConfirmListener(this, pin, confirm, pinDialog, onSuccess));
	}

	/**
	 * A numeric password field capped at 8 characters by a LengthFilter; the 4-digit minimum in
	 * the hint is not checked here.
	 */
	public EditText createPinField(String hint) {
		EditText field = new EditText(activity);
		field.setTextSize(DeviceHelper.getSdkTextSize(field.getContext(), 14));
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		field.setSingleLine();
		field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(8)});
		return field;
	}

	/**
	 * Unlike close, reset leaves the instance usable: it drops the unlock and the queued
	 * callbacks, and bumps generation so earlier tokens go stale.
	 */
	public void reset() {
		((java.util.ArrayList<Runnable>) pendingActions).clear();
		((java.util.ArrayList<Runnable>) pendingCallbacks).clear();
		parentUnlocked = false;
		generation++;
		if (pinDialog != null) {
			pinDialog.dismiss();
			pinDialog = null;
		}
	}

	/**
	 * The returned token is the new generation; callers hand it to isCurrent when their work ends.
	 * The dialog cannot be cancelled and is stored in pinDialog, so dismissDialog, showError or
	 * close can remove it.
	 */
	public int showProgress(String title) {
		MainActivity outer = (MainActivity) activity;
		generation++;
		final int signatureToken = generation;
		LinearLayout p = new LinearLayout(outer);
		p.setOrientation(LinearLayout.VERTICAL);
		int pp = DialogBuilder.dp(outer, 20);
		p.setPadding(pp, pp, pp, pp);
		ProgressBar bar = new ProgressBar(outer, null, android.R.attr.progressBarStyleHorizontal);
		bar.setIndeterminate(true);
		bar.setIndeterminateTintList(ColorStateList.valueOf(AppSettingsUtils.getPalette(outer).accent));
		p.addView(bar, new LinearLayout.LayoutParams(-1, DialogBuilder.dp(outer, 8)));
		TextView text = new TextView(outer);
		text.setText(StringResources.localize(outer, "正在处理，请稍候…"));
		text.setPadding(0, pp, 0, 0);
		p.addView(text);
		DialogBuilder builder = new DialogBuilder(outer);
		builder.setDialogTitle(title);
		pinDialog = builder.setView(p).setCancelable(false).create();
		pinDialog.show();
		return signatureToken;
	}

	public void showError(String message) {
		MainActivity ui = (MainActivity) activity;
		// Does nothing after close or once the activity is destroyed, so late failures show no
		// dialog on a dead screen.
		if (closed || ui.isDestroyed()) return;
		// Removes whatever pinDialog holds, such as the progress dialog, before the message
		// appears; the message dialog itself is not stored.
		dismissDialog();
		DialogBuilder builder = new DialogBuilder(ui);
		builder.setDialogTitle("操作未完成");
		builder.setMessage(message)
				.setPositiveButton(StringResources.localize(ui, "关闭"), null).show();
	}

	/**
	 * The password field accepts up to 128 characters. The dialog is kept in pendingCallbacks so
	 * that close can dismiss it, and PasswordConfirmListener, attached after show, handles
	 * confirmation with the decrypt flag and action.
	 */
	public void showBackupPasswordDialog(String title, boolean decrypt, ListItemAction action) {
		MainActivity outer = (MainActivity) activity;
		EditText input = new EditText(outer);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setSingleLine();
		input.setHint(StringResources.localize(outer, decrypt ? "输入此备份的密码" : "留空则不加密；设置密码至少6位"));
		input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(128)});
		LinearLayout p = new LinearLayout(outer);
		p.setOrientation(LinearLayout.VERTICAL);
		int pad = DialogBuilder.dp(outer, 18);
		p.setPadding(pad, pad, pad, pad);
		p.addView(input);
		TextView tip = new TextView(outer);
		tip.setText("文件可能包含订阅地址、鉴权参数及家长PIN校验数据，请保存在私密位置。");
		p.addView(tip);
		DialogBuilder builder = new DialogBuilder(outer);
		builder.setDialogTitle(title);
		AlertDialog dialog = builder.setView(p)
				.setPositiveButton(StringResources.localize(outer, decrypt ? "解密" : "导出"), null)
				.setNegativeButton(StringResources.localize(outer, "取消"), null).create();
		pendingCallbacks = dialog;
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PasswordConfirmListener(this, input, decrypt, dialog, action));
	}
}
