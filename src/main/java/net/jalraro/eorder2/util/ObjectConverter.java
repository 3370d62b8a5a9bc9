package net.jalraro.eorder2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

import net.jalraro.eorder2.exception.ResponseReadingException;

/**
 * Plain value conversions: flags to and from the 0/1 form kept in SQLite and JSON, text to
 * numbers, streams to text and distance units.
 */
public class ObjectConverter {

    private static final double METERS_IN_KILOMETER = 1000d;
    private static final double METERS_IN_MILE = 1609.344d;

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static long booleanToLong(boolean value) {
        return value ? 1L : 0L;
    }

    /**
     * "1" or "0", the form the flag columns hold.
     */
    public static String booleanToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Any non-zero number is true.
     */
    public static boolean intToBoolean(int value) {
        return value != 0;
    }

    public static boolean longToBoolean(long value) {
        return value != 0L;
    }

    /**
     * "true" (any case) and any non-zero whole number are true; null, empty and anything else
     * are false.
     */
    public static boolean stringToBoolean(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            return Long.parseLong(text) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null for null, empty or unparsable text.
     */
    public static BigDecimal stringToBigDecimal(String value) {
        if (Utils.isStringEmpty(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Null for a null stream. A read failure is
     * thrown as ResponseReadingException, an IOException the server callers already declare.
     */
    public static String inputStreamToString(InputStream inputStream) throws ResponseReadingException {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new ResponseReadingException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // The text is already read, or the read failure is being thrown.
            }
        }
    }

    public static double metersToKilometers(double meters) {
        return meters / METERS_IN_KILOMETER;
    }

    public static double metersToMiles(double meters) {
        return meters / METERS_IN_MILE;
    }

    /**
     * "#RRGGBB" for an ARGB colour; the alpha part is left out.
     */
    public static String intColorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
