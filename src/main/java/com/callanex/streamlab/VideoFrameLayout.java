package com.callanex.streamlab;

import android.view.View;
import android.widget.FrameLayout;

public final class VideoFrameLayout extends FrameLayout {
  public final MainActivity activity;

  /**
   * activity is read in onMeasure; context is passed to FrameLayout.
   */
  public VideoFrameLayout(MainActivity activity, MainActivity context) {
    super(context);
    this.activity = activity;
  }

  // Keeps a 16:9 height, capped by the activity's limit, in the compact layout.
  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    MainActivity activity = this.activity;
    if (DeviceHelper.isTvLayout(activity)
        && activity.compactLayout
        && !activity.controlsVisible
        && !activity.isInPip()) {

      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      // Example: width 1280 gives 720, which is capped by maxVideoHeight, kept at least 1, and
      // resolved against the parent's height spec.
      heightMeasureSpec =
          View.MeasureSpec.makeMeasureSpec(
              View.resolveSize(
                  Math.min(
                      Math.max(
                          1, Math.round(Math.max(0, width) * 9f / 16f)),
                      activity.maxVideoHeight),
                  heightMeasureSpec),
              View.MeasureSpec.EXACTLY);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
