/*
 * Re-runs on every layout pass of the row. It compares the label's measured text width plus a 12
 * dp pad against 42% of the row's inner width, and also checks the system font scale. From that it
 * switches the container between a side-by-side row and a stacked column. It rewrites layout
 * params only when the orientation or the label width would actually change.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/** 布局变化时根据标签宽度和字体缩放，在横排和竖排之间切换标签与下拉框的排列。 */
public final class ResponsiveRowLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final LinearLayout container;
    public final TextView label;
    public final String labelText;
    public final Spinner spinner;

    public ResponsiveRowLayoutListener(MainActivity activity, LinearLayout container,
                            TextView label, String labelText, Spinner spinner) {
        this.activity = activity;
        this.container = container;
        this.label = label;
        this.labelText = labelText;
        this.spinner = spinner;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Padding is subtracted so the test uses the space children can actually occupy. A zero or
        // negative width means the row has not been measured yet.
        final int availableWidth = right - left
                - container.getPaddingLeft() - container.getPaddingRight();
        if (availableWidth <= 0) {
            return;
        }
        final int labelTextWidth = (int) Math.ceil(
                label.getPaint().measureText(labelText));
        final int labelPadding = activity.dpToPx(12);
        // Example: 1000 px available gives a limit of 420. A label of 350 px plus a 36 px pad is
        // 386, which stays horizontal unless fontScale is at least 1.35.
        final boolean tooWideForSingleLine =
                labelTextWidth + labelPadding > availableWidth * 0.42f
                        || activity.getResources().getConfiguration().fontScale >= 1.35f;
        final int targetOrientation = tooWideForSingleLine
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL;
        final int targetLabelWidth = tooWideForSingleLine
                ? LinearLayout.LayoutParams.MATCH_PARENT
                : labelTextWidth + labelPadding;
        final LinearLayout.LayoutParams labelLp =
                (LinearLayout.LayoutParams) label.getLayoutParams();
        final LinearLayout.LayoutParams spinnerLp =
                (LinearLayout.LayoutParams) spinner.getLayoutParams();
        // setLayoutParams requests another layout. Returning early when nothing differs keeps each
        // pass from reapplying the same values.
        if (container.getOrientation() == targetOrientation
                && labelLp.width == targetLabelWidth) {
            return;
        }
        container.setOrientation(targetOrientation);
        labelLp.width = targetLabelWidth;
        labelLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        label.setLayoutParams(labelLp);
        // Horizontal mode uses width 0 with weight 1, so the spinner takes whatever space the
        // fixed-width label leaves. Vertical mode stacks both at full width.
        spinnerLp.width = tooWideForSingleLine
                ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
        spinnerLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        spinnerLp.weight = tooWideForSingleLine ? 0f : 1f;
        spinner.setLayoutParams(spinnerLp);
    }
}
