/*
 * Builds a JSON array of objects holding an id and a visits list by plain string concatenation,
 * then parses it back with Jackson into SalesPointVisits. The mapping methods attach each parsed
 * list to the sales point with the matching id. Entries must all be appended first;
 * getVisitsJsonArray closes the array, and parsing reads that closed text.
 */
package net.jalraro.eorder2.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.Visits;
import net.jalraro.eorder2.misc.CrashReporter;

public class VisitsJsonArrayBuilder {
    private static final String JSON_FIELD_PACKSIZES = "vs";
    private static final String JSON_FIELD_ID = "id";

    private StringBuilder visitsStringBuilder = new StringBuilder("[");
    private boolean isBuilded;

    private final TypeReference<List<SalesPointVisits>> typeReference = new TypeReference<List<SalesPointVisits>>(){};

    /**
     * The key is placed between quotes without escaping, and packSizes is inserted raw, so
     * packSizes must already be valid JSON. Each entry leaves a trailing comma for
     * getVisitsJsonArray to replace.
     */
    public void appendVisits(String key, String packSizes) {
        visitsStringBuilder.append("{\"" + JSON_FIELD_ID + "\":\"" + key + "\",\"" + JSON_FIELD_PACKSIZES + "\":" + packSizes + "},");
    }

    /**
     * A bare "[" becomes "[]". Otherwise the trailing comma becomes "]". A repeat call only
     * replaces "]" with "]", so the text does not change.
     */
    public String getVisitsJsonArray() {
        if (!isBuilded) {
            if (visitsStringBuilder.length() <= 1) {
                visitsStringBuilder.append("]");
            } else {
                visitsStringBuilder.replace(visitsStringBuilder.length() - 1, visitsStringBuilder.length(), "]");
            }
        }

        return visitsStringBuilder.toString();
    }

    /**
     * Parse failures return null, and then nothing is mapped. Each parsed id is looked up in a map
     * built by SalesPointUtils from the given points.
     */
    public <T extends AbsSalesPoint> void mapSalesPointsWithParsedVisits(List<T> salesPoints) {
        if (salesPoints != null && !salesPoints.isEmpty()) {
            List<SalesPointVisits> packSizes = parseJsonArrayStringToMap();
            if (packSizes != null && !packSizes.isEmpty()) {
                HashMap salesPointMap = SalesPointUtils.generateSalesPointsMap(salesPoints);

                for (SalesPointVisits packSize : packSizes) {
                    ((AbsSalesPoint) salesPointMap.get(packSize.id)).setVisits(packSize.visits);
                }
            }
        }
    }

    /**
     * Works like the single-argument version, but the listener is told about each sales point
     * right after its visits are set.
     */
    public <T extends AbsSalesPoint> void mapSalesPointsWithParsedVisits(List<T> salesPoints, onVisitsAttacheListener packSizeAttacheListener) {
        if (salesPoints != null && !salesPoints.isEmpty()) {
            List<SalesPointVisits> packSizes = parseJsonArrayStringToMap();
            if (packSizes != null && !packSizes.isEmpty()) {
                HashMap salesPointMap = SalesPointUtils.generateSalesPointsMap(salesPoints);

                for (SalesPointVisits packSize : packSizes) {
                    AbsSalesPoint salesPoint = (AbsSalesPoint) salesPointMap.get(packSize.id);
                    salesPoint.setVisits(packSize.visits);
                    packSizeAttacheListener.onPackSizeAttached(salesPoint);
                }
            }
        }
    }

    /**
     * Any exception is printed and sent to CrashReporter, and the method returns null instead of
     * throwing.
     */
    public List<SalesPointVisits> parseJsonArrayStringToMap() {
        try {
            return Utils.getObjectMapper().readValue(getVisitsJsonArray(), typeReference);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.sendException(e);

            return null;
        }
    }

    public static class SalesPointVisits {
        @JsonProperty(JSON_FIELD_ID)
        public String id;
        @JsonProperty(JSON_FIELD_PACKSIZES)
        public List<Visits> visits;
    }

    public interface  onVisitsAttacheListener {
        void onPackSizeAttached(AbsSalesPoint salesPoint);
    }
}
