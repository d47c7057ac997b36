package com.callanex.streamlab;

import android.media.LoudnessCodecController;

import audio.LoudnessUpdateHandler;
import executors.InlineExecutor;

public abstract class LoudnessControllerFactory {
    public static LoudnessCodecController createLoudnessController(int sessionId, LoudnessUpdateHandler listener) {
        // Listener callbacks go through InlineExecutor.INSTANCE. LoudnessCodecController requires
        // API level 35.
        return LoudnessCodecController.create(sessionId, InlineExecutor.INSTANCE, listener);
    }
}
