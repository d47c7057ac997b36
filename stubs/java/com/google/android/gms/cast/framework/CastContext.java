// Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework), whose
// served form needs Google Play services and a receiver on the network. It reads the app's
// OptionsProvider from the manifest as the SDK does, lists one stand-in receiver with the served
// androidx.mediarouter under the Cast category of the configured receiver application, and starts a
// CastSession when that route is selected. See stubs/README.md.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;

public class CastContext {
    static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext shared;
    private final Context appContext;
    private final SessionManager sessionManager;
    private final MediaRouteSelector selector;

    private CastContext(Context appContext) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        this.appContext = appContext;
        ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        String providerName = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
        if (providerName == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_KEY + ".");
        }
        OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
        String category = CastMediaControlIntent.categoryForCast(provider.getCastOptions(appContext).getReceiverApplicationId());
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter router = MediaRouter.getInstance(appContext);
        sessionManager = new SessionManager(router);
        router.addProvider(new ReceiverProvider(appContext, category, sessionManager));
    }

    /** One instance per application; must be called on the main thread. */
    public static CastContext getSharedInstance(Context context) {
        // No main-thread check is made here, unlike the Cast SDK, whose getSharedInstance throws
        // when called off the main thread.
        Context app = context.getApplicationContext();
        if (shared == null || shared.appContext != app) {
            try {
                shared = new CastContext(app);
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    /** Maps a CastStatusCodes value to the CastReasonCodes value the SDK reports for it. */
    public int getCastReasonCodeForCastStatusCode(int castStatusCode) {
        switch (castStatusCode) {
            case CastStatusCodes.SUCCESS: return 0;
            case CastStatusCodes.INTERNAL_ERROR: return 1;
            case CastStatusCodes.NETWORK_ERROR: return 8;
            case CastStatusCodes.TIMEOUT: return 7;
            case CastStatusCodes.APPLICATION_NOT_FOUND:
            case CastStatusCodes.APPLICATION_NOT_RUNNING: return 10;
            default: return 4;
        }
    }
}
