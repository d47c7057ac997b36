/*
 * Restores the channel grid's scroll position and can then speak a message, for posting to run
 * later. The position is clamped to the visible list, and the spoken message is skipped once the
 * activity is closing.
 */
package com.callanex.streamlab;

import android.widget.AbsListView;

public final class SelectionRestoreTask implements Runnable {

  public final MainActivity activity;

  public final int position;

  public final int offset;

  public final boolean announce;

  public final String announcement;

  public SelectionRestoreTask(
      MainActivity activity,
      int position,
      int offset,
      boolean announce,
      String announcement) {
    this.activity = activity;
    this.position = position;
    this.offset = offset;
    this.announce = announce;
    this.announcement = announcement;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    AbsListView grid = activity.channelGrid;
    // An empty list gives 0. Example: with 10 visible entries, position 15 is clamped to 9.
    int last = Math.max(0, activity.visibleIndices.size() - 1);
    grid.setSelectionFromTop(Math.min(position, last), offset);
    if (announce && !activity.isFinishing() && !activity.isDestroyed()) {
      activity.announceText(announcement);
    }
  }
}
