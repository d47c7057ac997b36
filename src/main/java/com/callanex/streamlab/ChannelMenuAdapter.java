/*
 * Array adapter for menu dialogs that restyles every row the base adapter returns with the current
 * theme palette, and can also replace the text and add a leading icon. The base class builds each
 * row from objects, while labels is a second array read by position for both the translated text
 * and the icon choice.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callanex.streamlab.next.R;

public final class ChannelMenuAdapter extends ArrayAdapter<CharSequence> {
    /**
     * Read by position in getView, so it must be at least as long as the item list given to the
     * base class.
     */
    public final CharSequence[] labels;
    public final boolean hideIcons;
    public final boolean translateLabels;

    public ChannelMenuAdapter(Context context, int resource, CharSequence[] objects, boolean translateLabels, CharSequence[] labels, boolean hideIcons) {
        super(context, resource, objects); this.translateLabels = translateLabels;
        this.labels = labels; this.hideIcons = hideIcons;
    }
    /**
     * The base row is cast straight to TextView, so the resource layout's root must be one.
     */
    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Text comes from labels, not from the objects array, and is localized at display time.
        if (translateLabels) row.setText(StringResources.localize(getContext(), labels[position].toString()));
        row.setTextSize(DeviceHelper.getSdkTextSize(row.getContext(), 14));
        // The palette is fetched on each call, so rows built after a theme change use the new
        // colours.
        row.setTextColor(AppSettingsUtils.getPalette(getContext()).textColor);
        row.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(AppSettingsUtils.getPalette(getContext()).textColor));
        row.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // Two lines with an end ellipsis let long labels wrap once without growing the row
        // further.
        row.setSingleLine(false);
        row.setMaxLines(2);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setMinHeight(DeviceHelper.getIconSize(getContext()));
        row.setPadding(DialogBuilder.dp(getContext(), 20), DialogBuilder.dp(getContext(), 12), DialogBuilder.dp(getContext(), 20), DialogBuilder.dp(getContext(), 12));
        row.setLayoutParams(new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
        row.setBackground(AppSettingsUtils.createButtonBackground(getContext(), AppSettingsUtils.getPalette(getContext()).backgroundStyle));
        // In choice layouts the check mark takes the accent colour when checked and the secondary
        // colour otherwise; the empty state set is the fallback for every other state.
        if (row instanceof android.widget.CheckedTextView) {
            ThemePalette p = AppSettingsUtils.getPalette(getContext());
            ((android.widget.CheckedTextView) row).setCheckMarkTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{p.accentColor, p.secondaryColor}));
        }
        // Icons are chosen from the untranslated label, so a row keeps the same icon in whatever
        // language it is shown.
        if (!hideIcons) {
            String text = labels[position].toString(); int icon;
            // The first matching keyword wins, so order matters: "频道信息 / 复制" gets the copy icon
            // even though it also names channel info, and a label with no known keyword gets the
            // info icon.
            if (text.contains("复制")) icon = R.drawable.ic_copy;
            else if (text.contains("收藏")) icon = R.drawable.ic_favorite;
            else if (text.contains("管理")) icon = R.drawable.ic_settings;
            else if (text.contains("://") || text.contains("订阅") || text.contains("播放列表")) icon = R.drawable.ic_link;
            else if (text.contains("搜索")) icon = R.drawable.ic_search;
            else if (text.contains("排序")) icon = R.drawable.ic_sort;
            else if (text.contains("网格")) icon = R.drawable.ic_grid;
            else if (text.contains("投屏") || text.contains("Cast") || text.contains("DLNA")) icon = R.drawable.ic_cast;
            else if (text.contains("设置") || text.contains("解码")) icon = R.drawable.ic_settings;
            else if (text.contains("字幕")) icon = R.drawable.ic_subtitles;
            else if (text.contains("音轨")) icon = R.drawable.ic_volume;
            else if (text.contains("比例")) icon = R.drawable.ic_aspect;
            else if (text.contains("横屏") || text.contains("竖屏")) icon = R.drawable.ic_rotate_screen;
            else if (text.contains("画中画") || text.contains("小窗")) icon = R.drawable.ic_pip;
            else if (text.contains("锁定")) icon = R.drawable.ic_lock;
            else if (text.contains("外部")) icon = R.drawable.ic_external;
            else if (text.contains("更新")) icon = R.drawable.ic_refresh;
            else if (text.contains("节目指南")) icon = R.drawable.ic_guide;
            else if (text.contains("频道列表")) icon = R.drawable.ic_list;
            else icon = R.drawable.ic_info;
            // The relative start slot puts the icon on the left in left-to-right layouts and on
            // the right in right-to-left ones.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
            row.setCompoundDrawablePadding(DialogBuilder.dp(getContext(), 12));
        }
        return row;
    }
}
