/*
 * Copies a fixed set of EXIF tags (date and time, camera make and model, flash, exposure,
 * aperture, ISO, white balance, orientation and GPS fields) from one image file to another, and
 * can clear a single tag in place. copyExifInterface opens both files, filters the tag list,
 * copies each present value through copyExifAttribute and then saves the destination. removeTag
 * reuses it with the same path on both sides before setting the tag to null.
 */
package net.jalraro.eorder2.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalraro.eorder2.misc.CrashReporter;

public class ExifInterfaceUtils {

    public static void copyExifAttribute(ExifInterface fromExif, ExifInterface toExif, String key) {
        // Tags absent from the source are skipped, so any value the destination already has for
        // that key is kept rather than overwritten.
        String attributeValue = fromExif.getAttribute(key);
        if (attributeValue == null) {
            return;
        }
        toExif.setAttribute(key, attributeValue);
    }

    public static void copyExifAttributes(ExifInterface fromExif, ExifInterface toExif, String ...keys) {
        for (String key : keys) {
            copyExifAttribute(fromExif, toExif, key);
        }
    }

    public static void copyExifAttributes(ExifInterface fromExif, ExifInterface toExif, List<String> keys) {
        for (String key : keys) {
            copyExifAttribute(fromExif, toExif, key);
        }
    }

    /**
     * Source and destination are the same file, and tagName is left out of the copied list; the
     * tag itself is then cleared.
     */
    public static void removeTag(String path, String tagName) {
        copyExifInterface(path, path, tagName);
        ExifInterface exif;
        try {
            // A fresh ExifInterface is opened here because copyExifInterface does not return its
            // own. If opening fails, the stack trace is printed and the tag stays in place.
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        exif.setAttribute(tagName, null);
        try {
            exif.saveAttributes();
        }
        catch (IOException e) {
            CrashReporter.sendException(e);
        }
    }

    public static void copyExifInterface(String fromImagePath, String saveImagePath, String excludeTagName) {
        ExifInterface fromExif;
        try {
            fromExif = new ExifInterface(fromImagePath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        ExifInterface toExif;
        try {
            toExif = new ExifInterface(saveImagePath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        String[] attributes = new String[] {
                ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH,
                ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_APERTURE,
                ExifInterface.TAG_ISO, ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP,
                ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_WHITE_BALANCE,
                ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_ORIENTATION,
        };
        // Arrays.asList gives a fixed-size list that rejects remove, so it is copied into an
        // ArrayList first. Removing a name that is not in the list leaves the list unchanged.
        List<String> attributesCopy = new ArrayList<>(Arrays.asList(attributes));
        if (!Utils.isStringEmpty(excludeTagName)) {
            attributesCopy.remove(excludeTagName);
        }
        copyExifAttributes(fromExif, toExif, attributesCopy);

        try {
            // Nothing reaches the destination file until saveAttributes runs. A write failure is
            // reported through CrashReporter rather than thrown.
            toExif.saveAttributes();
        }
        catch (IOException e) {
            CrashReporter.sendException(e);
        }
    }
}
