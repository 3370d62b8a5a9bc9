package net.jalraro.eorder2.onlinedata.dao;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.net.URL;
import java.util.Date;

import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.onlinedata.misc.AmazonUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class AmazonREST {
    public static final String BUCKET_TEMP = "eorder-temp";

    private final Context context;

    /**
     * Expires offset from upload time: 63,072,000,000 ms = 730 days (2 × 365 × 86,400,000 ms).
     */
    private static final long EXPIRATION_TIME_IN_MILLIS = 63072000000L;

    /**
     * Written as the Cache-Control max-age, which is counted in seconds.
     */
    private static final int EXPIRATION_TIME = 63072000;

    public AmazonREST(Context context) {
        this.context = context;
    }


    /** Posts new image to Amazon and returns its url
     * @param file local file that will be sent
     * @param bucket first part of body of url of the file save
     * @param additionalDirectory additional directory inside bucket
     * @param fileName name of the file in the bucket, the local file name is used when empty
     * @return full url of the file
     * @throws RequestException in case of some errors
     */
    public String sendFileToS3(String file, String bucket, String additionalDirectory, String fileName) throws RequestException {
        File localFile = new File(file);
        if (!localFile.exists()) {
            throw new RequestException("Given file no longer exists, and can't be sent");
        }

        // The key is built before the try, so an empty or slash-containing name throws
        // NullPointerException or IllegalArgumentException directly instead of a RequestException.
        String path = buildPath(additionalDirectory, StringUtils.isEmpty(fileName)
                ? localFile.getName(): fileName);
        try {
            // A new client is built for every upload from the shared credentials, aimed at the
            // server URL setting's host.
            AmazonS3Client s3Client = AmazonUtils.getInstance().createS3Client(context);

            PutObjectRequest por = new PutObjectRequest(bucket, path, localFile);
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setCacheControl("max-age=" + EXPIRATION_TIME + ", public");
            objectMetadata.setHttpExpiresDate(new Date((new Date()).getTime() + EXPIRATION_TIME_IN_MILLIS));
            por.setMetadata(objectMetadata);
            s3Client.putObject(por);
            URL url = s3Client.getUrl(bucket, path);
            return url.toExternalForm();
        } catch (Exception e) {
            // Any upload or URL failure is wrapped with code 1, keeping the cause.
            throw new RequestException(e, 1);
        }
    }

    /**
     * Passes null so the key uses the local file name.
     */
    public String sendFileToS3(String file, String bucket, String additionalDirectory) throws RequestException {
        return sendFileToS3(file, bucket, additionalDirectory, null);
    }

    /**
     * Joins directory and name into an S3 key. One leading '/' is dropped and one trailing '/' is
     * added, so "/photos" + "a.jpg" gives "photos/a.jpg". With no directory the key is just
     * "a.jpg".
     */
    private String buildPath(String additionalDirectory, String fileName){
        if (Utils.isStringEmpty(fileName)) {
            throw new NullPointerException("fileName must not be empty");
        } else if (fileName.contains("/")) {
            throw new IllegalArgumentException("fileName must not contain '/' characters");
        }

        StringBuilder path = new StringBuilder("");
        if (!Utils.isStringEmpty(additionalDirectory)) {
            path.append(additionalDirectory);

            if (path.charAt(0) == '/') {
                path.deleteCharAt(0);
            }
            if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
                path.append("/");
            }
        }
        path.append(fileName);
        return path.toString();
    }
}
