/*
 * Runnable with two MainActivity actions chosen by kind: kind 0 reselects a channel by URL after a
 * full refresh, and kind 1 builds and shows the rename dialog for a channel or its group. The
 * second constructor reuses isGroup to carry the selected state.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.callanex.streamlab.next.R;

import java.util.ArrayList;

public final class RenameRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public final boolean isGroup;

    public RenameRunnable(
            MainActivity activity,
            boolean renameGroup,
            ChannelInfo channel
    ) {
        this.kind = 1;
        this.activity = activity;
        this.isGroup = renameGroup;
        this.payload = channel;

    }
    public RenameRunnable(MainActivity activity, String targetUrl, boolean selected) {
        kind = 0;
        this.activity = activity;
        payload = targetUrl;
        isGroup = selected;
    }

    @Override public final void run() { switch (kind) { case 0:
                String url = (String) payload;
                MainActivity activity = this.activity;
                ArrayList<ChannelInfo> channels = activity.channels;
                boolean selected = isGroup;
                // Refreshes all views first, then selects only the first channel whose URL
                // matches; with no match nothing is selected.
                activity.refreshAllViews();
                for (int index = 0; index < channels.size(); index++) if (channels.get(index).url.equals(url)) {
                    activity.selectChannel(index, selected);
                    break;
                }
                break; default:
                ChannelInfo entry = (ChannelInfo) payload;
                MainActivity host = this.activity;
                // The settings key in effect before the dialog opens is captured. It is handed to
                // the show listener along with the rename key, which is the group name for groups
                // and the channel URL otherwise.
                String before = host.settings.currentKey();
                boolean group = isGroup;
                String key = group ? entry.group : entry.url;
                EditText input = new EditText(host);
                input.setSingleLine();
                // Groups are shown by translated name and channels by their display label; input
                // is one line limited to 160 characters.
                input.setText(group ? host.translate(entry.group) : host.channelLabel(entry));
                input.setTextSize(DeviceHelper.getTitleTextSize(host));
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(160)});
                LinearLayout body = new LinearLayout(host);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(host.dpToPx(20), host.dpToPx(8), host.dpToPx(20), host.dpToPx(8));
                body.addView(input);
                body.addView(host.createLabel(
                        host.getString(R.string.rename_help), 12, host.chevronColor));
                DialogBuilder builder = new DialogBuilder(host);
                builder.setTitleText(host.getString(
                                group ? R.string.rename_group : R.string.rename_channel));
                // Buttons get null listeners here, and DialogShowListener2 receives the dialog,
                // input and both keys once the dialog is shown.
                AlertDialog dialog = builder
                        .setView(body)
                        .setPositiveButton(StringResources.localize(host, "保存"), null)
                        .setNeutralButton(host.getString(R.string.rename_reset), null)
                        .setNegativeButton(StringResources.localize(host, "取消"), null)
                        .create();
                dialog.setOnShowListener(new DialogShowListener2(host, input, group, before, key, dialog));
                dialog.show(); }
    }
}
