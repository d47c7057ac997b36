package com.callanex.streamlab;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final int optionMode;
        public final ArrayList<q0.v0_2> choices;

        public ChoiceClickListener(MainActivity activity, int optionMode, ArrayList<q0.v0_2> choices) {
            this.activity = activity;
            this.optionMode = optionMode;
            this.choices = choices;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            x0.a0_2 session = activity.player;
            // With no player, the click is ignored.
            if (session == null) return;
            o1.k_2 base = (o1.k_2) session.K();
            o1.j_2 updated = new o1.j_2(base);
            updated.b(optionMode);
            // The second argument is true only for option mode 3 on row 0.
            updated.i(optionMode, optionMode == 3 && which == 0);
            // Row 0 reads nothing from choices, so the list must line up with the dialog rows. Its
            // entry at index 0 is never read.
            if (which > 0) {
                q0.v0_2 selection = choices.get(which);
                updated.v.put(selection.a, selection);
            }
            activity.player.W(updated.a());
        }
    }
