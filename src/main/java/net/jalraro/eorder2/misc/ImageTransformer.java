/*
 * Edits a photo on disk: it resizes it, rotates it according to EXIF and writes GPS tags. After
 * the first resize, all later operations work on the resized copy, and getTransformedImagePath
 * reports whichever file is current. Before any resize, rotation and location tagging overwrite
 * the original file. Resizing and rotation first check that the tracked files still exist.
 */
package net.jalraro.eorder2.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.tool.image.ImageResizer;
import net.jalraro.eorder2.util.ExifInterfaceUtils;

public class ImageTransformer
{
    private File imgFile;
    private File transformedImgFile;
    public String getTransformedImagePath()
    {
        return (transformedImgFile == null ? imgFile.getAbsolutePath() : transformedImgFile.getAbsolutePath());
    }
    
    public ImageTransformer(String imgPath)
    {
        imgFile = new File(imgPath);
        validateFiles();
    }

    /**
     * Throws NullPointerException, not an I/O exception, when the source file or an already
     * produced copy has been deleted. The constructor runs this check too, so a missing path fails
     * at construction.
     */
    void validateFiles()
    {
        if(!imgFile.exists())
        {
            throw new NullPointerException("Given image file location no longer exists");
        }

        if(transformedImgFile != null && !transformedImgFile.exists())
        {
            throw new NullPointerException("Transformed image file location no longer exists");
        }
    }

    public void resizeImage(int toWidth, int toHeight) throws IOException
    {
        validateFiles();
        // The destination is just the prefix plus the original file name, with no directory; the
        // path that ImageResizer returns becomes the new current file.
        final String destinationLocation = buildTempFileName("r");
        // Resizes the current file, so a second call starts from the previous resized copy.
        String fileToResizeLocation = (transformedImgFile == null ? imgFile.getAbsolutePath() : transformedImgFile.getAbsolutePath());
        String newLocation = ImageResizer.createNewImageWithDefinedSize(fileToResizeLocation, destinationLocation, toWidth, toHeight);

        transformedImgFile = new File(newLocation);
        // Metadata is copied from the original file, not from the previous copy.
        ExifInterfaceUtils.copyExifInterface(imgFile.getAbsolutePath(), transformedImgFile.getAbsolutePath(), null);
    }

    public void rotatePhotoIfNeeded() throws IOException
    {
        validateFiles();
        final String srcPath = transformedImgFile == null ? imgFile.getAbsolutePath() : transformedImgFile.getAbsolutePath();

        // Only the three pure rotation values are handled; normal, mirrored and undefined
        // orientations leave the file untouched.
        ExifInterface exif = new ExifInterface(srcPath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        boolean isRotated = true;
        switch(orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateImage(srcPath, 90.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateImage(srcPath, 180.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateImage(srcPath, 270.0f);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                isRotated = false;
        }

        // The orientation tag is removed after the pixels are rotated; otherwise viewers would
        // apply the rotation a second time.
        if(isRotated)
        {
            ExifInterfaceUtils.removeTag(srcPath, ExifInterface.TAG_ORIENTATION);
        }
    }

    /**
     * Copies the fields of SmartLocation into an Android Location so that a single conversion path
     * writes the EXIF tags.
     */
    public void setLocationToImage(final SmartLocation location)
    {
        if(location == null)
        {
            return;
        }

        Location l = new Location("app");
        l.setLatitude(location.getLatitude());
        l.setLongitude(location.getLongitude());
        l.setAccuracy(location.getAccuracy());
        l.setAltitude(location.getAltitude());
        l.setSpeed(location.getSpeed());
        l.setBearing(location.getBearing());

        setLocationToImage(l);
    }

    public void setLocationToImage(final Location location)
    {
        if(location == null)
        {
            return;
        }

        // Tags the current file, which is the resized copy if one exists.
        String sourcePath = transformedImgFile == null ? imgFile.getAbsolutePath() : transformedImgFile.getAbsolutePath();
        ExifInterface exif = null;

        try
        {
            exif = new ExifInterface(sourcePath);

            // degrees, minutes and thousandths of seconds as EXIF rationals
            int degrees = (int)Math.floor(Math.abs(location.getLatitude()));
            // Splits the absolute value into degrees, minutes and thousandths of seconds. For
            // 46.0569: degrees are 46, minutes are floor(0.0569 × 60 = 3.414) = 3, and (46.0569 −
            // 46.05) × 3,600,000 = 24,840, so it is written as 46/1,3/1,24840/1000.
            int minutes = (int)Math.floor((Math.abs(location.getLatitude()) - degrees) * 60);
            int seconds = (int)((Math.abs(location.getLatitude()) - (degrees + minutes / 60.0)) * 3600000);

            String lat = "" + degrees + "/1," + minutes + "/1," + seconds + "/1000";

            degrees = (int)Math.floor(Math.abs(location.getLongitude()));
            minutes = (int)Math.floor((Math.abs(location.getLongitude()) - degrees) * 60);
            seconds = (int)((Math.abs(location.getLongitude()) - (degrees + minutes / 60.0)) * 3600000);

            String lon = "" + degrees + "/1," + minutes + "/1," + seconds + "/1000";


            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);

            // The hemisphere goes in the reference tags because the rationals hold only
            // magnitudes; a value of exactly 0 is written as S or W.
            if(location.getLatitude() > 0)
            {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            }
            else
            {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
            }

            if(location.getLongitude() > 0)
            {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            }
            else
            {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
            }

            exif.saveAttributes();
        }
        catch(IOException e)
        {
            // I/O failures are rethrown as unchecked exceptions, so callers of this method handle
            // no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the whole bitmap, rotates it with a matrix and overwrites srcPath as a JPEG at
     * quality 75. The stream is closed in finally even when compress or flush fails.
     */
    private static void rotateImage(String srcPath, float degrees) throws IOException
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap bmp = BitmapFactory.decodeFile(srcPath);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        try
        {
            FileOutputStream output = new FileOutputStream(new File(srcPath));
            try
            {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
                output.flush();
            }
            finally
            {
                output.close();
            }
        }
        catch(IOException ex)
        {
            throw ex;
        }
    }

    private String buildTempFileName(String prefix)
    {
        return (prefix + imgFile.getName());
    }
}
