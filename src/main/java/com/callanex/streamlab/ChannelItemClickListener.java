/*
 * Handles a tap on a row of the channel list dialog, which shows either one channel's guide
 * programs or a list of channels, depending on panel.guideMode. Tapping an empty list acts as a
 * shortcut: it clears a non-empty search or sends "update_epg" or "playlists" to the activity. A
 * guide row is opened through PlaylistParser.openChannel together with the current guide channel.
 * A channel row copies the visible channels' URLs into activity.groupEntries, selects the matching
 * channel in the activity's full list by URL and refreshes the panel.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public final class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    public final ChannelListDialog panel;
    public final EditorHolder host;
    public final MainActivity activity;

    public ChannelItemClickListener(ChannelListDialog panel, EditorHolder host, MainActivity activity) {
        this.panel = panel;
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Commands and channel selection go to host.activity, while openChannel receives
        // this.activity.
        MainActivity activity = host.activity;
        ChannelListDialog panel = this.panel;
        TextView searchBox = panel.searchBox;
        ArrayList<EpgProgram> episodes = panel.episodes;
        ArrayList<ChannelInfo> channels = panel.channels;
        // The active list decides whether the tap landed on an empty list, and so whether the
        // shortcut branch runs.
        int size = panel.guideMode ? episodes.size() : channels.size();
        if (size == 0) {
            if (!panel.guideMode && searchBox.length() > 0) {
                searchBox.setText("");
                panel.refresh();
            } else {
                activity.handleCommand(panel.guideMode ? "update_epg" : "playlists");
            }
            return;
        }
        if (panel.guideMode) {
            // A position past the end of the list is ignored.
            if (position < episodes.size()) {
                EpgProgram episode = episodes.get(position);
                ChannelInfo current = panel.currentGuide;
                if (current != null) {
                    String channelName = current.name;
                    ListItemAction followAction = new ListItemAction(host, 3, current);
                    PlaylistParser.openChannel(this.activity, channelName, episode, followAction);
                }
            }
            return;
        }
        if (position < channels.size()) {
            ChannelInfo selected = channels.get(position);
            ArrayList<String> visibleUrls = new ArrayList<>();
            for (ChannelInfo visible : channels) {
                visibleUrls.add(visible.url);
            }
            ArrayList<String> groupUrls = activity.groupEntries;
            ArrayList<ChannelInfo> allChannels = activity.channels;
            // The shared group list is replaced, not appended to, with the URLs in the order the
            // panel currently shows them.
            groupUrls.clear();
            groupUrls.addAll(visibleUrls);
            // Re-tapping the playing channel skips the selection and only refreshes the panel.
            if (!activity.isCurrentlyPlaying(selected)) {
                for (int channelIndex = 0; channelIndex < allChannels.size(); channelIndex++) {
                    // Objects.equals also matches null URLs; the first channel in the full list
                    // with the same URL is selected.
                    if (java.util.Objects.equals(allChannels.get(channelIndex).url, selected.url)) {
                        activity.selectChannel(channelIndex, false);
                        break;
                    }
                }
            }
            panel.refresh();
        }
    }
}
