/*
 * JobService that runs the due-playlist refresh on a separate thread named playlist-update. Each
 * start gets a fresh cancel flag. onStopJob sets the flag of the latest start and asks for a
 * reschedule.
 */
package com.callanex.streamlab;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background playlist refresh (job PlaylistUtils.JOB_ID): the download runs on its own thread,
 * since onStartJob must not block.
 */
public final class PlaylistUpdateService extends JobService {
    public AtomicBoolean cancelled;

    @Override
    public final boolean onStartJob(JobParameters params) {
        // Each start gets its own flag, so only the task started here sees a later stop.
        cancelled = new AtomicBoolean(false);
        new Thread(new TaskRunnable(this, cancelled, params, 9), "playlist-update").start();
        // Returning true tells the system that the work goes on in the thread after this method
        // returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        if (cancelled != null) cancelled.set(true);
        // true asks the system to run the job again later.
        return true;
    }
}
