// Part of the Cast framework stand-in (see CastContext): the MediaRouteProvider that publishes the one
// stand-in receiver under the Cast category of the app's receiver application id. The served SDK
// finds receivers through Google Play services instead.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

final class ReceiverProvider extends MediaRouteProvider {
    static final String ROUTE_ID = "streamlab-cast-receiver";
    private final SessionManager sessions;
    private final String name;

    ReceiverProvider(Context context, String category, SessionManager sessions) {
        super(context);
        this.sessions = sessions;
        // The receiver's friendly name; a property lets a run name it as a real device would be.
        this.name = System.getProperty("streamlab.cast.receiver", "客厅电视");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, name)
                .setDescription("Google Cast")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setEnabled(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!ROUTE_ID.equals(routeId)) return null;
        return new RouteController() {
            @Override public void onSelect() { sessions.start(name); }
            @Override public void onUnselect(int reason) { sessions.routeReleased(); }
        };
    }
}
