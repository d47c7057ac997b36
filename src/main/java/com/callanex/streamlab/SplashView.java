/*
 * Draws a brand mark, one highlight sweep across it and a lettering fade-in over 3000 ms. Timing
 * is measured from a process-wide start time, so a recreated view continues the same timeline. The
 * view redraws every animation frame. finish() removes it from its parent and runs the callback at
 * most once per view.
 */
package com.callanex.streamlab;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.callanex.streamlab.next.R;

public final class SplashView extends View {
    /**
     * Set on the first attach in the process and never reset here, so later splash views share
     * that start time; -1 means not yet set.
     */
    public static long lastLaunchTime = -1L;
    /**
     * Set by any splash that finishes; this class never clears it.
     */
    public static boolean splashDismissed;
    public final MainTaskRunnable onFinished;
    public final Drawable markDrawable;
    public final Drawable letteringDrawable;
    public final Drawable tintedMarkDrawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final BackgroundTask3 timeoutRunnable = new BackgroundTask3(4, this);
    /**
     * Set by finish() and by detaching. Once set, drawing stops and finish() returns early, so
     * after detachment the callback never runs.
     */
    public boolean finished;

    public SplashView(MainActivity activity, MainTaskRunnable listener) {
        super(activity);
        onFinished = listener;
        setClickable(true);
        setFocusable(true);
        setContentDescription("StreamLab");
        markDrawable = getResources().getDrawable(R.drawable.ic_brand_mark, null).mutate();
        letteringDrawable = getResources().getDrawable(R.drawable.brand_lettering, null).mutate();
        tintedMarkDrawable = getResources().getDrawable(R.drawable.ic_brand_mark, null).mutate();
        tintedMarkDrawable.setTint(Color.WHITE);
    }

    public static void drawScaled(
            Canvas canvas,
            Drawable drawable,
            RectF bounds,
            int alpha
    ) {
        drawable.setBounds(
                Math.round(bounds.left),
                Math.round(bounds.top),
                Math.round(bounds.right),
                Math.round(bounds.bottom)
        );
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }

    public final void finish() {
        if (finished) return;
        splashDismissed = true;
        finished = true;
        removeCallbacks(timeoutRunnable);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onFinished.run();
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lastLaunchTime < 0L) lastLaunchTime = SystemClock.elapsedRealtime();
        long total = 3000L;
        long elapsed = SystemClock.elapsedRealtime() - lastLaunchTime;
        // Schedules timeoutRunnable for the time left in the 3000 ms window, or at once if it has
        // passed; attached 1200 ms after the start, it waits 1800 ms.
        postDelayed(timeoutRunnable, Math.max(0L, total - elapsed));
    }

    @Override public final void onDetachedFromWindow() {
        finished = true;
        removeCallbacks(timeoutRunnable);
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        if (finished) return;
        long total = 3000L;
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - lastLaunchTime);
        if (elapsed >= total) { finish(); return; }
        // Layer alpha drops over the last 300 ms: at 2850 ms elapsed it is 150 / 300 = 0.5, giving
        // 128.
        float fadeOut = Math.max(0f, Math.min(1f, (total - elapsed) / 300f));
        int saveCount = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(),
                Math.round(255 * fadeOut));
        canvas.drawColor(Color.rgb(16, 24, 32));
        float density = getResources().getDisplayMetrics().density;
        // Mark side is the smallest of 180 dp, 48% of width and 36% of height. At 1080 x 1920 and
        // density 3 that is min(540, 518.4, 691.2) = 518.4 px, centred and raised 24 dp.
        float size = Math.min(180f * density,
                Math.min(getWidth() * 0.48f, getHeight() * 0.36f));
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f - 24f * density;
        RectF markBounds = new RectF(left, top, left + size, top + size);
        // 0-800ms：图标从25%透明度平滑淡入到最终状态。
        float markProgress = Math.max(0f, Math.min(1f, elapsed / 800f));
        // At 400 ms progress is 0.5, so alpha is 255 × 0.625 ≈ 159.
        int markAlpha = Math.round(255 * (0.25f + markProgress * 0.75f));
        paint.setAlpha(markAlpha);
        drawScaled(canvas, markDrawable, markBounds, paint.getAlpha());
        paint.setAlpha(255);
        // 0-1500ms：单次高光。先用白色图形作为遮罩，再在它内部绘制细高光。
        if (elapsed < 1500L) {
            // Drawing the gradient with SRC_IN inside its own layer keeps it only where the white
            // mark was painted, so the highlight follows the mark's shape. The band centre moves
            // from 0.3 size left of the mark at 0 ms to 1.3 size at 1500 ms, crossing it fully.
            int markLayer = canvas.saveLayer(markBounds, null);
            drawScaled(canvas, tintedMarkDrawable, markBounds, 255);
            float center = (elapsed * 1.60f / 1500f - 0.30f) * size + left;
            float width = size * 0.23f;
            paint.setShader(new LinearGradient(
                    center - width,
                    0f,
                    center + width,
                    0f,
                    new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF},
                    null,
                    Shader.TileMode.CLAMP
            ));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawRect(markBounds, paint);
            paint.setXfermode(null);
            paint.setShader(null);
            canvas.restoreToCount(markLayer);
        }
        // 文字标识宽度为图标的1.04倍，高度按原始宽高比缩放。
        float letteringSize = size * 1.04f;
        float letteringHeight = letteringSize
                * letteringDrawable.getIntrinsicHeight()
                / letteringDrawable.getIntrinsicWidth();
        // The lettering fades in from 650 ms to 1250 ms and sits 18 dp below the mark.
        float letteringAlpha =
                Math.max(0f, Math.min(1f, (elapsed - 650f) / 600f));
        paint.setAlpha(Math.round(255 * letteringAlpha));
        float letteringTop = top + size + 18f * density;
        RectF letteringBounds = new RectF(
                (getWidth() - letteringSize) / 2f,
                letteringTop,
                (getWidth() + letteringSize) / 2f,
                letteringTop + letteringHeight
        );
        drawScaled(canvas, letteringDrawable, letteringBounds, paint.getAlpha());
        paint.setAlpha(255);
        canvas.restoreToCount(saveCount);
        // Requests the next frame, so the animation keeps running until onDraw calls finish().
        postInvalidateOnAnimation();
    }
}
