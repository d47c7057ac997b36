/*
 * Installs a process-wide uncaught-exception handler once, while the base context is attached, and
 * hands it the previous default handler.
 */
package com.callanex.streamlab;

import android.app.Application;
import android.content.Context;

public final class StreamLabApplication extends Application {
    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 只安装一次全局崩溃处理器，并保留原有的默认处理器
        synchronized (AppInitializer.class) {
            if (!AppInitializer.crashHandlerInstalled) {
                AppInitializer.crashHandlerInstalled = true;
                Context applicationContext = getApplicationContext();
                // Falls back to the Application itself when no application context is available
                // yet.
                Context context = applicationContext == null ? this : applicationContext;
                Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context, previousHandler));
            }
        }
    }
}
