/*
 * Builds and drives a themed channel browser dialog with two modes: a list of channels filtered by
 * group or search text and sorted, or a program guide for one channel. Header, footer and list
 * listeners are built with this dialog and the host holder. refresh is the one place that rebuilds
 * the groups map, the channels or episodes rows and the title and footer labels from the host
 * activity's channel data. Mode lives in guideMode, searchVisible, currentGroup and currentGuide;
 * change them, then call refresh so the rows, labels and focus follow.
 */
package com.callanex.streamlab;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callanex.streamlab.next.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import naming.ChannelNames;

public final class ChannelListDialog {
    /**
     * Views and helpers are fixed at construction; the dialog is created in the constructor, but
     * no code in this class shows it.
     */
    public final MainActivity activity; public final SharedPreferences preferences; public final ChannelLogoLoader logoLoader; public final ChannelNames textFormatter; public final EditorHolder host; public final Dialog dialog; public final ThemePalette palette;
    /**
     * channels and episodes are cleared and refilled in place on every refresh, so the adapter
     * keeps seeing the same list objects.
     */
    public final TextView titleView; public final TextView groupLabel; public final EditText searchBox; public final ListView listView; public final ArrayList<ChannelInfo> channels = new ArrayList<>(); public final ArrayList<EpgProgram> episodes = new ArrayList<>();
    public final LinkedHashMap<String, String> groups = new LinkedHashMap<>(); public final ChannelAdapter channelAdapter = new ChannelAdapter(1, this); public String currentGroup; public boolean guideMode, searchVisible; public ChannelInfo currentGuide; public int selectedIndex = -1; public String lastKey = ""; public boolean lastGuideMode;

