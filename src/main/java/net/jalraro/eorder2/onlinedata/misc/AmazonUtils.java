package net.jalraro.eorder2.onlinedata.misc;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.net.URI;
import java.nio.charset.Charset;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import android.util.Base64;
import net.jalraro.eorder2.util.Utils;

/**
 * Holds one shared set of storage credentials for the process, created on first use, and builds
 * the S3 clients that upload files to the server's storage.
 */
public class AmazonUtils {

    private AWSCredentials credentials;
    private static AmazonUtils instance = null;

    public static final String BUCKET_TEMP = "eorder-temp";

    /**
     * Lazily creates the shared instance on the first call and returns it on every later call.
     */
    public static AmazonUtils getInstance() {
        if (instance == null) {
            instance = new AmazonUtils();
        }
        return instance;
    }

    /**
     * Decodes and builds the credentials once, then hands back the same object each time.
     */
    public AWSCredentials getCredentials() {
        if (credentials == null) {
            // Access key and secret are stored Base64-encoded
            String key = new String(Base64.decode("QUtJQUlMQk1RNUlVUlVFSVhBUFE=", 0), Charset.forName("UTF-8"));
            String secret = new String(Base64.decode("c0JlL6heiEnkSkh4b9KsMOoLHbb2WEYVUMfHVlLfA3zXGKm9rOQ0Mg==", 0), Charset.forName("UTF-8"));

            credentials = new BasicAWSCredentials(key, secret);
        }
        return credentials;
    }

    /**
     * Builds a client for one upload. Its endpoint is the scheme, host and port of the server URL
     * setting, read at this call, so uploads go to the same server as every other request; keys
     * are sent path-style (endpoint/bucket/key) and the body is sent as plain bytes, not in
     * signed chunks. Throws when the server URL setting is not a URL.
     */
    public AmazonS3Client createS3Client(Context context) {
        AmazonS3Client s3Client = new AmazonS3Client(getCredentials());
        s3Client.setEndpoint(getS3Endpoint(context));
        s3Client.setS3ClientOptions(S3ClientOptions.builder()
                .setPathStyleAccess(true)
                .disableChunkedEncoding()
                .build());
        return s3Client;
    }

    /**
     * For example "http://127.0.0.1:8080/v1/" gives "http://127.0.0.1:8080".
     */
    private static String getS3Endpoint(Context context) {
        Settings settings = ((SalesApplication) context.getApplicationContext()).getSettings();
        URI serverUri = URI.create(settings.getServerUrl());
        return serverUri.getScheme() + "://" + serverUri.getRawAuthority();
    }

    /**
     * The result ends in "/<accountId>/". The context's application must be a SalesApplication, or
     * the cast throws.
     */
    public static String getPhotoDirectory(Context context) {
        Settings settings = ((SalesApplication) context.getApplicationContext()).getSettings();
        return Utils.cropUrl(settings.getServerUrl()) + "/" + settings.getLogInPrefs().getAccountId() + "/";
    }
}
