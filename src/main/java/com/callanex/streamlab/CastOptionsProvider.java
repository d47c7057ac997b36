package com.callanex.streamlab;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider {
    public cast.CastOptions getCastOptions(Context context) {
        ArrayList supportedNamespaces = new ArrayList<>();
        launch.CastLaunchOptions launchOptions = new launch.CastLaunchOptions();
        ArrayList additionalList = new ArrayList<>();
        base.Optional defaultOptional = cast.CastOptions.defaultOptional;
        // Fails fast, with the same message Optional.or gives for null, if the shared default is
        // missing.
        if (defaultOptional == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        cast.CastFeatureConfig featureConfig = cast.CastOptions.defaultFeatureConfig;
        cast.CastSessionConfig sessionConfig = cast.CastOptions.defaultSessionConfig;
        // The namespace list and the additional list both start empty.
        return new cast.CastOptions("CC1AD845", supportedNamespaces, false, launchOptions, true, defaultOptional, true, 0.05000000074505806d, false, false, false, additionalList, true, false, featureConfig, sessionConfig, false, false);
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    public List<com.google.android.gms.internal.cast.t_2> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
