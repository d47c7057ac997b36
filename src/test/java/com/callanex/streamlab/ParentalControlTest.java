/*
 * Drives the parental controls through MainActivity's settings pages and PIN dialogs, with three
 * channels written to channels.json before each launch so that channels 0, 1 and 2 fall in the
 * groups 新闻, 少儿 and 体育. ParentLockManager.parentUnlocked is static and outlives activities, so it
 * is reset before each test and again before a relaunch. field, enter and page find dialog inputs,
 * submit a PIN and wait for its background check, and tap settings rows. The tests cover channel
 * and group locks and hiding, the failure counter and block kept in prefs, the app lock at the
 * next start, and the PIN format and stored hash.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class ParentalControlTest {
    MainActivity a;

    @Before
    public void startWithChannels() throws Exception {
        ParentLockManager.parentUnlocked = false; // a new process
        // Written before Ui.launch so the activity loads these entries; their order fixes the
        // channel indices used below.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels.json").toPath(),
                ("[{\"name\":\"新闻台\",\"url\":\"http://127.0.0.1:9/news\",\"group\":\"新闻\"},"
                        + "{\"name\":\"动画台\",\"url\":\"http://127.0.0.1:9/kids\",\"group\":\"少儿\"},"
                        + "{\"name\":\"体育台\",\"url\":\"http://127.0.0.1:9/sport\",\"group\":\"体育\"}]").getBytes(StandardCharsets.UTF_8));
        a = Ui.launch();
        // Opens settings so that page() can tap its rows.
        Ui.tap(a.getWindow().getDecorView(), "设置");
    }

    private static EditText field(AlertDialog dialog, int index) {
        // Focusables come in forward focus order; keeping only EditTexts makes index 0 the first
        // input and 1 the confirmation field.
        java.util.ArrayList<android.view.View> found = dialog.getWindow().getDecorView().getFocusables(android.view.View.FOCUS_FORWARD);
        found.removeIf(v -> !(v instanceof EditText));
        return (EditText) found.get(index);
    }

    /** Types a PIN into the open prompt and waits for the background check. */
    private static AlertDialog enter(String pin) {
        AlertDialog prompt = (AlertDialog) Ui.top();
        field(prompt, 0).setText(pin);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A finished check that kept the dialog open re-enables the button, which is how a wrong
        // PIN or a block shows; a closed dialog means the PIN was accepted.
        Ui.waitFor(() -> !prompt.isShowing() || prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return prompt;
    }

    private void page(String row) {
        Ui.tap(a.controller.rootLayout, row);
    }

    @Test
    public void lockedChannelAsksForThePinAndTheRightPinOpensIt() {
        page("家长控制"); // no PIN yet: opens at once
        page("设置家长PIN");
        AlertDialog set = (AlertDialog) Ui.top();
        field(set, 0).setText("2580");
        field(set, 1).setText("2580");
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> !set.isShowing());
        // The stored value must pass isValidPinHash, whose "v1:salt:hash" form
        // pinFormatAndVerifier checks.
        assertTrue(StreamHelpers.isValidPinHash(a.prefs.getString("parent_pin_hash", "")));
        // Saving a PIN also turns on parental control and the settings lock.
        assertTrue(a.prefs.getBoolean("parent_enabled", false) && a.prefs.getBoolean("parent_lock_settings", false));

        page("管理锁定的频道与分组");
        page("新闻");
        page("新闻台");
        shadowOf((AlertDialog) Ui.top()).clickOnItem(1); // 锁定频道
        Ui.idle(300);
        while (!a.controller.currentPage.equals("editor")) Ui.tap(a.controller.dialog.getWindow().getDecorView(), "返回上一级");
        page("少儿");
        page("锁定此分组");
        while (!a.controller.currentPage.equals("parents")) Ui.tap(a.controller.dialog.getWindow().getDecorView(), "返回上一级");
        page("打开应用需要PIN");
        // Two taps leave the app-start PIN as it was; with it on every channel would be locked,
        // and channel 2 could not read as unlocked below.
        page("打开应用需要PIN");
        page("隐藏被锁频道");
        // Relocking clears the session unlock, as the next assert checks.
        page("立即重新锁定");
        assertFalse(ParentLockManager.parentUnlocked);
        ChannelInfo news = a.channels.get(0);
        assertTrue(a.cacheManager.isAppOrChannelLocked(news));
        assertTrue(a.cacheManager.isAppOrChannelLocked(a.channels.get(1)));
        // 新闻台 is locked by itself, 动画台 through its 少儿 group, and 体育台 by neither.
        assertFalse(a.cacheManager.isAppOrChannelLocked(a.channels.get(2)));

        // The locked channels are hidden from the home list until the right PIN, which lists them again.
        assertEquals(java.util.Collections.singletonList(2), a.visibleIndices);
        // Playing a locked channel opens the PIN prompt rather than playback.
        a.playChannel(news);
        AlertDialog prompt = enter("1111");
        assertTrue(prompt.isShowing());
        // A wrong PIN keeps the prompt open and puts the error on the field.
        assertEquals("PIN不正确", String.valueOf(field(prompt, 0).getError()));
        enter("2580");
        assertFalse(prompt.isShowing());
        assertFalse(a.cacheManager.isAppOrChannelLocked(news));
        assertEquals(java.util.Arrays.asList(0, 1, 2), a.visibleIndices);
    }

    @Test
    public void settingsLockBlocksFor30SecondsAfterFiveWrongPinsAndAppLockHoldsAtTheNextStart() throws Exception {
        // Prefs are written directly, so a hashPin value must be accepted as a stored PIN.
        a.prefs.edit().putString("parent_pin_hash", StreamHelpers.hashPin("2580")).putBoolean("parent_enabled", true)
                .putBoolean("parent_lock_settings", true).putBoolean("parent_lock_app", true).commit();
        assertFalse(a.isParentalUnlocked()); // source edits wait for the PIN
        page("家长控制");
        AlertDialog prompt = null;
        for (int i = 1; i <= 5; i++) {
            prompt = enter("0000");
            // Failures count 1 to 4 and the fifth resets the counter to 0 (i % 5) as the block
            // starts.
            assertEquals(i % 5, a.prefs.getInt("parent_failures", -1));
        }
        assertEquals("尝试过多，请30秒后再试", String.valueOf(field(prompt, 0).getError()));
        long left = a.prefs.getLong("parent_blocked_until", 0) - System.currentTimeMillis();
        // The block ends about 30 s out; the 25 s lower bound allows for time the test has already
        // used.
        assertTrue(left > 25_000 && left <= 30_000);
        field(prompt, 0).setText("2580");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // While blocked even the right PIN is refused, with a countdown of 29 or 30 depending on
        // time already passed.
        assertTrue(String.valueOf(field(prompt, 0).getError()).matches("请在 (29|30) 秒后重试"));
        a.prefs.edit().putLong("parent_blocked_until", System.currentTimeMillis() - 1).commit(); // 30 s later
        enter("2580");
        assertFalse(prompt.isShowing());
        // The settings lock let the 家长控制 page open only after the right PIN.
        assertEquals("家长控制", a.controller.titleView.getText().toString());

        // Every channel is locked again at the next start, and locked ones hide when asked to.
        ParentLockManager.parentUnlocked = false;
        // 体育台's address is put in hidden_channels, a list that is separate from the parental lock.
        a.prefs.edit().putBoolean("parent_hide_locked", true).putStringSet("hidden_channels", java.util.Collections.singleton("http://127.0.0.1:9/sport")).commit();
        MainActivity next = Ui.launch();
        ChannelInfo news = next.channels.get(0);
        assertTrue(next.cacheManager.isAppOrChannelLocked(news));
        assertTrue(next.cacheManager.isVisible(news)); // the app lock locks, but only listed channels hide
        next.prefs.edit().putStringSet("parent_channels", java.util.Collections.singleton(news.url)).commit();
        // Once news is listed in parent_channels and locked, hiding applies to it.
        assertFalse(next.cacheManager.isVisible(news));
        ParentLockManager.parentUnlocked = true;
        assertTrue(next.cacheManager.isVisible(news));
        // 体育台 stays hidden after unlocking, because it is hidden through hidden_channels rather
        // than the lock.
        assertFalse(next.cacheManager.isVisible(next.channels.get(2)));
    }

    @Test
    public void pinFormatAndVerifier() throws Exception {
        assertTrue(StreamHelpers.isValidPin("1234") && StreamHelpers.isValidPin("12345678"));
        // PINs are 4 to 8 digits: 3 or 9 digits, or a letter, fail.
        assertFalse(StreamHelpers.isValidPin("123") || StreamHelpers.isValidPin("123456789") || StreamHelpers.isValidPin("12a4"));
        String hash = StreamHelpers.hashPin("2468");
        // Version tag, a 32-hex salt and a 64-hex derived key, separated by colons.
        assertTrue(hash.matches("v1:[0-9a-f]{32}:[0-9a-f]{64}"));
        // Two hashes of one PIN differ, so each call draws a new salt.
        assertNotEquals(hash, StreamHelpers.hashPin("2468"));
        String[] part = hash.split(":");
        // Running pbkdf2 again with the stored salt reproduces the stored key, which is how a PIN
        // can be checked against the hash.
        assertEquals(part[2], StreamHelpers.toHex(StreamHelpers.pbkdf2(StreamHelpers.fromHex(part[1]), "2468".toCharArray())));
        assertNotEquals(part[2], StreamHelpers.toHex(StreamHelpers.pbkdf2(StreamHelpers.fromHex(part[1]), "2469".toCharArray())));
    }
}
