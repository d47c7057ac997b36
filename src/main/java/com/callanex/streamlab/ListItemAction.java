package com.callanex.streamlab;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

// Shared callback object: as a ReadyCheck it checks whether a channel can still be cached, as an
// ItemChangeListener it reports a cast result back to the CastPickerActivity.
public final class ListItemAction implements ItemChangeListener, ReadyCheck {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public ListItemAction(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Valid only when owner is an EditorHolder and payload a ChannelInfo. True means the
     * channel is not cached yet but can be.
     */
    @Override
    public boolean isReady() {
        EditorHolder owner = (EditorHolder) this.owner;
        ChannelInfo payload = (ChannelInfo) this.payload;
        MainActivity holder = owner.activity;
        return !holder.cacheManager.isAppOrChannelLocked(payload) && holder.cacheManager.isVisible(payload);
    }

    /**
     * Valid only when owner is a WeakReference to a CastPickerActivity and payload is the cast
     * URL. A collected, destroyed or finishing activity gets no result.
     */
    @Override
    public void onItemChanged(int code, boolean success) {
        Reference ref = (WeakReference) this.owner;
        String url = (String) this.payload;
        CastPickerActivity activity = (CastPickerActivity) ref.get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        activity.playing = true;
        // castFailure is the failure code on failure and 0 on success.
        activity.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent()
                .putExtra("castUrl", url)
                .putExtra("castFailure", success ? 0 : code));
        activity.finish();
    }
}
