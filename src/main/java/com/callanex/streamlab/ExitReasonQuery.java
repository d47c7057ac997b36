/*
 * Asks ActivityManager for this package's recent process exit records, where pid 0 means any
 * process, returning at most 8 entries.
 */
package com.callanex.streamlab;

import android.app.ActivityManager;

import java.util.List;

public abstract class ExitReasonQuery {
    public static List<android.app.ApplicationExitInfo> getExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 8);
    }
}
