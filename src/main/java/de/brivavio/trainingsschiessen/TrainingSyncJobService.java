/*
 * Runs the stored training upload on its own daemon thread when the system starts the job, and
 * finishes the job without asking to reschedule it. onStopJob marks the current run stopped and
 * interrupts its thread.
 */
package de.brivavio.trainingsschiessen;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class TrainingSyncJobService extends JobService {
    private final class Run implements Runnable {
        final JobParameters parameters;
        volatile boolean stopped;
        Thread thread;

        Run(JobParameters parameters) {
            this.parameters = parameters;
        }

        @Override
        public void run() {
            try {
                TrainingSyncPlugin.flushStored(getApplicationContext());
            } catch (Exception ignored) {
                // Unsent sessions stay queued in the local store.
            } finally {
                // After a stop, jobFinished is skipped. running is cleared only if no newer run
                // has replaced this one.
                if (!stopped) jobFinished(parameters, false);
                if (running == this) running = null;
            }
        }
    }

    private volatile Run running;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Run run = new Run(parameters);
        running = run;
        run.thread = new Thread(run, "M-training-sync-job");
        run.thread.setDaemon(true);
        run.thread.start();
        // true keeps the job active until the worker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Run run = running;
        if (run != null && run.parameters == parameters) {
            run.stopped = true;
            run.thread.interrupt();
        }
        return true;
    }
}