    /**
     * Only builds the view tree; groups, channels and episodes stay empty until refresh runs, so
     * refresh must come before showGroupPicker or cycleGroup has anything to work on.
     */
    public ChannelListDialog(MainActivity activity, SharedPreferences preferences, ChannelLogoLoader logoLoader, EditorHolder host, String group) {
        this.activity = activity; textFormatter = new ChannelNames(activity); this.preferences = preferences; this.logoLoader = logoLoader; this.host = host; currentGroup = group; palette = AppSettingsUtils.getPalette(activity);
        // The dialog theme is picked by the stored theme index, and the system title bar is
        // dropped because the header row below acts as the title.
        dialog = new Dialog(activity, AppSettingsUtils.dialogThemes[AppSettingsUtils.getThemeIndex(activity)]); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout header = createRow(); header.setMinimumHeight(DialogBuilder.dp(activity, 52));
        header.addView(createIconButton(StringResources.localize(activity, "关闭"), R.drawable.ic_close, new BackgroundTask3(0, dialog)), new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 48), DialogBuilder.dp(activity, 48)));
        // Two lines with an end ellipsis keep long channel names inside the header; being
        // focusable lets key navigation land on the title.
        titleView = createLabel(StringResources.localize(activity, "频道列表"), 16, palette.textColor); titleView.setMaxLines(2); titleView.setEllipsize(TextUtils.TruncateAt.END); titleView.setFocusable(true); titleView.setBackground(AppSettingsUtils.createButtonBackground(activity, 0)); titleView.setOnClickListener(new ActionClickListener(4, this));
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(createIconButton(StringResources.localize(activity, "搜索频道"), R.drawable.ic_search, new InputActionRunnable(this, 1)), new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 48), DialogBuilder.dp(activity, 48)));
        header.addView(createIconButton(StringResources.localize(activity, "更多"), R.drawable.ic_more, new InputActionRunnable(this, 2)), new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 48), DialogBuilder.dp(activity, 48)));
        root.addView(header); View headerDivider = new View(activity); headerDivider.setBackgroundColor(palette.dividerColor); root.addView(headerDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DialogBuilder.dp(activity, 1)));
        // The box starts hidden, and refresh shows it only outside guide mode. Its text feeds the
        // channel filter and the key refresh uses to detect an unchanged list.
        searchBox = new EditText(activity); searchBox.setTextSize(DeviceHelper.getSdkTextSize(searchBox.getContext(), 14)); searchBox.setTextColor(palette.textColor); searchBox.setHintTextColor(palette.secondaryColor); searchBox.setHint(StringResources.localize(activity, "搜索频道或分组")); searchBox.setSingleLine();
        searchBox.setPadding(DialogBuilder.dp(activity, 12), DialogBuilder.dp(activity, 8), DialogBuilder.dp(activity, 12), DialogBuilder.dp(activity, 8)); searchBox.setVisibility(View.GONE); root.addView(searchBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); searchBox.addTextChangedListener(new SearchTextWatcher(1, this));
        listView = new ListView(activity); listView.setDivider(new ColorDrawable(palette.dividerColor)); listView.setDividerHeight(DialogBuilder.dp(activity, 1)); listView.setSelector(AppInitializer.createFocusFrame(activity, palette.accentColor)); listView.setAdapter(channelAdapter);
        // A height of 0 with weight 1 gives the list all the space left between header and footer.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); listView.setOnItemClickListener(new ChannelItemClickListener(this, host, activity)); listView.setOnKeyListener(new KeyHandler(this, 2, host)); listView.setOnItemLongClickListener(new AdapterLongClickListener(this, host));
        View rootDivider = new View(activity); rootDivider.setBackgroundColor(palette.dividerColor); root.addView(rootDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DialogBuilder.dp(activity, 1)));
        LinearLayout footer = createRow(); footer.addView(createIconButton(StringResources.localize(activity, "上一分组 / 频道"), R.drawable.ic_previous, new InputActionRunnable(this, 3)), new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 48), DialogBuilder.dp(activity, 48)));
        groupLabel = createLabel("", 12, palette.secondaryColor); groupLabel.setGravity(Gravity.CENTER); groupLabel.setFocusable(true); groupLabel.setBackground(AppSettingsUtils.createButtonBackground(activity, 0)); groupLabel.setOnClickListener(new MainClickListener(this, 5, host));
        footer.addView(groupLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); footer.addView(createIconButton(StringResources.localize(activity, "下一分组 / 频道"), R.drawable.ic_next, new InputActionRunnable(this, 4)), new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 48), DialogBuilder.dp(activity, 48))); root.addView(footer);
        // Tapping outside the dialog dismisses it.
        dialog.setContentView(root); dialog.setCanceledOnTouchOutside(true);
    }

    public final void showBrowseMenu() { String[] choices = new String[]{"频道分组", "频道列表", "节目指南", "搜索频道", "排序", "频道信息 / 复制"}; DialogBuilder menuDialog = new DialogBuilder(activity); menuDialog.setStyledTitle(StringResources.localize(activity, "播放浏览")); menuDialog.setItems(choices, new DialogChoiceListener(this, 0)).show(); }
    /**
     * keys and labels come from the same LinkedHashMap iteration order, so label i matches keys[i]
     * passed to the click handler; before the first refresh both arrays are empty.
     */
    public final void showGroupPicker() { String[] keys = groups.keySet().toArray(new String[0]); String[] labels = groups.values().toArray(new String[0]); DialogBuilder menuDialog = new DialogBuilder(activity); menuDialog.setStyledTitle(StringResources.localize(activity, "频道分组")); menuDialog.setItems(labels, new DialogClickHandler(this, 8, keys)).show(); }
    /**
     * Guide mode is switched off and the box made visible before refresh, because refresh
     * recomputes visibility from these flags; the posted action runs on the UI thread after the
     * current message.
     */
    public final void showSearch() { guideMode = false; searchVisible = true; searchBox.setVisibility(View.VISIBLE); searchBox.requestFocus(); refresh(); searchBox.post(new InputActionRunnable(this, 0)); }
    public final void refresh() {
        // The three fixed entries always come first; searchVisible only counts outside guide mode.
        boolean search = !guideMode && searchVisible; searchBox.setVisibility(search ? View.VISIBLE : View.GONE); groups.clear(); Context context = activity; groups.put("@all", StringResources.localize(context, "所有频道")); groups.put("@favorites", StringResources.localize(context, "收藏夹")); groups.put("@recent", StringResources.localize(context, "最近观看")); MainActivity mainActivity = host.activity;
        // Groups of visible channels follow in order of first appearance, and a repeated group
        // keeps its first position. If the remembered group is no longer present, for example
        // because all its channels became hidden, the view falls back to "@all".
        for (ChannelInfo channel : mainActivity.channels) if (mainActivity.cacheManager.isVisible(channel)) groups.put("group:" + channel.group, textFormatter.groupTitle(channel.group)); if (!groups.containsKey(currentGroup)) currentGroup = "@all";
        // Scroll state is captured before the lists are cleared. When the new list key equals
        // lastKey, the row with the same key is reselected at its old offset. If that row is gone
        // or nothing had focus, the old first position is kept but clamped to the new count:
        // previousFirst 7 with 5 rows gives 4. A different key scrolls to the top.
        int previousTop = 0; int previousFirst = listView.getFirstVisiblePosition(); if (listView.getChildCount() > 0) previousTop = listView.getChildAt(0).getTop(); int previousSelection = listView.getSelectedItemPosition(); boolean keepSelection = listView.hasFocus() && previousSelection >= 0; String selectedKey = null; int selectedTop = previousTop;
        // lastGuideMode, not guideMode, picks which list the old index refers to, since the mode
        // may have changed after those rows were built. Programs are matched by start time and
        // channels by URL, because indexes shift when rows change.
        if (keepSelection) { if (lastGuideMode && previousSelection < episodes.size()) selectedKey = Long.toString(episodes.get(previousSelection).start); else if (!lastGuideMode && previousSelection < channels.size()) selectedKey = channels.get(previousSelection).url; View selectedChild = listView.getChildAt(previousSelection - previousFirst); if (selectedChild != null) selectedTop = selectedChild.getTop(); } channels.clear(); episodes.clear();
        // A hidden guide channel is dropped and replaced by the activity's current channel.
        // Programs are kept if still running (an end of 0 or less counts as open-ended) and
        // starting within 48 hours: at noon, one starting 47 hours later is kept and one at 49
        // hours is not; at most 80 are taken. Channel mode filters by group and search text, sorts
        // by the stored "sort" preference (default 0) and skips hidden channels.
        if (guideMode) { if (currentGuide != null && !mainActivity.cacheManager.isVisible(currentGuide)) currentGuide = null; if (currentGuide == null) currentGuide = mainActivity.currentChannel; if (currentGuide != null && mainActivity.cacheManager.isVisible(currentGuide)) { long now = System.currentTimeMillis(); for (EpgProgram program : (List<EpgProgram>) mainActivity.epgManager.schedule.findList(currentGuide)) if ((program.end <= 0 || program.end > now) && program.start <= now + 48 * 3600_000L) { episodes.add(program); if (episodes.size() >= 80) break; } } titleView.setText(currentGuide == null ? StringResources.localize(activity, "节目指南") : textFormatter.channelTitle(currentGuide)); groupLabel.setText(activity.getString(R.string.browser_guide_footer)); }
        else { ArrayList<Integer> matches = PlaylistUtils.filterPlaylistIndices(mainActivity.channels, currentGroup, searchBox.getText().toString(), mainActivity.favoriteIds, mainActivity.groupItems, textFormatter.collator(), textFormatter.locale()); matches = PlaylistUtils.sortFilteredItems(mainActivity.channels, matches, preferences.getInt("sort", 0), textFormatter.collator(), textFormatter.locale()); for (int index : matches) { ChannelInfo source = mainActivity.channels.get(index); if (mainActivity.cacheManager.isVisible(source)) channels.add(mainActivity.channels.get(index)); } titleView.setText(activity.getString(R.string.browser_group_title, groups.get(currentGroup))); groupLabel.setText(activity.getResources().getQuantityString(R.plurals.browser_channels_footer, channels.size(), channels.size())); }
        // 列表内容未变时，恢复之前获得焦点的那一行
        String key = guideMode ? "guide:" + (currentGuide == null ? "" : currentGuide.url) : "channels:" + currentGroup + ":" + searchBox.getText(); boolean same = key.equals(lastKey); int restoreIndex = -1; if (same && selectedKey != null) { if (guideMode) { for (int i = 0; i < episodes.size(); i++) if (selectedKey.equals(Long.toString(episodes.get(i).start))) { restoreIndex = i; break; } } else { for (int i = 0; i < channels.size(); i++) if (selectedKey.equals(channels.get(i).url)) { restoreIndex = i; break; } } } lastKey = key; lastGuideMode = guideMode; channelAdapter.notifyDataSetChanged(); if (restoreIndex >= 0) listView.setSelectionFromTop(restoreIndex, selectedTop); else listView.setSelectionFromTop(same ? Math.min(previousFirst, Math.max(0, channelAdapter.getCount() - 1)) : 0, same ? previousTop : 0);
    }
    /**
     * direction is added to the current position and wrapped, so -1 steps back and 1 forward.
     * Guide mode moves between visible channels by URL, starting from index 0 if the current guide
     * is absent: 3 channels, index 0, direction -1 gives (0 - 1 + 3) % 3 = 2. Otherwise it steps
     * through the keys of the last refresh: 4 keys, current at 3, direction 1 gives (4 + 4) % 4 =
     * 0, and clears the search text.
     */
    public final void cycleGroup(int direction) {
        if (guideMode) { ArrayList<ChannelInfo> visible = new ArrayList<>(); MainActivity mainActivity = host.activity; for (ChannelInfo channel : mainActivity.channels) if (mainActivity.cacheManager.isVisible(channel)) visible.add(channel); if (visible.isEmpty()) return; int index = 0; for (int i = 0; i < visible.size(); i++) if (currentGuide != null && visible.get(i).url.equals(currentGuide.url)) index = i; currentGuide = visible.get((index + direction + visible.size()) % visible.size()); } else { ArrayList<String> keys = new ArrayList<>(groups.keySet()); int index = keys.indexOf(currentGroup) + direction; currentGroup = keys.get((index + keys.size()) % keys.size()); searchBox.setText(""); } refresh(); listView.setSelection(0);
    }
    public final LinearLayout createRow() { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    public final TextView createLabel(String text, int sp, int color) { TextView label = new TextView(activity); label.setText(text); label.setTextSize(DeviceHelper.getSdkTextSize(label.getContext(), sp)); label.setTextColor(color); return label; }
    /**
     * Every icon button gets the same padding, palette tint and background, so buttons differ only
     * by description, icon and the action wrapped in the click listener.
     */
    public final ImageButton createIconButton(String description, int icon, Runnable action) { ImageButton button = new ImageButton(activity); button.setContentDescription(description); button.setImageResource(icon); button.setImageTintList(ColorStateList.valueOf(palette.textColor)); button.setPadding(DialogBuilder.dp(activity, 10), DialogBuilder.dp(activity, 10), DialogBuilder.dp(activity, 10), DialogBuilder.dp(activity, 10)); button.setBackground(AppSettingsUtils.createButtonBackground(activity, 0)); button.setOnClickListener(new ActionClick(action, 7)); return button; }

}
