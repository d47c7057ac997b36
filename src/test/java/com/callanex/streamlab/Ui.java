/*
 * Helpers that act as a user in Robolectric tests: launch through the launcher intent, find and
 * tap views by their exact text, collect visible texts and read the latest dialog. All of them
 * work on the paused main looper, which idle advances; waitFor adds real sleeps for threads that
 * the looper clock does not drive.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does in the tests: start from the launcher, read and tap texts, wait for work. */
final class Ui {
    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(4000); // the 3 s splash
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background work runs on real threads; the looper clock is not theirs, so this counts real sleeps. */
    static void waitFor(BooleanSupplier done) {
        // Each round advances the looper 10 ms and sleeps 10 ms; after 2001 failed checks, roughly
        // 20 s of real time, the test fails.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 2000) fail("timed out");
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static TextView find(View view, String text) {
        // Views that are not VISIBLE, and everything under them, are skipped; the search is
        // depth-first and returns the first exact match in child order.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text's nearest clickable view. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        // The search climbs parents to the first clickable view, as the text is often a plain
        // TextView inside a clickable row; 300 ms of looper time then lets the click's posted work
        // run.
        view.performClick();
        idle(300);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView adds its text and a newline, depth-first, so callers test the
        // result with contains.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static Dialog top() {
        // The latest dialog may already be dismissed, so callers check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    static View topView() {
        return top().getWindow().getDecorView();
    }
}
