/*
 * Adapts channel and programme data to rows for two owners chosen by kind. Kind 0 reads a
 * MainActivity's channels through its visibleIndices filter. Any other kind reads a
 * ChannelListDialog's channels or, in guide mode, its episodes. The adapter stores no data of its
 * own, so every call reads the owner's current lists, preferences and EPG schedule. getView picks
 * a layout by the same rules as getItemViewType, builds its views only when no recycled view is
 * given and keeps them in a tag holder, then rebinds text, icons, colours, logo and EPG progress
 * for the position.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callanex.streamlab.next.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Channel list adapter with two kinds:
 * - 0: the main activity's visible channels.
 * - 1: the browser dialog's channels or guide entries.
 */
public final class ChannelAdapter extends BaseAdapter {
    /**
     * Decides how owner is cast in every method: 0 means a MainActivity, and any other value is
     * treated as a ChannelListDialog, so an owner of the wrong type fails with ClassCastException
     * on first use.
     */
    public final int kind;
    public final Object owner;

    public ChannelAdapter(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public int getCount() {
        // Counts only the filtered channels; visibleIndices holds positions into the activity's
        // full channels list.
        if (kind == 0) return ((MainActivity) owner).visibleIndices.size();
        ChannelListDialog dlg = (ChannelListDialog) owner;
        // Never below 1: an empty list still reports one row so the empty-state message can be
        // shown, and getItemViewType returns 0 for that row.
        return Math.max(1, dlg.guideMode ? dlg.episodes.size() : dlg.channels.size());
    }

    @Override
    public Object getItem(int position) {
        if (kind == 0) {
            MainActivity a = (MainActivity) owner;
            return a.channels.get(a.visibleIndices.get(position));
        }
        // The placeholder row of an empty dialog list has no item, so null is returned instead of
        // indexing an empty list.
        if (getItemViewType(position) == 0) return null;
        ChannelListDialog dlg = (ChannelListDialog) owner;
        return dlg.guideMode ? dlg.episodes.get(position) : dlg.channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the index into the full channel list, so a channel keeps the same id when the
        // visible filter changes; dialog rows use their position.
        if (kind == 0) return ((MainActivity) owner).visibleIndices.get(position);
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Both kinds use types 0 to 2; in the dialog these are the empty placeholder, a guide
        // entry and a channel card.
        return kind == 0 ? 3 : 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (kind == 0) {
            MainActivity a = (MainActivity) owner;
            // Every row of kind 0 gets the same type, taken from layout state and the grid
            // preference: TV compact row 2, grid 1, plain list 0. getView tests the same
            // conditions when it picks a layout.
            if (DeviceHelper.isTvLayout(a) && a.compactLayout) return 2;
            return a.prefs.getBoolean("grid", false) && !a.compactLayout ? 1 : 0;
        }
        ChannelListDialog dlg = (ChannelListDialog) owner;
        // An empty current list yields type 0, matching the single row getCount reports for it.
        if (dlg.guideMode ? dlg.episodes.isEmpty() : dlg.channels.isEmpty()) return 0;
        return dlg.guideMode ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (kind == 0) {
            MainActivity a = (MainActivity) owner;
            ChannelLogoLoader nameRef = a.logoLoader;
            ArrayList<ChannelInfo> channelRef = a.channels;
            HashSet<String> favoritesRef = a.favoriteIds;

            ArrayList<Integer> visibleRef = a.visibleIndices;

            // TV devices in compact layout get the single-line row; every other case falls through
            // to the list or grid card below.
            if (DeviceHelper.isTvLayout(a) && a.compactLayout) {
            // Single-line TV row: logo, name, current programme, start/end times
            // and optional EPG progress.
            Object[] holder;
            LinearLayout row;
            // Views are built once per new row and kept in an Object[] tag; the element order set
            // here must match the index casts that follow the if.
            if (convertView == null) {
                row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(a.dpToPx(10), a.dpToPx(6), a.dpToPx(8), a.dpToPx(6));
                row.setMinimumHeight(a.dpToPx(56));

                FrameLayout logoFrame = new FrameLayout(a);
                // The fallback label lies under the image in the same frame, so it shows through
                // wherever no logo image covers it.
                TextView logoFallback = a.createLabel("", 12, a.accentColor2);
                logoFallback.setGravity(Gravity.CENTER);
                logoFrame.addView(logoFallback, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView logoView = new ImageView(a);
                logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logoFrame.addView(logoView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                row.addView(logoFrame, new LinearLayout.LayoutParams(a.dpToPx(44), a.dpToPx(40)));

                LinearLayout textColumn = new LinearLayout(a);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(a.dpToPx(8), 0, a.dpToPx(6), 0);
                TextView nameText = a.createLabel("", 14, a.textColor);
                nameText.setSingleLine();
                nameText.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(nameText);
                TextView programText = a.createLabel("", 12, a.chevronColor);
                programText.setSingleLine();
                programText.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(programText);
                ProgressBar epgProgress = new ProgressBar(a, null,
                        android.R.attr.progressBarStyleHorizontal);
                // Progress is counted in thousandths of the programme's duration.
                epgProgress.setMax(1000);
                AppInitializer.styleProgressBar(a, epgProgress, a.accentColor2, a.dividerColor);
                LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dpToPx(2));
                progressParams.topMargin = a.dpToPx(5);
                textColumn.addView(epgProgress, progressParams);
                row.addView(textColumn, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                LinearLayout timeColumn = new LinearLayout(a);
                timeColumn.setOrientation(LinearLayout.VERTICAL);
                TextView startText = a.createLabel("", 12, a.chevronColor);
                TextView endText = a.createLabel("", 12, a.chevronColor);
                startText.setSingleLine();
                endText.setSingleLine();
                timeColumn.addView(startText);
                timeColumn.addView(endText);
                // The time column widens with the system font scale but never drops below 44dp: at
                // scale 1.0 it is max(44, 36) = 44dp, and at 1.5 it is max(44, 54) = 54dp.
                row.addView(timeColumn, new LinearLayout.LayoutParams(
                        a.dpToPx(Math.max(44, Math.round(36 * a.getResources().getConfiguration()
                                .fontScale))),
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView favoriteButton = new ImageView(a);
                favoriteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                favoriteButton.setPadding(a.dpToPx(6), a.dpToPx(6), a.dpToPx(6), a.dpToPx(6));
                favoriteButton.setContentDescription("切换收藏");
                // Not focusable, so the button does not take focus from the row; clicks still
                // reach its listener.
                favoriteButton.setFocusable(false);
                row.addView(favoriteButton, new LinearLayout.LayoutParams(
                        a.dpToPx(30), a.dpToPx(40)));

                holder = new Object[] {logoView, logoFallback, nameText, programText,
                        epgProgress, startText, endText, favoriteButton};
                row.setTag(holder);
            } else {
                row = (LinearLayout) convertView;
                holder = (Object[]) row.getTag();
            }
            // position indexes the visible list, and the channel comes from the full list through
            // that mapping.
            ChannelInfo channel = channelRef.get(visibleRef.get(position));
            boolean playing = a.isCurrentlyPlaying(channel);
            ImageView logoView = (ImageView) holder[0];
            ImageView favoriteButton = (ImageView) holder[7];
            TextView logoFallback = (TextView) holder[1];
            TextView nameText = (TextView) holder[2];
            TextView programText = (TextView) holder[3];
            ProgressBar epgProgress = (ProgressBar) holder[4];
            long nowMillis = System.currentTimeMillis();
            // The current programme is looked up at nowMillis, the same instant used for the
            // progress value below, so the title, times and bar agree.
            EpgProgram program = a.epgManager == null ? null
                    : a.epgManager.schedule.findEntry(channel, nowMillis);
            row.setBackground(AppInitializer.createCardBackground(a, a.backgroundColor,
                    a.accentColor, a.accentColor2, playing, playing));
            // The shown number is the full-list index plus one, not the visible position: a
            // channel at index 4 shows as "5 · " even when it is the first visible row.
            String number = a.prefs.getBoolean("show_numbers", false)
                    ? visibleRef.get(position) + 1 + " · " : "";
            nameText.setText(number + a.channelLabel(channel));
            nameText.setTextColor(a.textColor);
            // The lock icon takes priority over the play icon, and 0 clears any start drawable
            // left over from a recycled row.
            nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    a.cacheManager.isAppOrChannelLocked(channel) ? R.drawable.ic_lock
                            : (playing ? R.drawable.ic_play : 0),
                    0, 0, 0);
            nameText.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(a.accentColor2));
            nameText.setCompoundDrawablePadding(a.dpToPx(4));
            programText.setText(program == null ? StringResources.localize(a, "EPG 不可用") : program.title);
            programText.setTextColor(playing ? a.accentColor2 : a.chevronColor);
            ((TextView) holder[5]).setText(program == null ? "" : MainActivity.formatClock(program.start));
            ((TextView) holder[6]).setText(program == null || program.end <= 0
                    ? "" : MainActivity.formatClock(program.end));
            // The bar shows only when the preference allows it and the programme has a positive
            // duration; the same duration check guards the division below.
            epgProgress.setVisibility(a.prefs.getBoolean("show_epg_progress", true)
                    && program != null && program.end > program.start
                    ? View.VISIBLE : View.GONE);
            if (program != null && program.end > program.start) {
                // Elapsed share clamped to 0..1000: a programme from 20:00 to 21:00 viewed at
                // 20:15 gives 15 min * 1000 / 60 min = 250; times before the start give 0, and
                // times after the end give 1000.
                epgProgress.setProgress((int) Math.max(0, Math.min(1000,
                        (nowMillis - program.start) * 1000 / (program.end - program.start))));
            }
            favoriteButton.setImageResource(favoritesRef.contains(channel.url)
                    ? R.drawable.ic_favorite_on : R.drawable.ic_favorite);
            favoriteButton.setImageTintList(android.content.res.ColorStateList.valueOf(
                    favoritesRef.contains(channel.url) ? a.accentColor2 : a.chevronColor));
            // A fresh listener is attached on each bind, so a recycled row never acts on the
            // channel it showed before.
            favoriteButton.setOnClickListener(new MainClickListener(a, 1, channel));
            logoFallback.setText(a.shortChannelName(channel));
            ((View) logoView.getParent()).setVisibility(a.prefs.getBoolean("show_logos", true)
                    ? View.VISIBLE : View.GONE);
            // With logos off the whole frame is hidden and no load is started.
            if (a.prefs.getBoolean("show_logos", true)) {
                nameRef.load(channel.extra, logoView, logoFallback);
            }
            return row;
            }
            // Grid mode needs both the grid preference and a non-compact layout; it stacks the
            // logo above the text and centres them.
            boolean gridMode = a.prefs.getBoolean("grid", false) && !a.compactLayout;
            LinearLayout row;
            // Views are built only for a new row; the holder order set at the end of this block
            // fixes the indices read after it.
            if (convertView == null) {
                row = new LinearLayout(a);
                row.setOrientation(LinearLayout.VERTICAL);
                LinearLayout topRow = a.createRow();
                topRow.setOrientation(gridMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                topRow.setGravity(Gravity.CENTER_VERTICAL);
                topRow.setMinimumHeight(gridMode
                        ? a.dpToPx(128)
                        : DeviceHelper.getIconSize(a) + a.dpToPx(4));
                topRow.setPadding(a.dpToPx(8), a.dpToPx(6), a.dpToPx(8), a.dpToPx(6));
                row.addView(topRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                FrameLayout logoFrame = new FrameLayout(a);
                topRow.addView(logoFrame, new LinearLayout.LayoutParams(
                        gridMode ? ViewGroup.LayoutParams.MATCH_PARENT : a.dpToPx(52),
                        a.dpToPx(42)));
                TextView logoFallback = a.createLabel("", 14, a.accentColor2);
                logoFallback.setGravity(Gravity.CENTER);
                logoFallback.setTypeface(null, android.graphics.Typeface.BOLD);
                logoFallback.setBackground(a.buildRoundedBackground(0, 0));
                logoFrame.addView(logoFallback, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView logoView = new ImageView(a);
                logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logoFrame.addView(logoView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                LinearLayout textColumn = new LinearLayout(a);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(gridMode ? 0 : a.dpToPx(12),
                        gridMode ? a.dpToPx(6) : 0, a.dpToPx(4), 0);
                topRow.addView(textColumn, gridMode
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView nameText = a.createLabel("", DeviceHelper.isTvLayout(a) ? 15 : 14, a.textColor);
                nameText.setSingleLine();
                nameText.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(nameText);
                TextView statusText = a.createLabel("", 12, a.chevronColor);
                statusText.setSingleLine();
                statusText.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(statusText);
                if (gridMode) {
                    nameText.setGravity(Gravity.CENTER);
                    statusText.setGravity(Gravity.CENTER);
                }

                ImageView favoriteButton = new ImageView(a);
                favoriteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                favoriteButton.setPadding(a.dpToPx(9), a.dpToPx(9),
                        a.dpToPx(9), a.dpToPx(9));
                favoriteButton.setContentDescription("切换收藏");
                topRow.addView(favoriteButton, new LinearLayout.LayoutParams(
                        a.dpToPx(40), a.dpToPx(44)));
                // The favourite toggle is shown only on TV layouts and stays gone elsewhere.
                favoriteButton.setVisibility(DeviceHelper.isTvLayout(a) ? View.VISIBLE : View.GONE);

                ProgressBar epgProgress = new ProgressBar(a, null,
                        android.R.attr.progressBarStyleHorizontal);
                epgProgress.setMax(1000);
                DeviceHelper.styleProgressBar(epgProgress, a.accentColor2);
                row.addView(epgProgress, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dpToPx(2)));

                View separator = new View(a);
                separator.setBackgroundColor(a.dividerColor);
                row.addView(separator, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dpToPx(1)));
                row.setTag(new Object[] {
                        logoView, logoFallback, nameText, statusText, favoriteButton,
                        epgProgress, separator});
            } else {
                row = (LinearLayout) convertView;
            }
            Object[] holder = (Object[]) row.getTag();
            ImageView logoView = (ImageView) holder[0];
            TextView logoFallback = (TextView) holder[1];
            TextView nameText = (TextView) holder[2];
            TextView statusText = (TextView) holder[3];
            ImageView favoriteButton = (ImageView) holder[4];
            ProgressBar epgProgress = (ProgressBar) holder[5];
            // Hide the separator under the last row (the last two in an even grid).
            ((View) holder[6]).setVisibility(position < visibleRef.size()
                    - (gridMode ? (visibleRef.size() % 2 == 0 ? 2 : 1) : 1)
                    ? View.VISIBLE : View.GONE);
            // As in the TV row, the shown number comes from channelIndex, the full-list index.
            int channelIndex = visibleRef.get(position);
            ChannelInfo channel = channelRef.get(channelIndex);
            boolean playing = a.isCurrentlyPlaying(channel);
            String number = a.prefs.getBoolean("show_numbers", false)
                    ? channelIndex + 1 + " · " : "";
            nameText.setText(number + a.channelLabel(channel));
            nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    a.cacheManager.isAppOrChannelLocked(channel) ? R.drawable.ic_lock
                            : (playing ? R.drawable.ic_play : 0),
                    0, 0, 0);
            nameText.setCompoundDrawablePadding(a.dpToPx(4));
            // Here a playing channel is marked by its text colour, whereas the TV row marks it
            // through the card background.
            nameText.setTextColor(playing ? a.accentColor2 : a.textColor);

            EpgProgram currentProgram = a.epgManager == null ? null
                    : a.epgManager.schedule.findEntry(
                    channel, System.currentTimeMillis());
            statusText.setText(currentProgram != null ? currentProgram.title
                    : StringResources.localize(a, "EPG 不可用"));
            epgProgress.setVisibility(a.prefs.getBoolean("show_epg_progress", true)
                    && currentProgram != null && currentProgram.end > currentProgram.start
                    ? View.VISIBLE : View.GONE);
            // The same clamped 0..1000 share as in the TV row, computed from a second clock
            // reading.
            if (currentProgram != null && currentProgram.end > currentProgram.start) {
                long now = System.currentTimeMillis();
                epgProgress.setProgress((int) Math.max(0,
                        Math.min(1000, (now - currentProgram.start) * 1000
                                / (currentProgram.end - currentProgram.start))));
            }
            statusText.setTextColor(currentProgram == null ? a.chevronColor : a.accentColor2);
            logoFallback.setText(a.shortChannelName(channel));
            favoriteButton.setImageResource(favoritesRef.contains(channel.url)
                    ? R.drawable.ic_favorite_on : R.drawable.ic_favorite);
            favoriteButton.setImageTintList(android.content.res.ColorStateList.valueOf(
                    favoritesRef.contains(channel.url) ? a.accentColor2 : a.chevronColor));
            // Unlike the TV row, this listener receives the adapter itself rather than the
            // activity, with action code 4.
            favoriteButton.setOnClickListener(new MainClickListener(this, 4, channel));
            favoriteButton.setFocusable(false);
            row.setBackground(a.createStateDrawable(playing ? a.highlightColor : a.accentColor));

            // With logos off the frame is hidden and no load is started.
            if (a.prefs.getBoolean("show_logos", true)) {
                ((View) logoView.getParent()).setVisibility(View.VISIBLE);
                nameRef.load(channel.extra, logoView, logoFallback);
            } else {
                ((View) logoView.getParent()).setVisibility(View.GONE);
            }
            return row;
        }

        // Dialog rows: the view type chooses between the empty message, a guide entry and a
        // channel card.
        ChannelListDialog dlg = (ChannelListDialog) owner;
        Context ctx = dlg.activity;
        int type = getItemViewType(position);
        // One timestamp is shared by the airing check, the time text and the progress value, so
        // they agree with each other.
        long now = System.currentTimeMillis();

        if (type == 0) {
            TextView empty;
            View hostView;
            // Only a TextView is reused here; any other recycled view is replaced by a new label.
            if (convertView instanceof TextView) {
                empty = (TextView) convertView;
                hostView = empty;
            } else {
                empty = dlg.createLabel("", 14, dlg.palette.secondaryText);
                hostView = empty;
            }
            empty.setPadding(DialogBuilder.dp(ctx, 16), DialogBuilder.dp(ctx, 24),
                    DialogBuilder.dp(ctx, 16), DialogBuilder.dp(ctx, 24));
            // The message follows state in order: guide mode first, then a non-empty search box,
            // else the plain empty-channels text.
            empty.setText(ctx.getString(dlg.guideMode ? R.string.browser_empty_guide
                    : (dlg.searchBox.length() > 0 ? R.string.browser_empty_search
                            : R.string.browser_empty_channels)));
            return hostView;
        }

        if (type == 1) {
            // The holder is reused when the recycled view carries a CardRowHolder tag; otherwise a
            // new holder is created for the dialog.
            CardRowHolder h = convertView != null && convertView.getTag() instanceof CardRowHolder
                    ? (CardRowHolder) convertView.getTag() : new CardRowHolder(dlg);
            EpgProgram programme = (EpgProgram) dlg.episodes.get(position);
            TextView timeText = h.leftTextView;
            View hostView = h.rowLayout;
            ChannelListDialog rowOwner = h.host;
            MainActivity activity = rowOwner.activity;
            ThemePalette palette = rowOwner.palette;
            // Programmes airing at now get the active background and text colours.
            boolean airing = programme.isAiring(now);
            hostView.setBackgroundColor(airing ? palette.activeBackground : palette.background);
            h.titleView.setText(programme.title);
            timeText.setText(StreamHelpers.formatProgrammeTime(activity, programme, now));
            timeText.setTextColor(airing ? palette.activeText : palette.secondaryText);
            TextView durationText = h.rightTextView;
            long end = programme.end;
            long start = programme.start;
            // Duration in whole minutes, truncated: 20:00 to 21:30 is 5,400,000 ms / 60000 = 90; a
            // programme without positive length shows empty text.
            durationText.setText(end > start
                    ? activity.getString(R.string.programme_minutes, Long.valueOf((end - start) / 60000L))
                    : "");
            return hostView;
        }

        // The card holder is reused only when the recycled view's tag is a CardViewHolder;
        // otherwise a new one is created.
        CardViewHolder h = convertView != null && convertView.getTag() instanceof CardViewHolder
                ? (CardViewHolder) convertView.getTag() : new CardViewHolder(dlg);
        ChannelInfo channel = (ChannelInfo) dlg.channels.get(position);
        ProgressBar epgProgress = h.progressBar;
        View hostView = h.root;
        TextView programText = h.subtitleView;
        TextView logoFallback = h.placeholder;
        ImageButton favoriteButton = h.favoriteButton;
        TextView nameText = h.titleView;
        ChannelListDialog cardOwner = h.host;
        MainActivity activity = cardOwner.activity;
        SharedPreferences prefs = cardOwner.preferences;
        ThemePalette palette = cardOwner.palette;
        // Playing, lock, EPG and favourite state come from the activity reached through
        // cardOwner.host, while strings are resolved with cardOwner.activity.
        MainActivity host = cardOwner.host.activity;
        boolean playing = host.isCurrentlyPlaying(channel);
        hostView.setBackgroundColor(playing ? palette.activeBackground : palette.background);
        nameText.setText(cardOwner.textFormatter.displayName(channel));
        nameText.setTextColor(playing ? palette.activeText : palette.primaryText);
        nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                host.cacheManager.isAppOrChannelLocked(channel) ? R.drawable.ic_lock
                        : (playing ? R.drawable.ic_play : 0),
                0, 0, 0);
        nameText.setCompoundDrawableTintList(ColorStateList.valueOf(
                playing ? palette.activeText : palette.primaryText));
        boolean showLogos = prefs.getBoolean("show_logos", true);
        // The logo container is hidden when logos are off, and the load below is skipped in that
        // case.
        h.container.setVisibility(showLogos ? View.VISIBLE : View.GONE);
        // Fallback badge shows the first three code points of the name.
        logoFallback.setText(cardOwner.textFormatter.displayName(channel)
                .substring(0,
                cardOwner.textFormatter.displayName(channel)
                .offsetByCodePoints(0, Math.min(3, cardOwner.textFormatter.displayName(channel)
                        .codePointCount(0, cardOwner.textFormatter.displayName(channel).length())))));
        if (showLogos) {
            cardOwner.logoLoader.load(channel.extra, h.cover, logoFallback);
        }
        // No EPG manager is treated the same as a missing schedule entry.
        EpgProgram programme = host.epgManager == null ? null : host.epgManager.schedule.findEntry(channel, now);
        programText.setText(programme == null ? StringResources.localize(activity, "EPG 不可用") : programme.title);
        programText.setTextColor(palette.secondaryText);
        boolean favorite = host.favoriteIds.contains(channel.url);
        favoriteButton.setImageResource(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite);
        favoriteButton.setImageTintList(ColorStateList.valueOf(
                favorite ? palette.activeText : palette.secondaryText));
        favoriteButton.setContentDescription(StringResources.localize(activity, favorite ? "取消收藏" : "收藏")
                + " · " + cardOwner.textFormatter.displayName(channel));
        favoriteButton.setOnClickListener(new MainClickListener(h, 6, channel));
        // Same visibility rule as the main list; the positive-duration check also keeps the
        // division below finite.
        boolean showProgress = prefs.getBoolean("show_epg_progress", true)
                && programme != null && programme.end > programme.start;
        epgProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        int progressValue;
        if (showProgress) {
            long start = programme.start;
            // Computed in double: with start 0, end 3,600,000 and now 900,000 the value is 250.0,
            // and the clamp keeps it within 0..1000.
            progressValue = (int) Math.max(0.0, Math.min(1000.0,
                    (now - start) * 1000.0 / (programme.end - start)));
        } else {
            // A hidden bar is reset to 0, so a recycled card keeps no stale value.
            progressValue = 0;
        }
        epgProgress.setProgress(progressValue);
        return hostView;
    }
}
