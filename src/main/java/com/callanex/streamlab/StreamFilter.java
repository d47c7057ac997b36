/*
 * Serves two roles. As a MediaCodecSelector it lists the decoders for a MIME type, filters video
 * decoders by the preference held in value, and sorts them with OrderComparator. As a BooleanCheck
 * it treats value as a generation and reports whether activity.destroyCounter has moved past it.
 * PlaylistLoadTask builds it with mode 0 or 1 for the check, and both modes give the same result.
 */
package com.callanex.streamlab;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class StreamFilter implements BooleanCheck, MediaCodecSelector {
    public final int mode;
    public final MainActivity activity;
    public final int value;

    // Filters and orders the available decoders according to the selected preference.
    @Override
    public List getDecoderInfos(String mimeType, boolean secure, boolean tunneling) throws MediaCodecUtil.DecoderQueryException {
        // Copied into a new list so that entries can be removed and sorted.
        ArrayList list = new ArrayList<>(MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling));
        boolean fullscreen = this.activity.softwareVideoFallback;
        int preference = this.value;
        // With softwareVideoFallback set, preference 0 becomes 3 for video, so only software-only
        // video decoders stay.
        if (preference == 0 && fullscreen && mimeType != null && mimeType.startsWith("video/")) {
            preference = 3;
        }
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            MediaCodecInfo info = (MediaCodecInfo) iterator.next();
            boolean keep = info.hardwareAccelerated;
            boolean softwareOnly = info.softwareOnly;
            if (mimeType != null && mimeType.startsWith("video/")) {
                // For video, preference 2 keeps only hardware-accelerated entries and 3 keeps only
                // software-only ones. Any other preference keeps all entries. Non-video entries are always
                // kept.
                if (preference != 2) {
                    if (preference == 3) {
                        keep = softwareOnly;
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
        // Only video lists are reordered by preference; other lists keep the library's order.
        if (mimeType.startsWith("video/")) {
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
