/*
 * Robolectric tests that drive the settings drawer by tapping visible texts: one walks every page
 * of the hub and checks what each row opens, one changes the look and checks that it applies at
 * once and survives a new launch, and one checks theme schemes and preference ranges directly.
 * open() is the shared step, turning any tap into one comparable string.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class SettingsHubTest {
    /** Taps a row of the open settings page: the page it leads to, the window it opens, or the screen it starts. */
    private static String open(MainActivity a, String row) {
        // The latest dialog before the tap, so a dialog that was already there is not taken as
        // newly opened.
        Dialog before = Ui.top();
        Ui.tap(a.controller.rootLayout, row);
        // A started screen wins: its short class name (such as .OnlineUpdateActivity) or, for a
        // system screen, its action; reading it also takes it off the queue, so a later call does
        // not see it again.
        Intent started = shadowOf(a).getNextStartedActivity();
        if (started != null) return started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction();
        Dialog dialog = Ui.top();
        // A new, showing dialog other than the drawer yields all its texts and is closed;
        // otherwise the row changed the drawer's page, and its title is returned.
        if (dialog != before && dialog.isShowing() && dialog != a.controller.dialog) {
            String texts = Ui.texts(dialog.getWindow().getDecorView());
            dialog.dismiss();
            Ui.idle(100);
            return texts;
        }
        return a.controller.titleView.getText().toString();
    }

    @Test
    public void homeScreenLeadsToTheHubAndEachRowOpensItsPage() {
        MainActivity a = Ui.launch();
        assertNotNull(Ui.find(a.getWindow().getDecorView(), "我的频道"));
        assertNotNull(Ui.find(a.getWindow().getDecorView(), "添加播放列表后，频道将显示在这里"));
        Ui.tap(a.getWindow().getDecorView(), "设置");
        assertTrue(a.controller.dialog.isShowing());
        assertEquals("设置", a.controller.titleView.getText().toString());
        // {page row in the hub, rows of that page..., each followed by what it opens}
        String[][] pages = {
                {"播放列表与节目指南", "播放列表", "添加节目指南", "节目指南", "添加节目指南", "更新播放列表", "添加播放列表",
                        "更新EPG数据", "EPG", "频道与分组管理", "频道与分组管理"},
                {"播放设置", "播放与解码", "解码方式", "画面比例", "拉伸铺满", "画质 / 音轨 / 字幕", "字幕",
                        "高级设置", "高级设置", "系统画中画权限", "APPLICATION_DETAILS_SETTINGS"},
                {"外观与界面", "网格 / 列表", "查看方式", "排序", "名称降序", "桌面分组显示", "桌面分组显示"},
                {"备份与还原", "导出备份", "CREATE_DOCUMENT", "从文件还原", "OPEN_DOCUMENT"},
                {"诊断与关于", "上次退出记录", "Java异常记录", "播放与投屏诊断", "自动重连", "台标诊断", "暂无",
                        "在线升级", ".OnlineUpdateActivity", "开源许可", "Apache License 2.0", "功能支持说明", "XMLTV",
                        "关于StreamLab", "1.0.116"},
                {"语言", "跟随系统", "语言"},
        };
        // Each hub row must lead to a page titled with its own text; then each pair is a row and a
        // text that what it opens must contain, e.g. 系统画中画权限 starts the
        // android.settings.APPLICATION_DETAILS_SETTINGS action.
        for (String[] page : pages) {
            assertEquals(page[0], open(a, page[0]));
            for (int i = 1; i < page.length; i += 2) {
                assertTrue(page[i] + " -> " + page[i + 1], open(a, page[i]).contains(page[i + 1]));
            }
            while (!a.controller.currentPage.equals("root")) Ui.tap(a.controller.dialog.getWindow().getDecorView(), "返回上一级");
        }
        assertTrue(open(a, "远程组网").contains("RemoteNetworkActivity"));
        assertTrue(open(a, "Jellyfin").contains("JellyfinWebActivity"));
        a.actionOverlay.dialog.dismiss(); // the licence gate shown at the start
        assertTrue(open(a, "授权与会员").contains("软件激活"));
    }

    @Test
    public void lookChangesApplyInTheNewLookAndPersist() {
        MainActivity a = Ui.launch();
        Ui.tap(a.getWindow().getDecorView(), "设置");
        open(a, "外观与界面");
        assertEquals("颜色主题", open(a, "颜色主题"));
        // 纯黑 is stored as theme index 2, whose background is opaque black.
        Ui.tap(a.controller.rootLayout, "纯黑");
        // Applied in place: the drawer is rebuilt in the new colours, on the same page.
        assertEquals(2, a.prefs.getInt("ui_theme", -1));
        assertEquals(0xFF000000, a.backgroundColor);
        assertEquals(2, a.controller.themeIndex);
        assertTrue(a.controller.dialog.isShowing());
        Ui.tap(a.controller.dialog.getWindow().getDecorView(), "返回上一级");
        open(a, "文字大小");
        Ui.tap(a.controller.rootLayout, "大");
        assertEquals(4, a.prefs.getInt("ui_font", -1));
        // A second launch creates a new MainActivity that must read the stored theme and font;
        // ui_font 4 gives a font scale of 1.2.
        MainActivity b = Ui.launch(); // the recreated screen reads the same preferences
        assertEquals(1.2f, b.getResources().getConfiguration().fontScale, 0.01f);
        assertEquals(0xFF000000, b.backgroundColor);
        Ui.tap(b.getWindow().getDecorView(), "设置");
        open(b, "外观与界面");
        open(b, "界面缩放");
        Ui.tap(b.controller.rootLayout, "120%");
        Ui.tap(b.controller.dialog.getWindow().getDecorView(), "返回上一级");
        assertTrue(Ui.texts(b.controller.rootLayout).contains("120%"));
        Ui.tap(b.controller.rootLayout, "恢复默认外观");
        ((android.app.AlertDialog) Ui.top()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(100);
        // After the confirmation ui_zoom is removed, so reading it gives the default -1, and the
        // theme is back at index 1.
        assertEquals(-1, b.prefs.getInt("ui_zoom", -1));
        assertEquals(1, AppSettingsUtils.getThemeIndex(b)); // classic dark is the default
    }

    @Test
    public void themeSchemesAndPreferenceRanges() throws Exception {
        assertEquals(10, UrlUtil.themeNames.length);
        // An index past the 10 names, such as 99, falls back to the same background as index 1.
        assertEquals(UrlUtil.lightScheme, UrlUtil.themeScheme(3, true));
        assertEquals(UrlUtil.darkScheme, UrlUtil.themeScheme(0, true));
        assertEquals(UrlUtil.lightScheme, UrlUtil.schemeOrDefault(0, false));
        assertEquals(UrlUtil.schemeOrDefault(1, false).background, UrlUtil.schemeOrDefault(99, true).background);
        java.util.HashMap<String, Object> values = new java.util.HashMap<>();
        values.put("ui_font", 6);
        values.put("ui_zoom", 5);
        // The bound is inclusive: ui_font 6 passes against 6 and ui_zoom 5 against 5, but ui_zoom
        // 6 against 5 throws IOException.
        PreferenceSchema.checkIntRange(values, "ui_font", 6);
        PreferenceSchema.checkIntRange(values, "ui_zoom", 5);
        values.put("ui_zoom", 6);
        try {
            PreferenceSchema.checkIntRange(values, "ui_zoom", 5);
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
        }
    }
}
