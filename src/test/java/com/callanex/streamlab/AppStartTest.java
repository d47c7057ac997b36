/*
 * Launches the app through its launcher intent under Robolectric with native graphics. It checks
 * the application class and the crash handler, then lets the splash time pass. It walks the
 * window's view tree, and that of a showing dialog, printing every visible non-empty text. Finally
 * it renders the decor view to a PNG.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way a launcher does, and is also the README's start command: it prints the texts the
 * screen and any open dialog show, and saves a PNG of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class AppStartTest {
    @Test
    public void launcherIntentStartsMainActivityBehindTheCrashHandler() throws Exception {
        // The application class and the default uncaught-exception handler are checked before any
        // activity runs, so both must be installed by application start-up itself.
        assertTrue(RuntimeEnvironment.getApplication() instanceof StreamLabApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // The launcher intent must resolve to MainActivity, which is how the manifest is checked
        // here.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The splash screen stays for 3 s before the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // The decor view is the window's topmost view, so texts from the whole window are
        // collected.
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // Only the most recent dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("-- dialog --\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== screen ==\n" + texts);
        // The system property "screen.png" overrides the output path; without it the file goes to
        // target/screen.png.
        save(root, new File(System.getProperty("screen.png", "target/screen.png")));
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // Zero sizes are raised to 1 because Bitmap.createBitmap rejects a width or height of 0.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare relative name a parent directory, which mkdirs then
        // creates.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
