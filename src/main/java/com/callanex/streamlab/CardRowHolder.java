/*
 * Builds one card row for ChannelListDialog: a vertical layout holding a title of up to two lines,
 * then a horizontal row with a weighted left label and a right label, all colored from the
 * dialog's palette. The holder stores itself as the layout's tag, so code holding only the row
 * view can reach its text views.
 */
package com.callanex.streamlab;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 列表卡片行的视图持有者 */
public final class CardRowHolder {
	public final LinearLayout rowLayout;
	public final TextView titleView;
	public final TextView leftTextView;
	public final TextView rightTextView;

	public final ChannelListDialog host;

	public CardRowHolder(ChannelListDialog host) {
		this.host = host;
		MainActivity a = host.activity;
		rowLayout = new LinearLayout(a);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setPadding(DialogBuilder.dp(a, 12), DialogBuilder.dp(a, 10), DialogBuilder.dp(a, 12), DialogBuilder.dp(a, 10));
		rowLayout.setMinimumHeight(DeviceHelper.getIconSize(a));
		ThemePalette p = host.palette;
		titleView = host.createLabel("", 14, p.textPrimary);
		titleView.setMaxLines(2);
		rowLayout.addView(titleView);
		ViewGroup info = host.createRow();
		// 副行使用次要文字色
		int meta = p.textSecondary;
		leftTextView = host.createLabel("", 12, meta);
		leftTextView.setMaxLines(2);
		rightTextView = host.createLabel("", 12, meta);
		// Zero width with weight 1 gives the left label whatever width the right label leaves, and
		// -2 is WRAP_CONTENT height.
		info.addView(leftTextView, new LinearLayout.LayoutParams(0, -2, 1f));
		info.addView(rightTextView);
		rowLayout.addView(info);
		rowLayout.setTag(this);
	}
}
