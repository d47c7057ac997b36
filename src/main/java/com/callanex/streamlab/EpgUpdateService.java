/*
 * Runs EPG updates as a job: each start launches a named thread with its own cancel flag, and a
 * stop sets that flag and asks to be rescheduled.
 */
package com.callanex.streamlab;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * EPG 更新任务:实际工作放在子线程中执行,onStartJob 不能阻塞。
 */
public final class EpgUpdateService extends JobService {
    public static final int JOB_ID = 0;

    public AtomicBoolean cancelled;

    @Override
    public final boolean onStartJob(JobParameters params) {
        // Each run gets a fresh flag; the field points at the newest, which onStopJob sets.
        cancelled = new AtomicBoolean(false);
        new Thread(new TaskRunnable(this, cancelled, params, 4), "epg-update").start();
        // True keeps the job active after returning while the thread works.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        if (cancelled != null) cancelled.set(true);
        return true; // 返回 true 让系统重新排期
    }
}
