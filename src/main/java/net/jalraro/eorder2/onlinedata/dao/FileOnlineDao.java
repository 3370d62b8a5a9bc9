package net.jalraro.eorder2.onlinedata.dao;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.net.URL;
import java.util.Date;

import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.onlinedata.misc.AmazonUtils;

public class FileOnlineDao extends BaseEorderApiOnlineDao {

    /**
     * Expires offset from upload time: 63,072,000,000 ms = 730 days.
     */
    private static final long EXPIRATION_TIME_IN_MILLIS = 63072000000L;

    /**
     * Written as the Cache-Control max-age, counted in seconds.
     */
    private static final int EXPIRATION_TIME = 63072000;


    public FileOnlineDao(Context context) {
        super(context);
    }

    /**
     * Posts new image to Amazon and returns its url
     *
     * @param file
     *            local file that will be sent
     * @param bucket
     *            first part of body of url of the file save
     * @param directory
     *            last part of body of url of the file save
     * @return full url of the file
     * @throws ServerException
     */
    @Deprecated
    public String uploadImageToS3(String file, String bucket, String directory) throws ServerException {
        File localFile = new File(file);
        // Directory and file name are joined as-is, so the directory must end with '/'. "img/" +
        // "a.jpg" gives "img/a.jpg", but "img" gives "imga.jpg". The file's existence is not
        // checked here; a missing file fails inside the try.
        String url = directory + localFile.getName();
        try {
            AmazonS3Client s3Client = AmazonUtils.getInstance().createS3Client(context);
            PutObjectRequest por = new PutObjectRequest(bucket, url, localFile);
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setCacheControl("max-age=" + EXPIRATION_TIME + ", public");
            objectMetadata.setHttpExpiresDate(new Date((new Date()).getTime() + EXPIRATION_TIME_IN_MILLIS));
            por.setMetadata(objectMetadata);
            s3Client.putObject(por);
            URL u = s3Client.getUrl(bucket, url);
            return u.toExternalForm();

        } catch (Exception e) {
            // The cause is dropped; only its message is appended, with no separator.
            throw new ServerException("Not able to upload image file to s3" + e.getMessage());
        }
    }

    /**
     * Posts new image to Amazon and returns its url
     * @param file local file that will be sent
     * @param bucket first part of body of url of the file save
     * @param directory last part of body of url of the file save
     * @return full url of the file
     * @throws RequestException in case of some errors
     */
    public String uploadImageToS3V2(String file, String bucket, String directory) throws RequestException {
        File localFile = new File(file);
        // Same key rule as uploadImageToS3: the directory must end with '/'.
        String url = directory + localFile.getName();
        try {
            AmazonS3Client s3Client = AmazonUtils.getInstance().createS3Client(context);
            PutObjectRequest por = new PutObjectRequest(bucket, url, localFile);
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setCacheControl("max-age=" + EXPIRATION_TIME + ", public");
            objectMetadata.setHttpExpiresDate(new Date((new Date()).getTime() + EXPIRATION_TIME_IN_MILLIS));
            por.setMetadata(objectMetadata);
            s3Client.putObject(por);
            URL u = s3Client.getUrl(bucket, url);
            return u.toExternalForm();
        } catch (Exception e) {
            // Unlike uploadImageToS3, this keeps the original exception, with code 1.
            throw new RequestException(e, 1);
        }
    }
}
