// Stand-in for com.google.android.gms.cast.framework.CastSession (play-services-cast-framework): a
// session with the stand-in receiver of CastContext, holding that receiver's media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    final String sessionId;
    final String routeName;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(String sessionId, String routeName) {
        this.sessionId = sessionId;
        this.routeName = routeName;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
