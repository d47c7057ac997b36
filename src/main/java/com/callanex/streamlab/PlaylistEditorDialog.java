/*
 * Builds and runs the dialog that creates a new M3U playlist source or edits an existing one, laid
 * out differently for TV and phone. The constructor assembles a header, a scrolling body and an
 * advanced section, reading the saved User-Agent, update interval, EPG flag and update status from
 * PlaylistSourceStore, keyed by the playlist URL. The create helpers append each field or row to
 * whatever view container currently points to, so the constructor switches container from the body
 * to the advanced section partway through. A text snapshot of the editable state is taken once
 * building ends and compared again in requestClose to decide whether to ask before discarding.
 */
package com.callanex.streamlab;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class PlaylistEditorDialog {
    public final MainActivity activity;
    public final BackDialog dialog;
    public final ActivityRef callbacks;
    public final ThemePalette theme;
    public final String initialSnapshot;
    public final EditText nameField;
    public final EditText urlField;
    public final Switch userAgentSwitch;
    public final EditText userAgentField;
    public final TextView updateIntervalLabel;
    public final Switch epgSwitch;
    /**
     * Target view for createInputField and createRow; it must be set before either is called.
     */
    public LinearLayout container;
    /**
     * Set at build time to whether the advanced section starts visible.
     */
    public boolean advancedVisible;
    /**
     * Days between automatic updates: 7 is shown as weekly, 1 as daily, and any other value as
     * manual; file sources are forced to 0.
     */
    public int updateInterval;

    public PlaylistEditorDialog(MainActivity activity, SourceEntry source, String initialUrl, ActivityRef callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        ThemePalette palette = AppSettingsUtils.getPalette(activity);
        int secondaryTextColor = palette.textSecondary;
        this.theme = palette;

        // The window style is picked from AppSettingsUtils.themeStyles by the saved theme index.
        BackDialog dialog = new BackDialog(this, activity, AppSettingsUtils.themeStyles[AppSettingsUtils.getThemeIndex(activity)], 1);
        this.dialog = dialog;
        // Feature 1 is Window.FEATURE_NO_TITLE, so the custom header stands in for the system
        // title; it has to be requested before setContentView.
        dialog.requestWindowFeature(1);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(1);
        GradientDrawable background = new GradientDrawable();
        background.setColor(palette.background);
        // Corners are rounded by 6dp only on TV, where resizeWindow shrinks the window; on phones
        // they stay square.
        background.setCornerRadius(DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 6 : 0));
        root.setBackground(background);
        root.setOnApplyWindowInsetsListener(new WindowInsetsHandler(1));

        LinearLayout header = new LinearLayout(activity);
        // Gravity 16 centres the back button, the title and the save button vertically.
        header.setGravity(16);
        header.setPadding(DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 8 : 0), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 6 : 0), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 8 : 0), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 6 : 0));
        header.addView(createButton(StringResources.localize(activity, "返回"), new PlaylistDialogAction(this, 2)));

        String title = StringResources.localize(activity, source == null ? "新建 M3U 播放列表" : "编辑播放列表");
        TextView titleView = createLabel(DeviceHelper.isTvLayout(activity) ? 17 : 20, title);
        titleView.setTextSize(DeviceHelper.isTvLayout(activity) ? 24.0f : 20.0f);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take whatever space is left between the back and
        // save buttons.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        header.addView(createButton(StringResources.localize(activity, "保存"), new PlaylistDialogAction(this, 3)));
        root.addView(header);

        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setBackgroundColor(palette.surface);
        content.setOrientation(1);
        // The name and URL fields created next land in this scrolling body.
        container = content;
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(content);
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // defaultUrl keys every store lookup below: a new playlist uses initialUrl and an existing
        // one its label, while the existing source's detail fills the name.
        String defaultUrl = source == null ? initialUrl : source.label;
        nameField = createInputField(StringResources.localize(activity, "播放列表名称"), source == null ? "" : source.detail, false);
        nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});

        // Only an existing file source gets the local-file label; new playlists and URL sources
        // are labelled M3U URL.
        String urlLabel = (source == null || !source.kind.equals("file")) ? "M3U URL" : StringResources.localize(activity, "本地文件");
        urlField = createInputField(urlLabel, defaultUrl, true);
        if (source != null && source.kind.equals("file")) {
            // Removing the key listener stops typing into a file source's path.
            urlField.setKeyListener(null);
        }
        urlField.setHint(StringResources.localize(activity, "http:// 或 https://"));
        urlField.setOnFocusChangeListener(new FocusListener(2, this));

        // On TV the attach button sits above the advanced toggle; on phones it is added near the
        // end, after the advanced section.
        if (DeviceHelper.isTvLayout(activity) && source == null) {
            content.addView(createButton(StringResources.localize(activity, "附加本地 M3U 文件"), new MainActivityTask(callbacks, 1)));
        }

        // advanced settings section
        LinearLayout advancedSection = new LinearLayout(activity);
        advancedSection.setOrientation(1);
        // A new playlist on TV starts with the advanced section collapsed (▾); every other case
        // starts expanded (▴), and advancedVisible and the visibility follow the same test.
        String advancedLabel = source == null && DeviceHelper.isTvLayout(activity) ? "高级设置  ▾" : "高级设置  ▴";
        Button advancedButton = createButton(StringResources.localize(activity, advancedLabel), new ResponseHandler(0));
        advancedVisible = !(source == null && DeviceHelper.isTvLayout(activity));
        advancedSection.setVisibility(advancedVisible ? 0 : 8);
        // This listener replaces the one createButton installed, and it receives the section and
        // the button.
        advancedButton.setOnClickListener(new DialogClickListener(this, advancedSection, advancedButton, 4));
        content.addView(advancedButton, new LinearLayout.LayoutParams(-1, -2));
        content.addView(advancedSection, new LinearLayout.LayoutParams(-1, -2));
        // From here on every createRow and createInputField result goes into the advanced section,
        // including the User-Agent and interval rows.
        container = advancedSection;

        // user-agent
        PlaylistSourceStore store = new PlaylistSourceStore(activity, 1);
        String savedUa = store.getUserAgent(defaultUrl);
        userAgentSwitch = new Switch(activity);
        // The default-agent switch starts on when no custom agent is saved for this URL.
        userAgentSwitch.setChecked(savedUa.isEmpty());
        // The switch takes no focus, so the clickable row is the focus target.
        userAgentSwitch.setFocusable(false);
        userAgentSwitch.setThumbTintList(ColorStateList.valueOf(palette.accent));
        LinearLayout uaRow = createRow(StringResources.localize(activity, "使用默认 User-Agent"));
        uaRow.addView(userAgentSwitch);
        uaRow.setFocusable(true);
        uaRow.setClickable(true);
        uaRow.setOnClickListener(new RowClickListener(this, 0));

        userAgentField = createInputField(StringResources.localize(activity, "自定义 User-Agent"), savedUa, false);
        userAgentField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // The field's enabled state is set before the change listener is attached, so the listener
        // is not involved in the starting state.
        userAgentField.setEnabled(!userAgentSwitch.isChecked());
        userAgentSwitch.setOnCheckedChangeListener(new CheckedListener(2, this));

        // update interval
        updateInterval = source == null ? 1 : store.getDays(defaultUrl);
        LinearLayout updateRow = createRow(StringResources.localize(activity, "自动更新周期"));
        // For example, 7 shows weekly, 1 shows daily, and 0 or any other count shows manual.
        String updateText = updateInterval == 7 ? "每周  ›" : (updateInterval == 1 ? "每天  ›" : "手动  ›");
        updateIntervalLabel = createLabel(15, updateText);
        updateIntervalLabel.setTextColor(secondaryTextColor);
        updateRow.addView(updateIntervalLabel);
        updateRow.setFocusable(true);
        updateRow.setClickable(true);
        updateRow.setOnClickListener(new RowClickListener(this, 1));
        // File sources hide the interval row and force 0 before the closing snapshot is taken, so
        // this reset is not treated as an edit.
        if (source != null && source.kind.equals("file")) {
            updateRow.setVisibility(8);
            updateInterval = 0;
        }

        // epg switch
        epgSwitch = new Switch(activity);
        // EPG loading defaults to on when no option is stored.
        epgSwitch.setChecked(store.getSourceOptions(defaultUrl).optBoolean("use_epg", true));
        epgSwitch.setFocusable(false);
        LinearLayout epgRow = createRow("从播放列表加载 EPG（若有）");
        epgRow.addView(epgSwitch);
        epgRow.setFocusable(true);
        epgRow.setOnClickListener(new RowClickListener(this, 2));

        advancedSection.addView(createButton(StringResources.localize(activity, "添加独立 EPG（XMLTV）地址"), new MainActivityTask(callbacks, 0)));

        TextView epgHint = createLabel(12, StringResources.localize(activity, "M3U 内置 EPG 自动识别；已添加的独立节目指南可在设置中管理。"));
        epgHint.setTextColor(secondaryTextColor);
        epgHint.setPadding(DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 8), DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 8));
        advancedSection.addView(epgHint);

        // update status
        String statusText;
        if (defaultUrl.startsWith("content://")) {
            statusText = StringResources.localize(activity, "本地文件仅手动更新");
        } else {
            JSONObject options = store.getSourceOptions(defaultUrl);
            long lastSuccess = options.optLong("success", 0L);
            // A stored success time of 0 shows the not-yet-updated text; any other value is
            // formatted as month-day hour:minute in the default locale and joined by " · " to the
            // stored status, which defaults to the waiting text.
            statusText = (lastSuccess == 0 ? "尚未成功更新" : new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(lastSuccess))) + " · " + options.optString("status", "等待更新");
        }
        TextView statusView = createLabel(12, statusText);
        statusView.setTextColor(secondaryTextColor);
        statusView.setPadding(DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 12), DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 12));
        advancedSection.addView(statusView);

        TextView statusHint = createLabel(12, StringResources.localize(activity, "后台更新由系统安排，可能延迟；失败保留上次可用列表。频道自带 User-Agent 优先。"));
        statusHint.setTextColor(secondaryTextColor);
        statusHint.setPadding(DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 8), DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 16));
        advancedSection.addView(statusHint);

        // final action button
        String actionText;
        PlaylistDialogAction actionRunnable;
        // New playlists get the phone attach button in the body, below the advanced section, plus
        // an open-as-single-address action; existing ones get a delete action instead.
        if (source == null) {
            if (!DeviceHelper.isTvLayout(activity)) {
                content.addView(createButton(StringResources.localize(activity, "附加本地 M3U 文件"), new MainActivityTask(callbacks, 1)));
            }
            actionText = StringResources.localize(activity, "作为单个播放地址打开");
            actionRunnable = new PlaylistDialogAction(this, 0);
        } else {
            actionText = StringResources.localize(activity, "删除播放列表");
            actionRunnable = new PlaylistDialogAction(this, 1);
        }
        advancedSection.addView(createButton(actionText, actionRunnable));

        dialog.setContentView(root);
        // Taken last, once every field and updateInterval hold their starting values, so an
        // untouched dialog compares equal on close.
        this.initialSnapshot = snapshotState();
    }

    /**
     * Builds a caption above a single-line EditText, appends the pair to container, and returns
     * the EditText; the urlField flag only changes the input type.
     */
    public EditText createInputField(String label, String value, boolean urlField) {
        MainActivity activity = this.activity;
        LinearLayout fieldLayout = new LinearLayout(activity);
        fieldLayout.setOrientation(1);
        fieldLayout.setPadding(DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 4 : 12), DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 4 : 12));

        TextView labelView = createLabel(12, label);
        labelView.setTextColor(this.theme.textSecondary);
        fieldLayout.addView(labelView);

        EditText editText = new EditText(activity);
        editText.setText(value);
        editText.setTextColor(this.theme.text);
        editText.setHintTextColor(this.theme.textSecondary);
        editText.setTextSize(DeviceHelper.getSdkTextSize(activity, 15));
        editText.setSingleLine();
        editText.setMinimumHeight(getRowHeight());
        editText.setSelectAllOnFocus(false);
        editText.setBackgroundTintList(ColorStateList.valueOf(this.theme.accent));
        if (urlField) {
            // 17 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_URI, which brings up a URL
            // keyboard.
            editText.setInputType(17);
        }
        fieldLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
        this.container.addView(fieldLayout);
        return editText;
    }

    /**
     * Appends a padded row with a weighted label to container, followed by a 1dp divider on
     * phones; callers then add a trailing view such as a switch, which sits at the right edge.
     */
    public LinearLayout createRow(String label) {
        MainActivity activity = this.activity;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(16);
        row.setPadding(DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 4 : 10), DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, DeviceHelper.isTvLayout(activity) ? 4 : 10));
        row.setMinimumHeight(getRowHeight());
        row.setBackground(AppSettingsUtils.createButtonBackground(activity, this.theme.surface));

        row.addView(createLabel(15, label), new LinearLayout.LayoutParams(0, -2, 1.0f));
        this.container.addView(row, new LinearLayout.LayoutParams(-1, -2));

        if (!DeviceHelper.isTvLayout(activity)) {
            View divider = new View(activity);
            divider.setBackgroundColor(this.theme.divider);
            this.container.addView(divider, new LinearLayout.LayoutParams(-1, DialogBuilder.dp(activity, 1)));
        }
        return row;
    }

    /**
     * Unlike the other helpers, the button is not added to container, so the caller places it.
     */
    public Button createButton(String text, Runnable action) {
        MainActivity activity = this.activity;
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(theme.accent);
        button.setTextSize(DeviceHelper.getSdkTextSize(activity, 17));
        button.setBackground(AppSettingsUtils.createButtonBackground(activity, 0));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 8), DialogBuilder.dp(activity, 16), DialogBuilder.dp(activity, 8));
        button.setMinimumHeight(getRowHeight());
        // The runnable runs through an ActionClick wrapper that is set as the click listener.
        button.setOnClickListener(new ActionClick(action, 8));
        return button;
    }

    public TextView createLabel(int size, String text) {
        MainActivity activity = this.activity;
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(this.theme.text);
        textView.setTextSize(DeviceHelper.getSdkTextSize(activity, size));
        return textView;
    }

    /**
     * 40dp on TV, otherwise the device's icon size.
     */
    public int getRowHeight() {
        MainActivity activity = this.activity;
        return DeviceHelper.isTvLayout(activity) ? DialogBuilder.dp(activity, 40) : DeviceHelper.getIconSize(activity);
    }

    /**
     * Acts only on TV while the dialog is showing. The screen bounds go to
     * PlaylistUtils.computePercentLimit with 520dp and 64 for the width, and with 460dp when wide
     * (else 320dp) and 80 for the height.
     */
    public void resizeWindow(boolean wide) {
        MainActivity activity = this.activity;
        if (!DeviceHelper.isTvLayout(activity) || !this.dialog.isShowing()) {
            return;
        }
        Window window = this.dialog.getWindow();
        if (window == null) {
            return;
        }
        Rect bounds = DeviceHelper.getWindowBounds(activity);
        int width = PlaylistUtils.computePercentLimit(bounds.width(), DialogBuilder.dp(activity, 520), 64);
        int height = PlaylistUtils.computePercentLimit(bounds.height(), DialogBuilder.dp(activity, wide ? 460 : 320), 80);
        window.setLayout(width, height);
    }

    public void requestClose() {
        // A matching snapshot closes at once, so toggling a switch off and back on counts as no
        // change; otherwise a prompt asks first, with the discard choice handled by ChoiceListener
        // and the keep-editing choice given no listener.
        if (this.initialSnapshot.equals(snapshotState())) {
            this.dialog.dismiss();
            return;
        }
        MainActivity activity = this.activity;
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setMessage(StringResources.localize(activity, "放弃未保存的修改？"));
        builder.setPositiveButton(StringResources.localize(activity, "放弃"), new ChoiceListener(this, 1)).setNegativeButton(StringResources.localize(activity, "继续编辑"), null).show();
    }

    // joins the editable state so unsaved changes can be detected
    public String snapshotState() {
        // For example, name "News", the URL, default agent on, an empty agent, daily updates and
        // EPG on give "News\n<url>\ntrue\n\n1\ntrue".
        return nameField.getText() + "\n" + urlField.getText() + "\n" + userAgentSwitch.isChecked() + "\n"
                + userAgentField.getText() + "\n" + updateInterval + "\n" + epgSwitch.isChecked();
    }
}
