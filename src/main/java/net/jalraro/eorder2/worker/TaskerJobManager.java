/*
 * Builds the same single-consumer, load-factor-1 configuration with CustomNetworkUtils as
 * OrdinaryJobManager, differing only in its id "tasker_job_manager".
 */
package net.jalraro.eorder2.worker;

import android.content.Context;

import com.birbit.android.jobqueue.config.Configuration;

import net.jalraro.eorder2.service.sync.syncjob.SmartJobManager;

public class TaskerJobManager extends SmartJobManager {

    public TaskerJobManager(Context context) {
         super(new Configuration.Builder(context)
            .loadFactor(1)
            .id("tasker_job_manager")
            .maxConsumerCount(1)
            .minConsumerCount(1)
            .networkUtil(new CustomNetworkUtils())
            .build());
    }

}
