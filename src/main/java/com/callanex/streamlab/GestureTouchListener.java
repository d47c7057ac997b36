/*
 * Turns touches on the player view into taps, brightness and volume drags, and horizontal channel
 * swipes. ACTION_DOWN records the start point, brightness and volume. The first MOVE that travels
 * far enough sets gestureMode through determineGestureMode, and later MOVEs set brightness or
 * volume from the stored start values. ACTION_UP then acts on a swipe or a small tap. The fields
 * carry this state from DOWN through the later events of one gesture.
 */
package com.callanex.streamlab;

import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {
    public float startX;
    public float startY;
    public float startBrightness;
    public int startVolume;
    // 0 = undecided, 1 = brightness, 2 = volume, 3 = horizontal channel swipe, 4 = multi-touch
    public int gestureMode;
    public final MainActivity activity;
    public final AudioManager audioManager;

    public GestureTouchListener(MainActivity activity, AudioManager audioManager) {
        this.activity = activity;
        this.audioManager = audioManager;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning false in picture-in-picture leaves the event unconsumed.
        if (activity.isInPip()) {
            return false;
        }
        if (activity.isAutoHidden) {
            return true;
        }
        // With the "gestures" preference off, only ACTION_UP does anything, and it acts as a plain
        // tap.
        if (!activity.prefs.getBoolean("gestures", true)) {
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }
            view.performClick();
            if (activity.controlsVisible) {
                activity.autoStartPending = !activity.autoStartPending;
                activity.updateControlsVisibility();
                activity.scheduleControlsHide();
            }
            return true;
        }
        if (activity.isAutoHidden) {
            return true;
        }
        // Mode 4 is not handled by MOVE or UP, so a gesture that ever had two pointers does
        // nothing more until the next DOWN resets the mode.
        if (event.getPointerCount() > 1) {
            gestureMode = 4;
            return true;
        }
        int action = event.getActionMasked();
        AudioManager audio = audioManager;
        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            gestureMode = 0;
            // A negative window brightness means there is no override, so the system setting (0 to
            // 255, default 127) is scaled to about 0.0 to 1.0.
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (startBrightness < 0f) {
                // Window uses the system brightness; fall back to the system setting
                startBrightness = Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 127) / 255f;
            }
            startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Pending actionG is cancelled while a finger is down; UP and CANCEL post actionF
            // instead.
            activity.mainHandler.removeCallbacks(activity.actionG);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            float deltaX = event.getX() - startX;
            float deltaY = event.getY() - startY;
            int mode = gestureMode;
            if (mode == 3) {
                float threshold = activity.dpToPx(72);
                // A swipe needs at least 72 dp of horizontal travel and more horizontal than
                // vertical travel. For example, with 72 dp = 144 px, deltaX 200 and deltaY 50 give
                // +1, the next channel, shown by the next-channel hint.
                int direction = Math.abs(deltaX) >= threshold && (Math.abs(deltaX) > Math.abs(deltaY))
                        ? (deltaX > 0 ? 1 : -1)
                        : 0;
                if (direction != 0) {
                    activity.moveChannel(direction);
                    activity.showOverlayHint(direction > 0 ? "下一频道" : "上一频道");
                }
            } else if (mode == 0
                    && Math.max(Math.abs(deltaX), Math.abs(deltaY)) < activity.dpToPx(14)) {
                // Counts as a tap only if no mode was chosen and the finger moved less than 14 dp
                // on both axes.
                view.performClick();
                if (activity.controlsVisible) {
                    activity.autoStartPending = !activity.autoStartPending;
                    activity.updateControlsVisibility();
                }
            }
            activity.scheduleControlsHide();
            // UP posts actionF after 800 ms and CANCEL after 500 ms.
            activity.mainHandler.postDelayed(activity.actionF, 800);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            activity.scheduleControlsHide();
            activity.mainHandler.postDelayed(activity.actionF, 500);
            return true;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float deltaX = event.getX() - startX;
        float deltaY = event.getY() - startY;
        if (gestureMode == 0) {
            // Once a mode is chosen it holds for the rest of the gesture; a diagonal move returns
            // 0, so the next MOVE tries again.
            gestureMode = determineGestureMode(startX, deltaX, deltaY, view.getWidth());
        }
        if (gestureMode == 1) {
            // Dragging up raises brightness by 1.5 per full view height, clamped to 0.02 to 1. For
            // example, start 0.5 and a 200 px upward drag on a 1000 px view give 0.5 + 0.2 × 1.5 =
            // 0.8, shown as 80%.
            activity.brightnessLevel = Math.max(0.02f, Math.min(1f,
                    startBrightness - deltaY / Math.max(1f, view.getHeight()) * 1.5f));
            activity.updateScreenBrightness();
            int percent = Math.round(activity.brightnessLevel * 100);
            activity.showOverlayHint("亮度  " + percent + "%");
            return true;
        } else if (gestureMode == 2) {
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Uses the same 1.5 scale relative to the start volume. For example, max 15, start 5
            // and a 300 px upward drag on a 1000 px view give 5 + round(15 × 0.3 × 1.5) = 5 + 7 =
            // 12.
            int target = Math.max(0, Math.min(maxVolume,
                    startVolume + Math.round(maxVolume * (-deltaY / Math.max(1f, view.getHeight())) * 1.5f)));
            try {
                // Flags 0 changes the volume without showing the system volume UI; if the system
                // refuses with a SecurityException, a hint is shown instead.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                int volumePercent = maxVolume == 0 ? 0 : Math.round(target * 100f / maxVolume);
                activity.showOverlayHint("音量  " + volumePercent + "%");
            } catch (SecurityException security) {
                activity.showOverlayHint("系统限制调整音量");
            }
            return true;
        }
        return true;
    }

    // Horizontal drags switch channels; vertical drags adjust brightness (left half) or volume (right half)
    private int determineGestureMode(float startX, float deltaX, float deltaY, int viewWidth) {
        // Moves under 14 dp stay undecided. Otherwise one axis must exceed the other by a factor
        // of 1.2; for example, deltaX 60 and deltaY 55 match neither test and return 0.
        if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) < activity.dpToPx(14)) {
            return 0;
        }
        if (Math.abs(deltaX) > Math.abs(deltaY) * 1.2f) {
            return 3;
        }
        if (Math.abs(deltaY) > Math.abs(deltaX) * 1.2f) {
            // The left or right half is chosen from where the finger went down, not where it is
            // now.
            return startX < viewWidth / 2f ? 1 : 2;
        }
        return 0;
    }
}
