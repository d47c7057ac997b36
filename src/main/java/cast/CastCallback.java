/*
 * isEnabled returns true when the request should stop: its id differs from the activity's current
 * generation, or the activity is destroyed. Both are read fresh on every call.
 */
package cast;

import com.callanex.streamlab.MainActivity;
import com.callanex.streamlab.Toggleable;

/**
 * Cancellation check of one DLNA cast request: it is cancelled once a newer request raised the
 * activity's generation or the activity is gone.
 */
public final class CastCallback implements Toggleable {
    public final MainActivity activity;
    public final long requestId;

    public CastCallback(MainActivity activity, long requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final boolean isEnabled() {
        return requestId != activity.generation || activity.isDestroyed();
    }
}
