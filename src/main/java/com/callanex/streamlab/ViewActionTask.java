/*
 * A Runnable with four untyped slots whose meaning depends on the type code. Each case casts the
 * slots to what it expects, so the constructor arguments must match the code. Several codes chain
 * work: case 1 fetches a Jellyfin item and posts case 2 to the UI thread to open the skip-seconds
 * dialog. Case 3 sends a request and posts the result through the overlay's handler, case 4 checks
 * an activation code and queues it on the overlay's executor, and case 6 submits a network code
 * and posts success or failure. Case 0 fits a dialog's scroll area, and case 5 loads a channel
 * logo.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.json.JSONObject;

import app.media.JellyfinClient;

public final class ViewActionTask implements Runnable {
    public final int type;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object quaternary;

    /**
     * The argument order here is secondary, then primary, which differs from the field order.
     */
    public ViewActionTask(Object secondary, Object primary, Object tertiary, Object quaternary, int type) {
        this.type = type;
        this.secondary = secondary;
        this.primary = primary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    /**
     * Type 5: load a channel logo into the given image and text views.
     */
    public ViewActionTask(MainActivity primary, ChannelInfo secondary, ImageView tertiary, TextView quaternary) {
        this.type = 5;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    /**
     * Type 6: submit a network code and report the result back to the dialog.
     */
    public ViewActionTask(RemoteNetworkActivity primary, String tertiary, AlertDialog secondary, EditText quaternary) {
        this.type = 6;
        this.primary = primary;
        this.tertiary = tertiary;
        this.secondary = secondary;
        this.quaternary = quaternary;
    }

    @Override
    public final void run() {
        int type = this.type;
        Object quaternary = this.quaternary;
        Object tertiary = this.tertiary;
        Object primary = this.primary;
        Object secondary = this.secondary;
        switch (type) {
            case 0:
                AlertDialog dialog = (AlertDialog) secondary;
                MainActivity activity = (MainActivity) primary;
                LinearLayout linearLayout = (LinearLayout) tertiary;
                ScrollView scrollView = (ScrollView) quaternary;
                // Shrink the scroll area so the whole dialog fits into its window
                int height = dialog.getWindow().getDecorView().getHeight();
                // Allowed scroll height is the window height minus the fixed part of the layout
                // minus 150dp, but never below 32dp. Example at density 2: window 1800px and
                // layout 1500px with a 1200px scroll leave 300px fixed; 1800-300-300 gives 1200,
                // so the scroll keeps its height.
                int max = Math.max(DialogBuilder.dpToPx(activity, 32), (height - (linearLayout.getHeight() - scrollView.getHeight())) - DialogBuilder.dpToPx(activity, 150));
                // The scroll area is only ever shrunk here, never enlarged.
                if (scrollView.getHeight() > max) {
                    ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                    layoutParams.height = max;
                    scrollView.setLayoutParams(layoutParams);
                }
                return;
            case 1:
                JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) secondary;
                JellyfinClient jellyfinClient = (JellyfinClient) primary;
                String itemId = (String) tertiary;
                String currentBase = (String) quaternary;
                try {
                    org.json.JSONObject item = jellyfinClient.fetchItem(itemId);
                    String itemType = item.optString("Type");
                    String seriesId = "";
                    // A series uses its own id and name. An episode uses its SeriesId and
                    // SeriesName, with a fixed fallback title. Any other type leaves the id empty
                    // and fails.
                    if ("Series".equals(itemType)) {
                        seriesId = item.optString("Id");
                    } else if ("Episode".equals(itemType)) {
                        seriesId = item.optString("SeriesId");
                    }
                    if (seriesId.isEmpty()) {
                        // This message takes the same path as fetch failures, code 7 of
                        // DispatchRunnable.
                        throw new IllegalArgumentException("请打开电视剧或具体剧集设置");
                    }
                    // currentBase is passed along so that case 2 can tell whether the server
                    // changed before the dialog opens.
                    jellyfinWebActivity.runOnUiThread(new ViewActionTask(jellyfinWebActivity, currentBase, seriesId, "Series".equals(itemType) ? item.optString("Name") : item.optString("SeriesName", "本剧"), 2));
                    return;
                } catch (Exception e) {
                    jellyfinWebActivity.runOnUiThread(new DispatchRunnable(jellyfinWebActivity, 7, e));
                    return;
                }
            case 2:
                JellyfinWebActivity webActivity = (JellyfinWebActivity) secondary;
                String expectedBase = (String) primary;
                String targetSeriesId = (String) tertiary;
                String seriesTitle = (String) quaternary;
                // Skip the dialog if the activity is gone or the server changed meanwhile
                if (!webActivity.isFinishing() && expectedBase.equals(webActivity.serverBase)) {
                    LinearLayout container = new LinearLayout(webActivity);
                    container.setOrientation(LinearLayout.VERTICAL);
                    container.setPadding(DialogBuilder.dpToPx(webActivity, 20), DialogBuilder.dpToPx(webActivity, 8), DialogBuilder.dpToPx(webActivity, 20), DialogBuilder.dpToPx(webActivity, 8));
                    TextView hintView = new TextView(webActivity);
                    hintView.setText("秒数仅用于这部剧的所有集。填 0 关闭；最多 900 秒。片尾从影片结束前指定秒数开始跳至结尾。");
                    container.addView(hintView);
                    EditText introInput = new EditText(webActivity);
                    // The number class lets only digits be typed.
                    introInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    introInput.setSingleLine(true);
                    introInput.setHint("片头秒数");
                    // Prefilled with the seconds stored under this series' ":intro" key; the outro
                    // field below uses ":outro".
                    introInput.setText(String.valueOf(webActivity.getSkipSeconds(targetSeriesId, ":intro")));
                    container.addView(introInput);
                    EditText outroInput = new EditText(webActivity);
                    outroInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    outroInput.setSingleLine(true);
                    outroInput.setHint("片尾秒数");
                    outroInput.setText(String.valueOf(webActivity.getSkipSeconds(targetSeriesId, ":outro")));
                    container.addView(outroInput);
                    DialogBuilder dialogBuilder = new DialogBuilder(webActivity);
                    dialogBuilder.setStyledTitle("《" + seriesTitle + "》跳片头片尾");
                    // Saving both fields for the series is left to SkipTimesSaveListener; cancel
                    // only dismisses.
                    dialogBuilder.setView(container).setPositiveButton("保存", new SkipTimesSaveListener(webActivity, introInput, outroInput, targetSeriesId)).setNegativeButton("取消", null).show();
                    return;
                }
                return;
            case 3:
                ActionOverlay licenseManager = (ActionOverlay) secondary;
                String endpoint = (String) primary;
                org.json.JSONObject requestBody = (org.json.JSONObject) tertiary;
                BiConsumer callback = (BiConsumer) quaternary;
                org.json.JSONObject response = null;
                String error = "";
                try {
                    // A failure leaves response null and stores a description of the error
                    // instead. The callback is posted in both outcomes.
                    response = licenseManager.post(endpoint, requestBody);
                } catch (Exception requestError) {
                    error = ActionOverlay.describeError(requestError);
                }
                licenseManager.handler.post(new DispatchRunnable(licenseManager, 11, new JsonConsumerTask(callback, response, error, 1)));
                return;
            case 4:
                ActionOverlay activationManager = (ActionOverlay) secondary;
                EditText codeInput = (EditText) primary;
                AtomicBoolean busy = (AtomicBoolean) tertiary;
                TextView statusView = (TextView) quaternary;
                // The code is trimmed and uppercased with Locale.ROOT, so " sl-ab12 " passes the
                // prefix check as "SL-AB12".
                String code = codeInput.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (!code.startsWith("SL-")) {
                    codeInput.setError("请使用映流 StreamLab SL 激活码");
                    return;
                } else {
                    // compareAndSet makes a second tap do nothing while an activation is still
                    // running. The busy flag is handed to the result handler.
                    if (busy.compareAndSet(false, true)) {
                        // 0 is View.VISIBLE.
                        statusView.setVisibility(0);
                        statusView.setText("正在激活…");
                        ActivationResultHandler activationResultHandler = new ActivationResultHandler(activationManager, busy, statusView);
                        activationManager.executor.execute(new TaskRunnable(activationManager, code, activationResultHandler, 5));
                        return;
                    }
                    return;
                }
            case 5:
                MainActivity mainActivity = (MainActivity) primary;
                ChannelInfo channelInfo = (ChannelInfo) secondary;
                // The channel's extra field is the logo source; the text view is passed along with
                // the image view.
                mainActivity.logoLoader.load(channelInfo.extra, (ImageView) tertiary, (TextView) quaternary);
                return;
            case 6:
                RemoteNetworkActivity remoteNetworkActivity = (RemoteNetworkActivity) primary;
                String networkCode = (String) tertiary;
                AlertDialog alertDialog = (AlertDialog) secondary;
                EditText codeField = (EditText) quaternary;
                try {
                    // On success, code 20 runs with the dialog. Any exception sends code 21 with
                    // the input field instead.
                    remoteNetworkActivity.appState.submit(networkCode);
                    remoteNetworkActivity.runOnUiThread(new DispatchRunnable(remoteNetworkActivity, 20, alertDialog));
                    return;
                } catch (Exception submitError) {
                    remoteNetworkActivity.runOnUiThread(new DispatchRunnable(alertDialog, 21, codeField));
                    return;
                }
        }
    }
}
