/*
 * Uncaught-exception handler that first writes a crash log and then hands the exception on to the
 * handler it wraps. When there is no wrapped handler, it kills the process itself.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.os.Process;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.context = context;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            AppInitializer.writeCrashLog(context, throwable);
        } catch (Throwable ignored) {
            // Writing the crash log must not stop the default handling.
        }
        Thread.UncaughtExceptionHandler handler = this.defaultHandler;
        if (handler != null) {
            handler.uncaughtException(thread, throwable);
            return;
        }
        // With no prior handler the process is killed, and System.exit(10) follows in case the
        // kill has not ended it yet.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}
