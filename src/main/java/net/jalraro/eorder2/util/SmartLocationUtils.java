/*
 * Compares locations and measures distances between coordinates. The equality check counts two
 * nulls as equal, and otherwise compares latitude and then longitude exactly, with no tolerance.
 * The three getDistanceBetweenCoordinates overloads all end in the float version. That version
 * loads both points into two shared static Location objects and asks Android for the distance in
 * meters. getDistanceBetweenCoordinates2 is a separate cosine-law approximation on a sphere.
 * Because the shared Location pair is changed on every call, calls from several threads at once
 * can overwrite each other's coordinates.
 */
package net.jalraro.eorder2.util;

import android.location.Location;

import net.jalraro.eorder2.entity.data.SmartLocation;

public class SmartLocationUtils {
    /**
     * Scratch instances with an empty provider name, reused by every float distance call so that
     * no Location is allocated per call.
     */
    private static final Location sourceLocation = new Location("");
    private static final Location targetLocation = new Location("");

    public static boolean isLocationsEquel(SmartLocation one, SmartLocation another) {
        // Exactly one side is null, so the two cannot match.
        if (one == null && another != null || one != null && another == null) {
            return false;
        }
        if (one == null && another == null) {
            return true;
        }

        // Exact comparison: two points that differ by even the smallest representable step count
        // as different.
        if (one.getLatitude() != another.getLatitude()) {
            return false;
        }

        return one.getLongitude() == another.getLongitude();
    }

    /**
     * @param lat1  latitude 1
     * @param long1 longitude 1
     * @param lat2  latitude 2
     * @param long2 longitude 2
     * @return approximate distance between coordinates in meters
     */
    public static double getDistanceBetweenCoordinates2(float lat1, float long1, float lat2, float long2) {
        // spherical law of cosines on a sphere with radius 6366 km
        return Math.acos(Math.cos(lat1 / 57.294003f) * Math.cos(long1 / 57.294003f) * Math.cos(lat2 / 57.294003f) * Math.cos(long2 / 57.294003f) + Math.cos(lat1 / 57.294003f)
                * Math.sin(long1 / 57.294003f) * Math.cos(lat2 / 57.294003f) * Math.sin(long2 / 57.294003f) + Math.sin(lat1 / 57.294003f) * Math.sin(lat2 / 57.294003f))
                * 6366000;
    }

    /**
     * @param lat1  latitude 1
     * @param long1 longitude 1
     * @param lat2  latitude 2
     * @param long2 longitude 2
     * @return distance between coordinates in meters
     */
    public static double getDistanceBetweenCoordinates(float lat1, float long1, float lat2, float long2) {
        // reset clears everything left from the previous call, so distanceTo sees only the
        // coordinates set below.
        sourceLocation.reset();
        targetLocation.reset();

        sourceLocation.setLatitude(lat1);
        sourceLocation.setLongitude(long1);
        targetLocation.setLatitude(lat2);
        targetLocation.setLongitude(long2);

        // distanceTo gives a float in meters, which is widened to double on return.
        return sourceLocation.distanceTo(targetLocation);
    }

    /**
     * Coordinates are narrowed to float before delegating, which keeps only about seven
     * significant digits of each degree value.
     */
    public static double getDistanceBetweenCoordinates(Location location, SmartLocation smartLocation) {

        return getDistanceBetweenCoordinates(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) smartLocation.getLatitude(),
                (float) smartLocation.getLongitude()
        );
    }

    /**
     * Same narrowing to float as the SmartLocation overload, then the same shared-Location
     * computation.
     */
    public static double getDistanceBetweenCoordinates(Location location, Location lastLocation) {

        return getDistanceBetweenCoordinates(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) lastLocation.getLatitude(),
                (float) lastLocation.getLongitude()
        );
    }
}
