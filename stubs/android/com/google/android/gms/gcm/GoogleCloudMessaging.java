// Stand-in for the push service's GoogleCloudMessaging (com.google.android.gms.gcm): only what this project calls.
// It contacts nothing: registering always fails with an IOException, as it does on a device without the service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Push registration that is never available here.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
