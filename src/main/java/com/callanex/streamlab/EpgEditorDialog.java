/*
 * Builds a full-window form in code for adding or editing one EPG source. It reads the stored
 * period, offset, enabled flag and status from PlaylistSourceStore type 0 under the source label.
 * A fixed header holds back and save. The scrolling body holds name and URL inputs, the enable
 * switch, rows for update period and time offset, a hint, and for an existing source its status
 * and a delete button. Save and delete go to EpgDialogAction kinds 0 and 1, and the three rows to
 * SettingsClickListener2 kinds 0 to 2, each given this object.
 */
package com.callanex.streamlab;

import android.app.Dialog;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

/**
 * Edit form for one EPG source. Its settings are stored per source under the source's label, and a
 * new source uses the empty key.
 */
public final class EpgEditorDialog {
    /**
     * Public, so the action and click classes handed this object can reach the inputs and the
     * dialog.
     */
    public final MainActivity activity; public final ActivityRef callback; public final Dialog dialog;
    public final EditText nameInput, urlInput; public final Switch enabledSwitch;
    public final TextView updateText, offsetText; public int updateMode, timeOffset; public final ThemePalette colors;

    public EpgEditorDialog(MainActivity activity, SourceEntry source, ActivityRef callback) {
        this.activity = activity; this.callback = callback; colors = AppSettingsUtils.getPalette(activity);
        // The hint colour is shared by the hint text and the status line.
        int color = colors.hintColor;
        // The label doubles as the store key and as the initial URL text, while the name field
        // shows the source's detail.
        PlaylistSourceStore store = new PlaylistSourceStore(activity, 0); String key = source == null ? "" : source.label;
        // Read before any view is built, so the row labels below start from the stored values.
        updateMode = store.getPeriod(key); timeOffset = store.getOffset(key);
        // The dialog uses the full-window style of the current theme index and drops the system
        // title, since the header row stands in for it.
        dialog = new Dialog(activity, AppSettingsUtils.themeStyles[AppSettingsUtils.getThemeIndex(activity)]); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(colors.background);
        // On API 30 and above, the top and bottom system-window insets are subtracted from what is
        // passed on. Older versions pass the insets through unchanged.
        root.setOnApplyWindowInsetsListener((v,w) -> Build.VERSION.SDK_INT >= 30 ? w.inset(0,w.getSystemWindowInsetTop(),0,w.getSystemWindowInsetBottom()) : w);

        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        // Back dismisses without saving anything.
        header.addView(createButton("返回", dialog::dismiss));
        // Zero width with weight 1 lets the title take all space between the two buttons.
        header.addView(createTextView(20, source == null ? "新的 EPG" : "编辑 EPG"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Added before the scroll view, so the header stays at the top.
        header.addView(createButton("保存", new EpgDialogAction(this, 0))); root.addView(header);

        ScrollView scroll = new ScrollView(activity); LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body);
        // Zero height with weight 1 keeps the header fixed and gives the remaining height to the
        // scrolling body.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A new source starts with both fields empty, since its key, used as the URL text, is
        // empty too.
        nameInput = createInput(body, "EPG 名称", source == null ? "" : source.detail, false);
        urlInput = createInput(body, "链接到 EPG", key, true);
        // The switch starts from the stored enabled flag of this key.
        enabledSwitch = new Switch(activity); enabledSwitch.setChecked(store.isEnabled(key));
        // The whole row is focusable and clickable, so it can be reached without touching the
        // switch itself.
        LinearLayout enabledRow = createRow(body, "打开 EPG"); enabledRow.addView(enabledSwitch); enabledRow.setFocusable(true); enabledRow.setOnClickListener(new SettingsClickListener2(this, 0));

        // Only 0, 1 and 7 have their own labels. Any other stored value is shown as the automatic
        // setting.
        LinearLayout updateRow = createRow(body, "多久更新一次？"); updateText = createTextView(15, updateMode == 0 ? "手动  ›" : updateMode == 1 ? "每天  ›" : updateMode == 7 ? "每周  ›" : "自动（约 6 小时）  ›"); updateRow.addView(updateText); updateRow.setFocusable(true); updateRow.setOnClickListener(new SettingsClickListener2(this, 1));
        // The explicit sign shows the direction, so 3 shows "+3 小时" and -2 shows "-2 小时".
        // Locale.ROOT keeps the digits ASCII.
        LinearLayout offsetRow = createRow(body, "时间偏移"); offsetText = createTextView(15, timeOffset == 0 ? "0 小时  ›" : String.format(Locale.ROOT, "%+d 小时  ›", timeOffset)); offsetRow.addView(offsetText); offsetRow.setFocusable(true); offsetRow.setOnClickListener(new SettingsClickListener2(this, 2));
        // The hint is always shown, for new and existing sources alike.
        TextView hint = createTextView(12, "更新失败时保留上一次可用节目单；时间偏移只影响当前这个 EPG。后台更新由系统安排，可能延迟。"); hint.setTextColor(color); hint.setPadding(DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,12),DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,12)); body.addView(hint);
        // Status and delete only apply to a source that already exists, so a new source gets
        // neither.
        if (source != null) { TextView status = createTextView(12, store.getStatusText(key)); status.setTextColor(color); status.setPadding(DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,8),DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,8)); body.addView(status); body.addView(createButton("删除 EPG", new EpgDialogAction(this, 1))); }
        // The content is set once all rows exist.
        dialog.setContentView(root);
    }

    /**
     * The Runnable runs on click. The 48 dp minimum height keeps the button a usable touch and
     * focus target.
     */
    public final Button createButton(String text, Runnable action) { Button b=new Button(activity); b.setAllCaps(false); b.setText(text); b.setTextColor(colors.buttonTextColor); b.setMinHeight(DialogBuilder.dp(activity,48)); b.setOnClickListener(v->action.run()); return b; }
    /**
     * Only non-URL fields get the 80-character limit. URL fields get a URI keyboard and no length
     * limit.
     */
    public final EditText createInput(LinearLayout parent, String label, String value, boolean isUrl) { LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,12),DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,12)); row.addView(createTextView(13,label)); EditText input=new EditText(activity); input.setText(value); input.setSingleLine(true); input.setTextColor(colors.textColor); input.setHintTextColor(colors.hintColor); input.setTextSize(16); if(isUrl)input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); else input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); row.addView(input); parent.addView(row); return input; }
    /**
     * The weight-1 label takes the free width, pushing whatever is added to the row later to its
     * right edge. The button background gives the row a visible focus frame.
     */
    public final LinearLayout createRow(LinearLayout parent, String label) { LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,10),DialogBuilder.dp(activity,16),DialogBuilder.dp(activity,10)); row.setMinimumHeight(DialogBuilder.dp(activity,55)); row.setBackground(AppSettingsUtils.createButtonBackground(activity,colors.buttonBackground)); row.addView(createTextView(15,label),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); parent.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return row; }
    /**
     * Plain text in the palette's text colour, at the given size in sp.
     */
    public final TextView createTextView(int size,String text){TextView t=new TextView(activity);t.setText(text);t.setTextColor(colors.textColor);t.setTextSize(size);return t;}
}
