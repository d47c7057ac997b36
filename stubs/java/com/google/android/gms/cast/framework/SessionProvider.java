// Stand-in for com.google.android.gms.cast.framework.SessionProvider (play-services-cast-framework).
// The app names the type only; the stand-in keeps no additional providers.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
