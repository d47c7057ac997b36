package com.callanex.streamlab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Used both as a decoder list filter and as a staleness check. value is a decoder preference in
 * the first role and a request generation in the second.
 */
public final class StreamFilter implements TitleProvider, g1.t_2 {
    public final int mode;
    public final MainActivity activity;
    public final int value;

    // Filters and orders the available decoders according to the selected preference.
    @Override
    public List a(String mimeType, boolean secure, boolean tunneling) throws g1.w_2 {
        ArrayList list = new ArrayList<>(g1.y_2.e(mimeType, secure, tunneling));
        boolean fullscreen = this.activity.isFullscreen;
        int preference = this.value;
        // For video in fullscreen, preference 0 is treated as 3.
        if (preference == 0 && fullscreen && mimeType != null && mimeType.startsWith("video/")) {
            preference = 3;
        }
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            g1.p_2 info = (g1.p_2) iterator.next();
            boolean keep = info.g;
            boolean hardware = info.h;
            if (mimeType != null && mimeType.startsWith("video/")) {
                // For video, preference 2 keeps each entry's own g flag and 3 keeps only entries
                // with h set. Any other preference keeps all entries. Non-video entries are always
                // kept.
                if (preference != 2) {
                    if (preference == 3) {
                        keep = hardware;
                    } else {
                        keep = true;
                    }
                }
            } else {
                keep = true;
            }
            if (!keep) {
                iterator.remove();
            }
        }
        if (mimeType.startsWith("video/")) {
            // Only video lists are reordered, using the preference after the fullscreen
            // adjustment.
            Collections.sort(list, new OrderComparator(preference, 0));
        }
        return list;
    }

    public StreamFilter(MainActivity activity, int value, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    // True once a newer request has replaced this one.
    @Override
    public boolean get() {
        // Both modes return true once destroyCounter has moved away from value.
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                return this.value != activity.destroyCounter;
            }
            default: {
                MainActivity activity = this.activity;
                return this.value != activity.destroyCounter;
            }
        }
    }
}
