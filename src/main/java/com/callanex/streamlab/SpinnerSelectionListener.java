/*
 * Saves the positions of the mode, surface and channel spinners when the watched spinner changes,
 * then rebuilds the player if one exists.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public int lastPosition;
    /**
     * lastPosition starts at the spinner's current selection, so a callback reporting that same
     * position writes nothing.
     */
    public SpinnerSelectionListener(MainActivity activity, Spinner spinner) { this.activity = activity; lastPosition = spinner.getSelectedItemPosition(); }
    /**
     * A real change stores all three spinners' positions, not just this one, along with
     * decoder_policy_version 1; apply writes asynchronously.
     */
    @Override public final void onItemSelected(AdapterView parent, View view, int position, long id) { if (lastPosition != position) { lastPosition = position; activity.prefs.edit().putInt("decoder_policy_version", 1).putInt("mode", activity.modeSpinner.getSelectedItemPosition()).putInt("surface", activity.surfaceSpinner.getSelectedItemPosition()).putInt("queue", activity.channelSpinner.getSelectedItemPosition()).apply(); if (activity.player != null) activity.rebuildPlayer(); } }
    @Override public final void onNothingSelected(AdapterView parent) {}
}
