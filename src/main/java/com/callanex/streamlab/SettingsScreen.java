/*
 * Builds and drives a full-screen settings dialog whose content is regenerated from preferences
 * every time a page is shown. showPage is the single entry point: it rebuilds the dialog if the
 * theme changed, updates the back stack, replaces rootLayout and calls buildPage, which appends
 * rows through addRow, addSwitch and addNote. Those helpers all write into the current rootLayout
 * with the current palette, so buildDialog must have run and rootLayout must be fresh before any
 * page is built. Preference edits go through updateStringSet or the row classes, and
 * showPage(currentPage) then redraws the same page in place.
 */
package com.callanex.streamlab;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.callanex.streamlab.next.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import naming.ChannelNames;

/**
 * The settings drawer: one themed BackDialog whose rootLayout is rebuilt for each page. Pages are
 * keyed by name ("root" is the hub); rows run SettingsRowRunnable, SettingsNavigator and the other
 * row classes, which decide what each row does. Actions that belong to the activity (dialogs,
 * pickers, other screens) leave through appState.
 */
public final class SettingsScreen {
    /** Text size names stored as ui_font 0 to 6 (PreferenceSchema range); 2 is the default. */
    public static final String[] fontNames = {"非常小", "小", "正常", "中等", "大", "超大", "巨大"};
    /** Font scale of each ui_font value, for the activity's configuration. */
    public static final float[] fontScales = {0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.35f, 1.5f};
    /** Interface zoom stored as ui_zoom 0 to 5 (PreferenceSchema range); 2 (100%) is the default. */
    public static final int[] zoomPercents = {80, 90, 100, 110, 120, 130};

    public final MainActivity activity;
    public final EditorHolder appState;
    public final SharedPreferences prefs;
    /** The parental lock of the activity (its kind-1 ParentLockManager). */
    public final ParentLockManager parentalControl;
    /** The same object, under the name SettingsRowRunnable reads. */
    public final ParentLockManager parentLock;
    public final ChannelNames channelNames;
    /**
     * Re-read from the activity on every showPage, so a page always lists the playlist as loaded
     * at that moment. groups() and the editor page treat null as no channels.
     */
    public List<ChannelInfo> channels;
    /**
     * Key of the page last built. It is what showPage pushes when moving on and what refreshes
     * pass back in.
     */
    public String currentPage = "root";
    /** Pages to return to; goBack pops the last one. */
    public final ArrayList<String> backStack = new ArrayList<>();
    public BackDialog dialog;
    public ScrollView scrollView;
    public TextView titleView;
    public LinearLayout rootLayout;
    public ThemePalette palette;
    /**
     * Theme index the dialog was built with; showPage compares it with the saved theme to detect a
     * change.
     */
    public int themeIndex;

    /**
     * Captures the activity's preferences, editor holder and lock once. channels is refreshed
     * later; the rest stays fixed for the screen's life.
     */
    public SettingsScreen(MainActivity activity) {
        this.activity = activity;
        this.appState = activity.editorHolder;
        this.prefs = activity.prefs;
        this.parentalControl = activity.parentalControl;
        this.parentLock = activity.parentalControl;
        this.channelNames = new ChannelNames(activity);
        this.channels = activity.channels;
    }

