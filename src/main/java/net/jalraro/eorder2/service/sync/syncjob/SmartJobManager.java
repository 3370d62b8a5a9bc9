/*
 * Job manager that counts jobs added but not yet done, using its own callback, so that callers can
 * poll until the queue drains. Adding and clearing fall back to a background path when the library
 * rejects the calling thread.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.WrongThreadException;
import com.birbit.android.jobqueue.callback.JobManagerCallback;
import com.birbit.android.jobqueue.config.Configuration;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartJobManager extends JobManager {

    /**
     * Goes up on each add and down on each done, is never decremented below zero, and is reset by
     * clear.
     */
    protected AtomicInteger currentJobsCount = new AtomicInteger(0);
    protected JobManagerCallback jobManagerCallback;

    public SmartJobManager(Configuration configuration) {
        super(configuration);

        jobManagerCallback = new JobManagerCallback() {
            @Override
            public void onJobAdded(Job job) {
                currentJobsCount.incrementAndGet();
            }

            @Override
            public void onJobRun(Job job, int result) {
            }

            @Override
            public void onJobCancelled(Job job, boolean byCancelRequest, Throwable throwable) {
            }

            @Override
            public void onDone(Job job) {
                // Stops the count going negative when jobs finish after clear has already set it
                // to 0.
                if (currentJobsCount.get() > 0) {
                    currentJobsCount.decrementAndGet();
                }
            }

            @Override
            public void onAfterJobRun(Job job, int resultCode) {
            }
        };
        addCallback(jobManagerCallback);
    }

    public void waitForJobsToComplete() {
        // -1 sets no time limit, but the loop still gives up after 2000 checks of 100 ms each,
        // about 200 seconds.
        waitForJobsToComplete(-1);
    }

    public void waitForJobsToComplete(int timeoutInMillis) {
        long millisSinceStart = System.currentTimeMillis();
        int checkCounter = 0;
        while (currentJobsCount.get() != 0 && (++checkCounter <= 2000)) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing as an unchecked exception.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            // Checked only after each sleep, so a 250 ms timeout breaks after the third sleep, at
            // about 300 ms.
            if (timeoutInMillis > 0 && (millisSinceStart + timeoutInMillis) <= System.currentTimeMillis()) {
                break;
            }
        }
    }

    @Override
    public void addJob(Job job) {
        try {
            super.addJob(job);
        } catch (WrongThreadException e) {
            // The background add does not wait for the job to be queued.
            super.addJobInBackground(job);
        }
    }

    @Override
    public void clear() {
        try {
            super.clear();
            currentJobsCount.set(0);
        } catch (WrongThreadException e) {
            // Retries on a new thread, which runs this override again, so the count is reset only
            // once the library's clear succeeds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    clear();
                }
            }).start();
        }
    }
}
