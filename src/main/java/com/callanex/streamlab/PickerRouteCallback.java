/*
 * Forwards mediarouter route events to the cast picker. Adding, removing or changing any route
 * calls refreshDevices on the held activity, whatever router or route the event names.
 */
package com.callanex.streamlab;

import androidx.mediarouter.media.MediaRouter;

/**
 * Registered by CastPickerActivity between onStart and onStop: every route that mediarouter adds,
 * removes or changes rebuilds the picker's device list.
 */
public final class PickerRouteCallback extends MediaRouter.Callback {
    public final CastPickerActivity activity;

    public PickerRouteCallback(CastPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        activity.refreshDevices();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        activity.refreshDevices();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        activity.refreshDevices();
    }
}
