package net.jalraro.eorder2.worker;

import android.content.Context;

import com.birbit.android.jobqueue.network.NetworkUtil;

/**
 * Both job managers install this, so jobs that require a network are never held back by
 * connectivity checks.
 */
public class CustomNetworkUtils implements NetworkUtil {
    // Always reports a network connection, whatever the actual state is.
    @Override
    public int getNetworkStatus(final Context context) {
        return 1;
    }
}
