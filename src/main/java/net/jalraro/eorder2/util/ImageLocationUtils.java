/*
 * Converts between ImageLocation objects and plain string lists. An ImageLocation holds an
 * absolute location and a URL location. The merge methods pick one string per image, the extract
 * methods gather just one side, and the make methods wrap string lists back into ImageLocations
 * with the other side left null.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.ImageLocation;

public class ImageLocationUtils {
    
    public static List<String> mergeImageLocations(List<ImageLocation> imageLocations) {
        List<String> result = new ArrayList<>(imageLocations.size());
        for (ImageLocation imageLocation : imageLocations) {
            result.add(mergeImageLocation(imageLocation));
        }
        return result;
    }
    
    /**
     * The absolute location wins when Utils.isStringEmpty says it is non-empty; otherwise the URL
     * is returned as is, even if it is null too.
     */
    public static String mergeImageLocation(ImageLocation imageLocation) {
        return !Utils.isStringEmpty(imageLocation.absoluteLocation)? imageLocation.absoluteLocation :
                imageLocation.urlLocation;
    }
    
    /**
     * Entries with an empty absolute location are skipped, so the result can be shorter than the
     * input and no longer lines up with it by index.
     */
    public static List<String> extractAbsoluteLocations(List<ImageLocation> imageLocations) {
        List<String> result = new ArrayList<>(imageLocations.size());
        for (ImageLocation imageLocation : imageLocations) {
            if (!Utils.isStringEmpty(imageLocation.absoluteLocation)) {
                result.add(imageLocation.absoluteLocation);
            }
        }
        return result;
    }
    
    /**
     * Same as extractAbsoluteLocations, but for the URL side.
     */
    public static List<String> extractUrlLocations(List<ImageLocation> imageLocations) {
        List<String> result = new ArrayList<>(imageLocations.size());
        for (ImageLocation imageLocation : imageLocations) {
            if (!Utils.isStringEmpty(imageLocation.urlLocation)) {
                result.add(imageLocation.urlLocation);
            }
        }
        return result;
    }
    
    /**
     * A null list gives a new empty list. Each URL, including a null entry, becomes an
     * ImageLocation with a null absolute location.
     */
    public static List<ImageLocation> makeImageLocationsFromListOfUrls(List<String> urlLocations) {
        if (urlLocations == null) {
            return new ArrayList<>(0);
        }
        List<ImageLocation> result = new ArrayList<>(urlLocations.size());
        for (String url : urlLocations) {
            result.add(new ImageLocation(null, url));
        }
        return result;
    }
    
    /**
     * A null list gives a new empty list. Each path, null entries included, becomes an
     * ImageLocation whose URL side is null.
     */
    public static List<ImageLocation> makeImageLocationsFromListOfAbsLocations(List<String> absoluteLocations) {
        if (absoluteLocations == null) {
            return new ArrayList<>(0);
        }
        List<ImageLocation> result = new ArrayList<>(absoluteLocations.size());
        for (String absLocation : absoluteLocations) {
            result.add(new ImageLocation(absLocation, null));
        }
        return result;
    }
    
}
