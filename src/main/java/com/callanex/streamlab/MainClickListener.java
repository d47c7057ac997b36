/*
 * Handles clicks for the cast picker, the main channel screen, the favourites views, the guide
 * dialog, the purchase screen and a connect prompt, choosing the behaviour by kind. The target and
 * payload are cast to whatever types that kind expects. Most kinds call into MainActivity to
 * toggle a favourite, change category or select a channel. The others select a cast route, flip
 * guide mode, or run a stored action.
 */
package com.callanex.streamlab;

import android.view.View;

import androidx.mediarouter.media.MediaRouter.RouteInfo;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The arguments arrive in the order target, kind, payload, but kind is stored first.
     */
    public MainClickListener(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(final View view) {
        int kind = this.kind;
        final Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0: {
                final CastPickerActivity activity = (CastPickerActivity) target;
                RouteInfo route = (RouteInfo) payload;
                // Taps on a route are ignored while the picker is loading. The failed flag is set
                // before select() is called. startCasting runs from here only if a cast session
                // already exists at that moment.
                if (!activity.loading) {
                    CastSessionManager.appendLog("选择Google Cast设备");
                    activity.failed = true;
                    activity.statusText.setText("正在连接 " + route.getName() + "…");
                    route.select();
                    if (CastSessionManager.hasSession(activity)) activity.startCasting();
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                ChannelInfo info = (ChannelInfo) payload;
                activity.toggleFavorite(info);
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                String selected = (String) payload;
                activity.category = selected;
                // On the non-compact layout, choosing a category also resets paging to page 1,
                // leaves the guide tab and clears the search field. refreshAllViews runs on both
                // layouts.
                if (!activity.compactLayout) { activity.phonePage = 1; activity.guideTab = false; activity.searchField.setText(""); activity.refreshUi(); }
                activity.refreshAllViews();
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                SourceEntry item = (SourceEntry) payload;
                activity.onChannelSelected(item);
                break;
            }
            case 4: {
                ChannelAdapter holder = (ChannelAdapter) target;
                ChannelInfo info = (ChannelInfo) payload;
                ((MainActivity) holder.owner).toggleFavorite(info);
                break;
            }
            case 5: {
                ChannelListDialog holder = (ChannelListDialog) target;
                EditorHolder editor = (EditorHolder) payload;
                holder.guideMode = !holder.guideMode;
                // Entering guide mode records the activity's current channel as the guide to show.
                // Leaving guide mode keeps the previous currentGuide unchanged.
                if (holder.guideMode) holder.currentGuide = editor.activity.currentChannel;
                holder.refresh();
                break;
            }
            case 6: {
                CardViewHolder holder = (CardViewHolder) target;
                ChannelInfo info = (ChannelInfo) payload;
                // The favourite is toggled through the activity reached along the host chain. The
                // host then refreshes, so the card redraws with the new state.
                holder.host.host.activity.toggleFavorite(info);
                holder.host.refresh();
                break;
            }
            case 7: {
                PurchaseActivity activity = (PurchaseActivity) target;
                Runnable action = (Runnable) payload;
                // The action is skipped while an order query is still in flight.
                if (!activity.queryInFlight) action.run();
                break;
            }
            default: {
                ConnectProgressTask updater = (ConnectProgressTask) target;
                MainActionTask2 task = (MainActionTask2) payload;
                // The prompt is dismissed before the task runs.
                updater.dismiss();
                task.run();
            }
        }
    }
}
