/*
 * Builds one channel-list row: a logo box, the channel title with its current programme, a line
 * for the next programme, and start and end times around a thin progress bar. The constructor lays
 * the views out once, and bind fills them for one channel from a programme guide at a given time.
 * bind can be called again on the same view to rebind it. createTextView gives every label the
 * same single-line, ellipsized, non-focusable style.
 */
package com.callanex.streamlab;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media.MediaTrackParser;
import naming.ChannelNames;

import com.callanex.streamlab.next.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ChannelListView extends LinearLayout {
    public final MainActivity activity;
    public final ChannelLogoLoader channel;
    public final FrameLayout logoContainer;
    public final ImageView logoImage;
    public final TextView logoText;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView nextView;
    public final TextView startTimeView;
    public final TextView endTimeView;
    public final ProgressBar progressBar;
    public final ChannelNames epgProvider;

    /**
     * epgColor tints the subtitle, both time labels and the filled part of the progress bar.
     */
    public ChannelListView(MainActivity activity, ChannelLogoLoader channel, ChannelNames epgProvider, int epgColor) {
        super(activity);
        this.activity = activity;
        this.channel = channel;
        this.epgProvider = epgProvider;
        setOrientation(VERTICAL);
        setPadding(DialogBuilder.dp(activity, 14), DialogBuilder.dp(activity, 10), DialogBuilder.dp(activity, 14), DialogBuilder.dp(activity, 4));
        setFocusable(false);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        logoContainer = new FrameLayout(activity);
        logoText = createTextView(0xffeeeeee, DeviceHelper.getSubtitleTextSize(activity));
        logoText.setGravity(Gravity.CENTER);
        logoImage = new ImageView(activity);
        logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoContainer.addView(logoText, new FrameLayout.LayoutParams(-1, -1));
        // The image is added after the initials text, so it sits above it in the frame.
        logoContainer.addView(logoImage, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 44), DialogBuilder.dp(activity, 40));
        logoParams.setMarginEnd(DialogBuilder.dp(activity, 12));
        row.addView(logoContainer, logoParams);

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(VERTICAL);
        titleView = createTextView(0xffeeeeee, DeviceHelper.getTitleTextSize(activity));
        subtitleView = createTextView(epgColor, DeviceHelper.isTvLayout(activity) ? 16 : 14);
        textColumn.addView(titleView);
        textColumn.addView(subtitleView);
        // Zero width with weight 1 lets the text column take all the space left after the fixed
        // 44×40 dp logo.
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        addView(row);

        nextView = createTextView(0xffbfc0c5, DeviceHelper.getSubtitleTextSize(activity));
        nextView.setPadding(0, DialogBuilder.dp(activity, 4), 0, 0);
        addView(nextView);

        LinearLayout progressLayout = new LinearLayout(activity);
        progressLayout.setGravity(Gravity.CENTER_VERTICAL);
        startTimeView = createTextView(epgColor, DeviceHelper.getSubtitleTextSize(activity));
        endTimeView = createTextView(epgColor, DeviceHelper.getSubtitleTextSize(activity));
        progressLayout.addView(startTimeView);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in thousandths, so bind maps the elapsed fraction onto 0..1000.
        progressBar.setMax(1000);
        AppInitializer.styleProgressBar(activity, progressBar, epgColor, 0xff62636b);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(0, DialogBuilder.dp(activity, 2), 1);
        progressParams.setMargins(DialogBuilder.dp(activity, 10), 0, DialogBuilder.dp(activity, 10), 0);
        progressLayout.addView(progressBar, progressParams);
        progressLayout.addView(endTimeView);
        // Row height follows font scale: subtitle size × fontScale × 1.4 + 8, rounded up, with a
        // floor of 26 dp. For example, size 14 at scale 1.0 gives ceil(27.6) = 28 dp.
        addView(progressLayout, new LinearLayout.LayoutParams(-1,
                DialogBuilder.dp(activity, Math.max(26, (int) Math.ceil(DeviceHelper.getSubtitleTextSize(activity) * activity.getResources().getConfiguration().fontScale * 1.4f + 8f)))));
    }

    public final void bind(ChannelInfo channel, MediaTrackParser epg, long now, boolean showLogo) {
        // A null channel leaves whatever the view showed before.
        if (channel == null) {
            return;
        }
        String channelName = epgProvider.displayName(channel);
        titleView.setText(channelName);
        // The logo fallback is the first three code points of the name, or fewer if it is shorter,
        // and offsetByCodePoints keeps surrogate pairs whole. For example, "ABCDE" gives "ABC".
        logoText.setText(channelName.substring(0,
                channelName.offsetByCodePoints(0, Math.min(3, channelName.codePointCount(0, channelName.length())))));
        logoContainer.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        // The logo is only loaded when it is shown.
        if (showLogo) {
            this.channel.load(channel.extra, logoImage, logoText);
        }
        EpgProgram current = epg.findEntry(channel, now);
        EpgProgram next = null;
        // The next programme is the first entry, in list order, whose start is later than now; the
        // loop stops at that first hit.
        for (Object item : epg.findList(channel)) {
            EpgProgram schedule = (EpgProgram) item;
            if (schedule.start > now) {
                next = schedule;
                break;
            }
        }
        subtitleView.setText(current == null ? StringResources.translate(activity, "EPG 不可用") : current.title);
        nextView.setText(next == null ? "" : activity.getString(R.string.channel_banner_next, next.title));
        // The next-programme line is removed entirely when nothing follows.
        nextView.setVisibility(next == null ? View.GONE : View.VISIBLE);
        // Progress needs a current programme with a positive length, which also keeps the division
        // below from dividing by zero.
        boolean hasProgress = current != null && current.end > current.start;
        startTimeView.setText(hasProgress ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(current.start)) : "--:--");
        endTimeView.setText(hasProgress ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(current.end)) : "--:--");
        // The elapsed share is scaled to thousandths and clamped to 0..1000. For example, start
        // 10:00, end 11:00 and now 10:15 give 15/60 × 1000 = 250.
        int progress = hasProgress ? (int) Math.max(0, Math.min(1000, (now - current.start) * 1000.0 / (current.end - current.start))) : 0;
        progressBar.setProgress(progress);
        // INVISIBLE rather than GONE keeps the bar's space, so the "--:--" labels stay in place.
        progressBar.setVisibility(hasProgress ? View.VISIBLE : View.INVISIBLE);
    }

    public final TextView createTextView(int color, float size) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setFocusable(false);
        return view;
    }

}
