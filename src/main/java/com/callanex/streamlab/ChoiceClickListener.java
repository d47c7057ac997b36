/*
 * Applies the row picked in a track-choice dialog to the player's track selection for one track
 * type. Row 0 only removes this type's override, so text tracks switch off and other types go back
 * to automatic selection. Any later row installs the override stored at the same index of choices.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final int trackType;
        public final ArrayList<TrackSelectionOverride> choices;

        public ChoiceClickListener(MainActivity activity, int trackType, ArrayList<TrackSelectionOverride> choices) {
            this.activity = activity;
            this.trackType = trackType;
            this.choices = choices;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            ExoPlayer player = activity.player;
            if (player == null) return;
            DefaultTrackSelector.Parameters base = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
            DefaultTrackSelector.Parameters.Builder updated = base.buildUpon();
            // Clearing first leaves at most one override of this type, so a new pick replaces the
            // old one instead of stacking on it.
            updated.clearOverridesOfType(trackType);
            // The second argument is true only for the text track type on row 0.
            updated.setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT && which == 0);
            if (which > 0) {
                // choices is indexed like the dialog rows, so its entry 0 is never read.
                TrackSelectionOverride selection = choices.get(which);
                updated.addOverride(selection);
            }
            activity.player.setTrackSelectionParameters(updated.build());
        }
    }