    /** Shows a page, opening the drawer when it is closed. Re-showing the current page keeps its
     * scroll position and focused row. */
    public void showPage(String key) {
        channels = activity.channels;
        // A theme change (applied in place) rebuilds the drawer in the new colours, keeping its
        // page history.
        if (dialog != null && themeIndex != AppSettingsUtils.getThemeIndex(activity)) {
            // Visibility and history are taken before dismiss, since the old dialog is gone
            // afterwards. The history is re-added only when the drawer was open, because a closed
            // drawer clears the stack on its next show anyway.
            boolean showing = dialog.isShowing();
            ArrayList<String> history = new ArrayList<>(backStack);
            dialog.dismiss();
            buildDialog();
            if (showing) {
                dialog.show();
                backStack.addAll(history);
            }
        }
        // same marks a refresh of the visible page, such as after a switch or a set change, and
        // only then are the scroll offset and focused row carried over. A new page starts at the
        // top.
        boolean same = dialog != null && dialog.isShowing() && key.equals(currentPage);
        int scrollY = same ? scrollView.getScrollY() : 0;
        String anchorTag = null;
        // newRow tags each row with its untranslated title, so the tag of the focused view names
        // the row to refocus after the rebuild. A view without a String tag leaves no anchor.
        if (same && dialog.getCurrentFocus() != null && dialog.getCurrentFocus().getTag() instanceof String) {
            anchorTag = (String) dialog.getCurrentFocus().getTag();
        }
        if (dialog == null) buildDialog();
        // Traced history: with the drawer closed, showPage("appearance") gives an empty stack.
        // showPage("theme") then pushes appearance. showPage("appearance") then pops until
        // appearance is removed, leaving the stack empty again. A refresh of the same page pushes
        // nothing.
        if (!dialog.isShowing()) {
            backStack.clear();
        } else if (backStack.contains(key)) {
            // Returning to a page already in the history drops what was opened after it.
            while (!backStack.remove(backStack.size() - 1).equals(key)) { }
        } else if (!same) {
            backStack.add(currentPage);
        }
        currentPage = key;
        // A new layout is made for every show, so the previous page's rows are discarded. It must
        // exist before buildPage runs, since every add helper appends to rootLayout.
        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = DialogBuilder.dp(activity, 12);
        rootLayout.setPadding(pad, 0, pad, pad);
        scrollView.removeAllViews();
        scrollView.addView(rootLayout);
        // buildPage fills the layout and returns the untranslated title, which is localized here
        // like every other text.
        titleView.setText(t(buildPage(key)));
        // The dialog is shown only after the content exists, so it opens on the finished page.
        if (!dialog.isShowing()) dialog.show();
        // Runs after layout; it is dropped if the page was rebuilt or closed in between.
        rootLayout.post(new UiActionRunnable(this, scrollY, rootLayout, anchorTag, scrollView, 0));
    }

    /** Header back button: the previous page, or close at the hub. */
    public void goBack() {
        if (backStack.isEmpty()) {
            close();
            return;
        }
        // Trace: the stack is [root, appearance] with theme on screen. previous is appearance and
        // rest is [root]. showPage pushes theme, then the stack is reset to [root] with appearance
        // on screen.
        String previous = backStack.remove(backStack.size() - 1);
        ArrayList<String> rest = new ArrayList<>(backStack);
        showPage(previous);
        // showPage pushed the page being left; going back must not return to it.
        backStack.clear();
        backStack.addAll(rest);
    }

    /** Back key: walks up one level like the header button; at the hub it closes the drawer. */
    public void requestClose() {
        // Delegates entirely to goBack, so the back key and the header button behave identically.
        goBack();
    }

