package net.jalraro.eorder2.tool.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a copy of an image scaled down to fit a given size, keeping its aspect ratio.
 */
public class ImageResizer {

    private static final int JPEG_QUALITY = 75;

    /**
     * Writes the image at sourcePath, scaled to fit within maxWidth x maxHeight (never enlarged),
     * as a JPEG named destinationName in the source image's directory, and returns the new file's
     * path. Throws IOException when the source cannot be decoded or the copy cannot be written.
     */
    public static String createNewImageWithDefinedSize(String sourcePath, String destinationName, int maxWidth, int maxHeight) throws IOException {
        File sourceFile = new File(sourcePath);
        File destinationFile = new File(sourceFile.getParentFile(), new File(destinationName).getName());

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, boundsOptions);
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            throw new IOException("Not able to read image " + sourcePath);
        }

        // Decodes at the largest power-of-two reduction that still covers the target size.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        while (boundsOptions.outWidth / (decodeOptions.inSampleSize * 2) >= maxWidth
                && boundsOptions.outHeight / (decodeOptions.inSampleSize * 2) >= maxHeight) {
            decodeOptions.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(sourcePath, decodeOptions);
        if (decoded == null) {
            throw new IOException("Not able to read image " + sourcePath);
        }

        float scale = Math.min(1f, Math.min(maxWidth / (float) decoded.getWidth(), maxHeight / (float) decoded.getHeight()));
        Bitmap resized = decoded;
        if (scale < 1f) {
            int width = Math.max(1, Math.round(decoded.getWidth() * scale));
            int height = Math.max(1, Math.round(decoded.getHeight() * scale));
            resized = Bitmap.createScaledBitmap(decoded, width, height, true);
        }

        FileOutputStream output = new FileOutputStream(destinationFile);
        try {
            if (!resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                throw new IOException("Not able to write image " + destinationFile.getAbsolutePath());
            }
            output.flush();
        } finally {
            output.close();
            if (resized != decoded) {
                resized.recycle();
            }
            decoded.recycle();
        }
        return destinationFile.getAbsolutePath();
    }
}
