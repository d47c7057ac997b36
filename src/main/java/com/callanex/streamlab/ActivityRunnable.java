/*
 * Holds the arguments of one playlist update so it can be posted as a Runnable; run() passes them
 * unchanged to MainActivity.applyPlaylistUpdate, with an empty string as the seventh argument.
 * Every field is final, so the update applies the values captured at construction.
 */
package com.callanex.streamlab;

import java.util.List;

public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final ConnectProgressTask item;
    public final List list;
    public final String playlistText;
    public final String url;
    public final String requestUrl;
    public final boolean flag;

    public ActivityRunnable(MainActivity activity, int generation, ConnectProgressTask item, List list,
                     String playlistText, String url, String requestUrl, boolean flag) {
        this.activity = activity;
        this.generation = generation;
        this.item = item;
        this.list = list;
        this.playlistText = playlistText;
        this.url = url;
        this.requestUrl = requestUrl;
        this.flag = flag;
    }

    @Override
    public final void run() {
        activity.applyPlaylistUpdate(generation, item, list, playlistText, url, requestUrl, "", flag);
    }
}
