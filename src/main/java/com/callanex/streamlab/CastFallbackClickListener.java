/*
 * Handles two buttons on CastPickerActivity: kind 0 resets the cast session and finishes with a
 * fallback result that carries the intent's url, and any other kind just finishes.
 */
package com.callanex.streamlab;

import android.content.Intent;
import android.view.View;

public final class CastFallbackClickListener implements View.OnClickListener {
    public final int kind;
    public final CastPickerActivity activity;

    public CastFallbackClickListener(CastPickerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                CastSessionManager.reset(activity);
                activity.playing = true;
                // The result code is RESULT_CANCELED, the same as a plain finish, so only the
                // castFallback and castUrl extras set this path apart.
                activity.setResult(
                        android.app.Activity.RESULT_CANCELED,
                        new Intent()
                                .putExtra("castFallback", "dlna")
                                .putExtra("castUrl", activity.getIntentString("url")));
                activity.finish();
                return;
            default:
                activity.finish();
        }
    }
}
