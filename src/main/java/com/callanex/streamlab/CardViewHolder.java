/*
 * Builds, entirely in its constructor, the views of one list card and keeps references to them in
 * final fields. A vertical root holds a padded row (a cover image over a placeholder label, a
 * title and subtitle column, and a favorite button) with a 2 dp progress bar below it. Colors come
 * from the host's palette, and the TV layout changes subtitle size and progress bar styling. The
 * holder stores itself as the root's tag.
 */
package com.callanex.streamlab;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callanex.streamlab.next.R;

public final class CardViewHolder {
    public final LinearLayout root;
    public final FrameLayout container;
    public final ImageView cover;
    public final TextView placeholder;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageButton favoriteButton;
    public final ProgressBar progressBar;

    /**
     * Supplies the activity used as context for every view, the palette and the row, label and
     * icon button factories.
     */
    public final ChannelListDialog host;

    public CardViewHolder(ChannelListDialog host) {
        this.host = host;
        MainActivity activity = host.activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumHeight(DeviceHelper.getIconSize(activity));
        LinearLayout line = host.createRow();
        line.setPadding(DialogBuilder.dp(activity, 12), DialogBuilder.dp(activity, 8), DialogBuilder.dp(activity, 12), DialogBuilder.dp(activity, 8));
        container = new FrameLayout(activity);
        cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ThemePalette palette = host.palette;
        int iconColor = palette.accentColor;
        int progressColor = palette.accentColor;
        placeholder = host.createLabel("", 12, iconColor);
        placeholder.setGravity(Gravity.CENTER);
        // The placeholder is added before the cover, so the cover draws above it in the
        // FrameLayout; both fill the 44 x 40 dp container.
        container.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        container.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        line.addView(container, new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 44), DialogBuilder.dp(activity, 40)));
        LinearLayout textBox = new LinearLayout(activity);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(DialogBuilder.dp(activity, 10), 0, DialogBuilder.dp(activity, 6), 0);
        titleView = host.createLabel("", 14, palette.primaryTextColor);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setCompoundDrawablePadding(DialogBuilder.dp(activity, 3));
        textBox.addView(titleView);
        subtitleView = host.createLabel("", 12, palette.secondaryTextColor);
        // This size is set after createLabel returns, so it is the one that stands: 16 on TV
        // layouts, 14 elsewhere.
        subtitleView.setTextSize(DeviceHelper.isTvLayout(activity) ? 16 : 14);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        textBox.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all width left between the 44 dp container
        // and the 48 dp button, so long titles ellipsize instead of pushing the button out.
        line.addView(textBox, new LinearLayout.LayoutParams(0, -2, 1));

        // The click action is empty, and the button cannot take focus.
        favoriteButton = host.createIconButton("", R.drawable.ic_favorite, () -> { });
        favoriteButton.setFocusable(false);
        line.addView(favoriteButton, new LinearLayout.LayoutParams(DialogBuilder.dp(activity, 48), DialogBuilder.dp(activity, 48)));

        root.addView(line);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs on a 0 to 1000 scale, so a value of 250 fills a quarter of the bar.
        progressBar.setMax(1000);
        if (DeviceHelper.isTvLayout(activity)) {
            // Only the TV branch passes the palette's track color; the other branch styles the bar
            // with the accent color alone.
            AppInitializer.styleProgressBar(activity, progressBar, progressColor, palette.trackColor);
        } else {
            DeviceHelper.styleProgressBar(progressBar, progressColor);
        }
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DialogBuilder.dp(activity, 2)));
        // Tagging the root lets code holding only the view get this holder back through getTag().
        root.setTag(this);
    }
}