    public void close() {
        // The history is cleared even when the dialog is already hidden, so the next open starts
        // with an empty stack.
        backStack.clear();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Adds member to (add true) or removes it from the string set prefKey, then refreshes the
     * activity and the page. */
    public void updateStringSet(String prefKey, String member, boolean add) {
        // Copied into a new set because the set returned by SharedPreferences must not be modified
        // in place. Adding an existing member or removing an absent one leaves the set unchanged
        // but still saves and refreshes.
        Set<String> values = new HashSet<>(prefs.getStringSet(prefKey, Collections.emptySet()));
        if (add) values.add(member);
        else values.remove(member);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // reloadPreferences already sees the new set.
        prefs.edit().putStringSet(prefKey, values).apply();
        activity.reloadPreferences();
        activity.refreshViews();
        showPage(currentPage);
    }

    /**
     * Creates a new dialog but does not show it; showPage shows it after the first page is built.
     */
    public void buildDialog() {
        // Palette and index are read together, so the stored themeIndex always matches the colours
        // used to build this dialog.
        palette = AppSettingsUtils.getPalette(activity);
        themeIndex = AppSettingsUtils.getThemeIndex(activity);
        dialog = new BackDialog(this, activity, AppSettingsUtils.themeStyles[themeIndex], 0);
        // The activity reshows the current page only while this dialog shows (EditorHolder).
        activity.settingsDialog = dialog;
        // FEATURE_NO_TITLE must come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(palette.background);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DialogBuilder.dp(activity, 8);
        header.setPadding(pad, pad, pad, pad);
        Button back = new Button(activity);
        back.setText(t("返回上一级"));
        back.setOnClickListener(new ActionClickListener(0, this));
        header.addView(back);
        titleView = new TextView(activity);
        titleView.setTextSize(20f);
        titleView.setTextColor(palette.textColor);
        titleView.setPadding(pad, 0, pad, 0);
        // Zero width with weight 1 lets the title take all the space between the two buttons.
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(activity);
        close.setText(t("关闭设置"));
        close.setOnClickListener(new ActionClick(this::close, 0));
        header.addView(close);
        frame.addView(header);
        scrollView = new ScrollView(activity);
        // Zero height with weight 1 gives the scroll view all the height left under the header.
        frame.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(frame);
        Window window = dialog.getWindow();
        // Dialog.getWindow may return null, hence the check; otherwise the drawer fills the
        // screen.
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Fills rootLayout for key and returns the page title. */
    public String buildPage(String key) {
        Set<String> homeHidden = prefs.getStringSet("home_hidden_groups", Collections.emptySet());
        if (key.startsWith("group:")) {
            // Six is the length of the group: prefix, so "group:News" yields the group News.
            // Hidden and locked channel state is keyed by channel url, not by name.
            String group = key.substring(6);
            Set<String> hiddenGroups = prefs.getStringSet("hidden_groups", Collections.emptySet());
            Set<String> lockedGroups = prefs.getStringSet("parent_groups", Collections.emptySet());
            Set<String> hiddenChannels = prefs.getStringSet("hidden_channels", Collections.emptySet());
            Set<String> lockedChannels = prefs.getStringSet("parent_channels", Collections.emptySet());
            // The switch shows visibility, so it is checked when the group is not in
            // hidden_groups.
            addSwitch("显示此分组", "隐藏后仍可从本页恢复", !hiddenGroups.contains(group), new HiddenGroupToggle(this, group, 2));
            addSwitch("锁定此分组", "同组频道统一要求家长PIN", lockedGroups.contains(group), new HiddenGroupToggle(this, group, 3));
            addRow(activity.getString(R.string.rename_group), null, new SettingsTask(this, group, 2));
            addSection("频道列表");
            // An index loop is used because ChannelOptionsRunnable is given the channel's position
            // in the full list, not its position among the group's channels.
            for (int i = 0; i < channels.size(); i++) {
                ChannelInfo channel = channels.get(i);
                if (!group.equals(channel.group)) continue;
                boolean hidden = hiddenChannels.contains(channel.url);
                addRow(channelNames.displayName(channel), hidden ? "已隐藏" : "显示",
                        new ChannelOptionsRunnable(this, channel, hidden, lockedChannels.contains(channel.url), i));
            }
            return channelNames.groupTitle(group);
        }
        // Any unmatched key, including root, builds the hub page.
        switch (key) {
            case "sources":
                addRow("播放列表", "查看、添加、切换或删除全部来源", new SettingsNavigator(this, 8));
                addRow("节目指南", "管理全部EPG来源", new SettingsNavigator(this, 11));
                addRow("更新播放列表", "保留当前位置，显示更新进度", new SettingsNavigator(this, 12));
                addRow("更新EPG数据", "显示下载和解析进度", new SettingsNavigator(this, 13));
                addRow("频道与分组管理", "隐藏、收藏或设置家长锁定", new SettingsRowRunnable(this, 16));
                return "播放列表与节目指南";
            case "playback":
                addRow("播放与解码", "系统硬解、系统软解、画面输出与统计", new SettingsRowRunnable(this, 0));
                addRow("画面比例", "适应、裁剪填充或拉伸", new SettingsRowRunnable(this, 1));
                addRow("画质 / 音轨 / 字幕", "切换当前手机播放器实际提供的轨道", new SettingsRowRunnable(this, 2));
                addPrefSwitch("打开频道自动全屏", "进入频道时自动转为横屏全屏", "auto_fullscreen", false);
                addPrefSwitch("播放手势", "左侧亮度、右侧音量、横向换台", "gestures", true);
                addRow("播放亮度跟随系统", "清除本次播放的手动亮度", new SettingsRowRunnable(this, 3));
                addPrefSwitch("启动恢复上次播放", "退出后记住最后频道，下次打开自动播放；直播回到实时内容", "restore_last_playback", false);
                addRow("高级设置", null, new SettingsRowRunnable(this, 5));
                return "播放设置";
            case "advanced_playback":
                addPrefSwitch("NVIDIA视频故障恢复", "硬件优先时，音频继续但视频解码队列停滞15秒后，单次切换软件视频", "video_stall_recovery", true);
                addPrefSwitch("断流自动重连", "连接错误或连续缓冲30秒后重试，最多3次；暂停、切台或退出播放时取消", "auto_reconnect", true);
                addPrefSwitch("上滑离开自动画中画", "手机正在本机播放视频时，返回桌面继续小窗播放；电视不自动进入", "auto_pip", true);
                addRow("系统画中画权限", "若小窗无法开启，请检查系统授权", new SettingsRowRunnable(this, 6));
                addPrefSwitch("显示实时码率", "压缩音视频近3秒估算；网络速度独立显示", "show_bitrate", false);
                return "高级设置";
            case "appearance": {
                int theme = AppSettingsUtils.getThemeIndex(activity);
                addRow("颜色主题", t(UrlUtil.themeNames[theme]), new SettingsRowRunnable(this, 7));
                addRow("文字大小", t(fontNames[fontIndex()]), new SettingsRowRunnable(this, 8));
                addRow("界面缩放", zoomLabel(zoomIndex()), new SettingsRowRunnable(this, 9));
                addRow("网格 / 列表", prefs.getBoolean("grid", false) ? "当前：网格" : "当前：列表", new SettingsRowRunnable(this, 10));
                addRow("排序", "原始顺序或名称升降序", new SettingsRowRunnable(this, 11));
                addRow("桌面分组显示", "逐个选择首页要显示的分组", new SettingsRowRunnable(this, 12));
                addPrefSwitch("显示台标", "关闭后保留频道名称", "show_logos", true);
                addPrefSwitch("显示频道编号", "按播放列表原始顺序编号", "show_numbers", false);
                addPrefSwitch("显示EPG进度", "仅节目单提供起止时间时显示", "show_epg_progress", true);
                addRow("恢复默认外观", "恢复深色、正常文字、100%界面", new SettingsRowRunnable(this, 13));
                return "外观与界面";
            }
            case "theme": {
                int current = AppSettingsUtils.getThemeIndex(activity);
                addNote("跟随系统会随系统深浅模式自动切换；其他主题固定使用所选配色。默认经典深色，避免启动时突然变亮。");
                for (int i = 0; i < UrlUtil.themeNames.length; i++) {
                    // addRow is given no action. The click handler is set on the row container,
                    // the title view's parent, so the listener also learns the current theme.
                    TextView row = addRow(UrlUtil.themeNames[i], i == current ? "当前使用" : null, null);
                    ((View) row.getParent()).setOnClickListener(new ThemeOptionClickListener(this, i, current));
                }
                return "颜色主题";
            }
            case "font": {
                int current = fontIndex();
                for (int i = 0; i < fontNames.length; i++) {
                    // Each option carries its own index and the current one, for PrefIntSaver to
                    // store under ui_font.
                    addRow(fontNames[i], i == current ? "当前使用" : null, new PrefIntSaver(this, i, current, "ui_font"));
                }
                return "文字大小";
            }
            case "zoom": {
                int current = zoomIndex();
                addNote("调整整个应用的控件和间距，不改变系统设置或视频画面比例。");
                for (int i = 0; i < zoomPercents.length; i++) {
                    addRow(zoomLabel(i), i == current ? "当前使用" : null, new PrefIntSaver(this, i, current, "ui_zoom"));
                }
                return "界面缩放";
            }
            case "language": {
                String current = prefs.getString("ui_language", "system");
                addRow("跟随系统", "system".equals(current) ? "当前使用" : null, new SettingsTask(this, "system", 0));
                // The interface texts exist in Chinese only, so that is the one fixed choice.
                addRow("中文", "zh-CN".equals(current) ? "当前使用" : null, new SettingsTask(this, "zh-CN", 0));
                return "语言";
            }
            case "home_groups": {
                addNote("仅控制首页分组入口，不隐藏频道或清除收藏；所有频道入口始终显示。");
                // The @recent and @favorites entries share the home_hidden_groups set with real
                // group names. A switch is checked when its entry is absent.
                addSwitch("最近观看", "显示在首页", !homeHidden.contains("@recent"), new SettingToggleListener(this, 1));
                addSwitch("收藏夹", "显示在首页", !homeHidden.contains("@favorites"), new SettingToggleListener(this, 2));
                for (String group : groups()) {
                    addSwitch(channelNames.groupTitle(group), "显示在首页", !homeHidden.contains(group), new HiddenGroupToggle(this, group, 0));
                }
                return "桌面分组显示";
            }
            case "editor":
            case "editor_page": {
                // With no channels loaded, the page shows a single note and no group rows.
                if (channels == null || channels.isEmpty()) {
                    addNote("先添加播放列表，再管理频道。");
                    return "频道与分组管理";
                }
                addNote("隐藏影响所有频道列表；家长锁定在家长控制启用后生效。");
                Set<String> hiddenGroups = prefs.getStringSet("hidden_groups", Collections.emptySet());
                for (String group : groups()) {
                    addRow(channelNames.groupTitle(group), hiddenGroups.contains(group) ? "已隐藏" : null, new SettingsTask(this, group, 1));
                }
                return "频道与分组管理";
            }
            case "parents": {
                boolean hasPin = parentalControl.hasPin();
                addSwitch("启用家长控制", "PIN验证仅在本次前台会话有效", parentalControl.isParentEnabled(), new SettingToggleListener(this, 0));
                // hasPin is read once at build time, so this row only changes when the page is
                // rebuilt.
                if (hasPin) {
                    addRow("修改家长PIN", "4～8位数字，保存加盐校验值", new SettingsRowRunnable(this, 15));
                } else {
                    // Opens the PIN dialog directly and passes a SettingsNavigator as its
                    // follow-up.
                    addRow("设置家长PIN", "4～8位数字，保存加盐校验值",
                            () -> parentalControl.showSetPinDialog(new SettingsNavigator(this, 10)));
                }
                addPrefSwitch("打开应用需要PIN", "启用家长控制后生效", "parent_lock_app", false);
                addPrefSwitch("锁定设置", "家长控制、来源编辑和还原始终需要验证", "parent_lock_settings", false);
                addPrefSwitch("隐藏被锁频道", "未解锁时从首页、搜索和频道列表隐藏", "parent_hide_locked", false);
                addRow("管理锁定的频道与分组", "按分组或单个频道选择，不根据名称猜测", new SettingsRowRunnable(this, 16));
                addRow("立即重新锁定", "停止受保护的当前播放并清除会话授权", new SettingsRowRunnable(this, 17));
                addNote("投屏、外部播放、直接地址和换台共用家长验证。画中画与已授权投屏延续当前播放；其他后台会重新锁定。");
                return "家长控制";
            }
            case "backup_page":
                addRow("导出备份", "可选密码；含全部来源、收藏、历史、外观和频道缓存", new SettingsRowRunnable(this, 18));
                addRow("从文件还原", "先校验、预览，再确认覆盖", new SettingsRowRunnable(this, 19));
                addNote("备份可能包含订阅地址与鉴权参数，请保存在私密位置。可设置密码加密。EPG和台标缓存不打包，将按来源重新获取。本地文件授权不能跨设备复制，更新原文件时可能需重新选择。已有家长PIN和限制会保留，不被导入的备份解除。");
                return "备份与还原";
            case "diagnostics":
                addRow("上次退出记录", "查看Java异常与系统进程退出原因，可翻页复制", new SettingsRowRunnable(this, 21));
                addRow("播放与投屏诊断", "复制当前播放、解码与Cast状态", new SettingsRowRunnable(this, 22));
                addRow("台标诊断", "查看图片请求与解码结果", new SettingsRowRunnable(this, 23));
                addRow("清除最近观看", "保留播放列表和收藏", new SettingsRowRunnable(this, 24));
                addRow("清空收藏夹", "保留频道来源", new SettingsRowRunnable(this, 26));
                addRow("在线升级", "StreamLab 1.0.116", new SettingsRowRunnable(this, 20));
                addRow("开源许可", null, new SettingsRowRunnable(this, 27));
                addRow("功能支持说明", "查看已支持项目和源端要求", new SettingsRowRunnable(this, 28));
                addRow("关于StreamLab", null, new SettingsNavigator(this, 0));
                return "诊断与关于";
            default: {
                String language = prefs.getString("ui_language", "system");
                addRow("语言", "system".equals(language) ? t("跟随系统") : "中文", new SettingsRowRunnable(this, -1));
                addRow("播放列表与节目指南", "来源管理、更新、频道与分组", new SettingsRowRunnable(this, 4));
                addRow("播放设置", "解码、画面比例、音轨与手势", new SettingsRowRunnable(this, 14));
                addRow("外观与界面", "主题、文字大小、界面缩放", new SettingsNavigator(this, 2));
                addRow("家长控制", "管理家长设置", new SettingsNavigator(this, 3));
                addRow("备份与还原", "订阅、收藏、设置与本地频道缓存", new SettingsNavigator(this, 5));
                addRow("远程组网", "ZeroTier / WireGuard", new SettingsRowRunnable(this, 25));
                addRow("Jellyfin", null, new SettingsNavigator(this, 1));
                addRow("授权与会员", null, new SettingsNavigator(this, 4));
                addRow("诊断与关于", "播放、投屏、台标、版本与许可", new SettingsNavigator(this, 6));
                return "设置";
            }
        }
    }

    /** Groups in playlist order, each once. */
    public ArrayList<String> groups() {
        // LinkedHashSet keeps first-occurrence order, so groups A, B, A give [A, B]. A null list
        // gives an empty result.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (channels != null) for (ChannelInfo channel : channels) names.add(channel.group);
        return new ArrayList<>(names);
    }

    public int fontIndex() {
        int value = prefs.getInt("ui_font", 2);
        // Stored values outside 0 to 6 fall back to 2, so a stored 9 shows as the default size
        // instead of indexing past fontNames.
        return value >= 0 && value < fontNames.length ? value : 2;
    }

    public int zoomIndex() {
        int value = prefs.getInt("ui_zoom", 2);
        // Same guard as fontIndex, for 0 to 5.
        return value >= 0 && value < zoomPercents.length ? value : 2;
    }

    public String zoomLabel(int index) {
        // index must already be in range, coming from zoomIndex or a loop bound. 100 gets a
        // localized label; other values print as, for example, 120%.
        return zoomPercents[index] == 100 ? t("100%（正常）") : zoomPercents[index] + "%";
    }

    public String t(String text) {
        // All page text goes through here; a text with no mapping comes back unchanged.
        return StringResources.localize(activity, text);
    }

    public void addSection(String title) {
        TextView label = new TextView(activity);
        label.setText(t(title));
        label.setTextSize(13f);
        label.setTextColor(palette.accent);
        label.setPadding(0, DialogBuilder.dp(activity, 14), 0, DialogBuilder.dp(activity, 4));
        // palette must already be set, so buildDialog has to run before any page is built.
        rootLayout.addView(label);
    }

    public void addNote(String text) {
        TextView note = new TextView(activity);
        note.setText(t(text));
        note.setTextSize(13f);
        note.setTextColor(palette.textSecondary);
        note.setPadding(0, DialogBuilder.dp(activity, 8), 0, DialogBuilder.dp(activity, 8));
        rootLayout.addView(note);
    }

    /**
     * Adds a focusable row with a title and an optional summary; a click runs action. Returns the
     * title view. The row is tagged with its title so a rebuilt page can focus it again.
     */
    public TextView addRow(String title, String summary, Runnable action) {
        // The tag is the untranslated title, matching the anchor that showPage restores. Two rows
        // with the same title carry the same tag.
        LinearLayout row = newRow(title, LinearLayout.VERTICAL);
        TextView titleText = new TextView(activity);
        titleText.setText(t(title));
        titleText.setTextSize(16f);
        titleText.setTextColor(palette.textColor);
        row.addView(titleText);
        if (summary != null) {
            TextView summaryText = new TextView(activity);
            summaryText.setText(t(summary));
            summaryText.setTextSize(13f);
            summaryText.setTextColor(palette.textSecondary);
            row.addView(summaryText);
        }
        // Without an action, the row still takes focus and clicks but does nothing. The theme page
        // attaches its own listener afterwards.
        if (action != null) row.setOnClickListener(new ActionClick(action, 0));
        return titleText;
    }

    /** A row with a switch; the switch reports to callback, and a click on the row flips it. */
    public Switch addSwitch(String title, String summary, boolean checked, ResultCallback callback) {
        LinearLayout row = newRow(title, LinearLayout.HORIZONTAL);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleText = new TextView(activity);
        titleText.setText(t(title));
        titleText.setTextSize(16f);
        titleText.setTextColor(palette.textColor);
        texts.addView(titleText);
        if (summary != null) {
            TextView summaryText = new TextView(activity);
            summaryText.setText(t(summary));
            summaryText.setTextSize(13f);
            summaryText.setTextColor(palette.textSecondary);
            texts.addView(summaryText);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Switch toggle = new Switch(activity);
        // Checked before the listener is set, so building the page reports nothing.
        toggle.setChecked(checked);
        // The switch is not focusable, so focus stops only at the row, which carries the click
        // that toggles it.
        toggle.setFocusable(false);
        toggle.setOnCheckedChangeListener(new CheckedListener(0, callback));
        row.addView(toggle);
        row.setOnClickListener(new ActionClickListener(1, toggle));
        return toggle;
    }

    /** A switch stored as a boolean preference (HiddenGroupToggle kind 1 saves it). */
    public Switch addPrefSwitch(String title, String summary, String prefKey, boolean defaultValue) {
        // The checked state comes from prefKey, or from defaultValue when the key is unset.
        return addSwitch(title, summary, prefs.getBoolean(prefKey, defaultValue), new HiddenGroupToggle(this, prefKey, 1));
    }

    public LinearLayout newRow(String tag, int orientation) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(orientation);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The tag ties focus restoration in showPage to this row.
        row.setTag(tag);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(AppInitializer.createFocusFrame(activity, palette.accent));
        int pad = DialogBuilder.dp(activity, 10);
        row.setPadding(pad, pad, pad, pad);
        // Rows are at least 48dp tall, even with a one-line title.
        row.setMinimumHeight(DialogBuilder.dp(activity, 48));
        rootLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
