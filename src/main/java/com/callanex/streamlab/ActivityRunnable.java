package com.callanex.streamlab;

import java.util.List;

/**
 * Defers a call to MainActivity.applyPlaylistUpdate with the captured arguments. The seventh
 * argument is always an empty string.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final ConnectProgressTask item;
    public final List list;
    public final String name;
    public final String url;
    public final String title;
    public final boolean flag;

    public ActivityRunnable(MainActivity activity, int index, ConnectProgressTask item, List list,
                     String name, String url, String title, boolean flag) {
        this.activity = activity;
        this.index = index;
        this.item = item;
        this.list = list;
        this.name = name;
        this.url = url;
        this.title = title;
        this.flag = flag;
    }

    @Override
    public final void run() {
        activity.applyPlaylistUpdate(index, item, list, name, url, title, "", flag);
    }
}
