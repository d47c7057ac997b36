/*
 * ArrayAdapter whose behaviour follows the constructor used. The three-argument form rescales the
 * text of each row and dropdown entry. The four-argument form reports positions as stable ids and
 * leaves views as the base adapter builds them.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

@SuppressWarnings("rawtypes")
public final class TextSizeArrayAdapter extends ArrayAdapter {
    public final int mode;

    /**
     * Mode 0: the root of the resource must be a TextView, because getView and getDropDownView
     * cast each row to one.
     */
    public TextSizeArrayAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        mode = 0;
    }

    /**
     * Mode 1: rows are located through textViewResourceId, and no text size is applied.
     */
    public TextSizeArrayAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
        mode = 1;
    }

    @Override public long getItemId(int position) {
        switch (mode) {
            case 0:
                return super.getItemId(position);
            default:
                // Ids equal positions, so they stay stable only while the list order does not
                // change.
                return position;
        }
    }

    @Override public boolean hasStableIds() {
        switch (mode) {
            case 0:
                return super.hasStableIds();
            default:
                return true;
        }
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                View itemView = super.getView(position, convertView, parent);
                TextView view = (TextView) itemView;
                // The size is set on every call, not only on new views, so recycled convertViews
                // get it too; setTextSize(float) takes the value in scaled pixels.
                view.setTextSize(DeviceHelper.getSdkTextSize(view.getContext(), 14));
                return itemView;
            default:
                return super.getView(position, convertView, parent);
        }
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                View itemView = super.getDropDownView(position, convertView, parent);
                TextView view = (TextView) itemView;
                view.setTextSize(DeviceHelper.getSdkTextSize(view.getContext(), 14));
                return itemView;
            default:
                return super.getDropDownView(position, convertView, parent);
        }
    }
}
