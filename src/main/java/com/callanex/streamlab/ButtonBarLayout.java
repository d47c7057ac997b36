/*
 * Horizontal button row for dialogs that chooses side-by-side or stacked layout on each measure
 * pass, then gives every button the same height. Every child must be a Button, since onMeasure
 * casts each one without checking.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ButtonBarLayout extends LinearLayout {
    public static final int DEFAULT_ORIENTATION = 0;

    /**
     * Converts a dp value to pixels through DialogBuilder.dp, using this view's context.
     */
    public final int toDp(int dp) {
        return DialogBuilder.dp(this.getContext(), dp);
    }

    // Lays the buttons out side by side, or stacked when they do not fit, with equal heights.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width left for buttons after horizontal padding; when it is zero or negative the row
        // always stays horizontal.
        int available = View.MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight();
        int visibleCount = 0;
        int index = 0;
        float maxWidth = 0f;
        while (index < this.getChildCount()) {
            Button button = (Button) this.getChildAt(index);
            // Gone buttons neither count nor add width.
            if (button.getVisibility() != View.GONE) {
                ++visibleCount;
                maxWidth = Math.max(maxWidth, button.getPaint().measureText(button.getText().toString()) + button.getPaddingLeft() + button.getPaddingRight());
            }

            ++index;
        }

        // Stacks vertically (1) when every visible button at the widest text width plus 8dp, plus
        // 1dp per gap, would overflow. Example: 3 buttons, widest 100px, 8dp=16px, 1dp=2px:
        // 3*116+2*2=352 > 300 available, so vertical.
        int orientation = available > 0 && (maxWidth + (float) this.toDp(8)) * (float) visibleCount + (float) (this.toDp(1) * Math.max(0, visibleCount - 1)) > (float) available ? 1 : 0;
        this.setOrientation(orientation);
        int child;
        for (child = 0; child < this.getChildCount(); ++child) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getChildAt(child).getLayoutParams();
            // In a row the buttons share the width through equal weight from zero base width;
            // stacked buttons use -1 (MATCH_PARENT) and 0 weight; -2 is WRAP_CONTENT.
            params.width = orientation == 0 ? 0 : -1;
            params.height = -2;
            params.weight = orientation == 0 ? 1.0f : 0.0f;
            int margin = this.toDp(4);
            params.setMargins(margin, margin, margin, margin);
        }

        // The first pass measures with wrap-content heights so the tallest visible button can be
        // found.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        child = 0;
        int maxHeight = 0;
        while (child < this.getChildCount()) {
            int height = maxHeight;
            if (this.getChildAt(child).getVisibility() != View.GONE) {
                height = Math.max(maxHeight, this.getChildAt(child).getMeasuredHeight());
            }

            ++child;
            maxHeight = height;
        }

        // Every child, gone ones included, gets the tallest height, and the second measure pass
        // applies it.
        for (child = 0; child < this.getChildCount(); ++child) {
            this.getChildAt(child).getLayoutParams().height = maxHeight;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public ButtonBarLayout(Context context) {
        super(context);
    }
}
