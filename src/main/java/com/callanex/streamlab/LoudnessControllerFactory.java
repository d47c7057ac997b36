/*
 * Creates a LoudnessCodecController for one audio session, with update callbacks run on whichever
 * thread the controller delivers them from.
 */
package com.callanex.streamlab;

import android.media.LoudnessCodecController;

import com.google.common.util.concurrent.MoreExecutors;

public abstract class LoudnessControllerFactory {
    public static LoudnessCodecController createLoudnessController(int sessionId, LoudnessCodecController.OnLoudnessCodecUpdateListener listener) {
        // Listener callbacks go through MoreExecutors.directExecutor(). LoudnessCodecController requires
        // API level 35.
        return LoudnessCodecController.create(sessionId, MoreExecutors.directExecutor(), listener);
    }
}
