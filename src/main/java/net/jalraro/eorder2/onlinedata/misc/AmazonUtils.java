package net.jalraro.eorder2.onlinedata.misc;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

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
     * Builds a client for one upload. When the storage URL setting is set, read at this call, the
     * client sends to that endpoint with path-style keys (endpoint/bucket/key) and plain bytes.
     */
    public AmazonS3Client createS3Client(Context context) {
        AmazonS3Client s3Client = new AmazonS3Client(getCredentials());
        String storageUrl = ((SalesApplication) context.getApplicationContext()).getSettings().getStorageUrl();
        if (!Utils.isStringEmpty(storageUrl)) {
            s3Client.setEndpoint(storageUrl);
            s3Client.setS3ClientOptions(S3ClientOptions.builder()
                    .setPathStyleAccess(true)
                    .disableChunkedEncoding()
                    .build());
        }
        return s3Client;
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
