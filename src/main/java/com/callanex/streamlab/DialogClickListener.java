/*
 * Sends a click to one of six behaviours chosen by kind, and gives the three Object slots a
 * different meaning for each kind. The behaviours copy text to the clipboard, reload a scrolled
 * text view, rerun refresh callbacks on the main screen, open a channel at a programme, expand or
 * collapse a playlist editor's advanced section, and submit a remote network URI to a background
 * executor. Each slot is cast only when the view is clicked, so a kind paired with the wrong
 * arguments throws ClassCastException at click time, not at construction.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The argument order here puts kind last, unlike the other listeners.
     */
    public DialogClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                Activity owner = (Activity) first;
                String value = (String) second;
                ReadyCheck done = (ReadyCheck) third;
                // The copy happens only when the ready check passes; otherwise the click does
                // nothing.
                if (done.isReady()) {
                    android.content.ClipData clip = android.content.ClipData.newPlainText("StreamLab", value);
                    ((android.content.ClipboardManager) owner.getSystemService(
                            android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
                    android.widget.Toast.makeText(owner, "已复制", android.widget.Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                ScrollView scrollView = (ScrollView) first;
                TextView textView = (TextView) second;
                ValueProvider provider = (ValueProvider) third;
                // The scroll offset is read before setText replaces the content. It is then handed
                // to a DelayedAction that is posted to the scroll view, so it runs on a later turn
                // of the main loop, after the new text has been applied.
                int scrollPosition = scrollView.getScrollY();
                textView.setText(provider.getValue());
                scrollView.post(new DelayedAction(scrollView, scrollPosition, 0));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                ArrayList<Runnable> listeners = (ArrayList<Runnable>) second;
                TextView diagnosticsText = (TextView) third;
                // The listeners run first, so the adapter refresh and the diagnostics text below
                // show whatever state they changed.
                for (Runnable listener : listeners) listener.run();
                // The adapter can be null, for example before any channel list exists. Only in
                // that case is the notify skipped.
                if (activity.channelAdapter != null) activity.channelAdapter.notifyDataSetChanged();
                diagnosticsText.setText(activity.buildDiagnostics());
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) first;
                ChannelInfo info = (ChannelInfo) second;
                EpgProgram programme = (EpgProgram) third;
                PlaylistParser.openChannel(activity, info.name, programme, new ItemAvailabilityCheck(activity, info));
                break;
            }
            case 4: {
                PlaylistEditorDialog holder = (PlaylistEditorDialog) first;
                LinearLayout section = (LinearLayout) second;
                Button toggle = (Button) third;
                // The new state comes from the section's current visibility: any state other than
                // VISIBLE, including INVISIBLE, expands the section, and VISIBLE collapses it to
                // GONE. The flag is stored on the holder before resizeWindow, so the window is
                // sized for the new state.
                holder.advancedVisible = section.getVisibility() != View.VISIBLE;
                section.setVisibility(holder.advancedVisible ? View.VISIBLE : View.GONE);
                toggle.setText(StringResources.localize(holder.activity, holder.advancedVisible ? "高级设置  ▴" : "高级设置  ▾"));
                holder.resizeWindow(holder.advancedVisible);
                break;
            }
            default: {
                RemoteNetworkActivity activity = (RemoteNetworkActivity) first;
                EditText input = (EditText) second;
                AlertDialog dialog = (AlertDialog) third;
                // While the VPN service reports that it is connecting, the submission is refused
                // and no task is queued.
                if (RemoteVpnService.connecting) {
                    activity.showToast("请先断开连接");
                    break;
                }
                String uri = input.getText().toString();
                // The positive button is disabled before the task is queued, so repeated taps
                // cannot queue a second submission. Nothing in this method turns the button back
                // on.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                activity.executor.execute(new ViewActionTask(activity, uri, dialog, input));
            }
        }
    }
}
