/*
 * Builds a SmartJobManager with exactly one consumer, load factor 1, the id
 * "suspendable_job_manager" and CustomNetworkUtils, so its queued jobs run one at a time and the
 * network check never changes its answer.
 */
package net.jalraro.eorder2.worker;

import android.content.Context;

import com.birbit.android.jobqueue.config.Configuration;

import net.jalraro.eorder2.service.sync.syncjob.SmartJobManager;

public class OrdinaryJobManager extends SmartJobManager {

    private static final String WORKER_ID = "suspendable_job_manager";

    public OrdinaryJobManager(Context context) {
        super(buildConfiguration(context));
    }

    /**
     * Min and max consumer counts are both 1, so adding jobs never starts a second worker.
     */
    private static Configuration buildConfiguration(Context context) {
        return new Configuration.Builder(context)
            .loadFactor(1)
            .id(WORKER_ID)
            .maxConsumerCount(1)
            .minConsumerCount(1)
            .networkUtil(new CustomNetworkUtils())
            .build();
    }

}
