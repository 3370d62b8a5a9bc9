/*
 * Survey field answer that carries a SmartLocation, set at construction and returned as is by
 * getResult.
 */
package net.jalraro.eorder2.data.survey;

import net.jalraro.eorder2.entity.data.SmartLocation;

public class LocationFieldResult implements FieldResult<SmartLocation> {
    private SmartLocation location;

    public LocationFieldResult(SmartLocation location) {
        this.location = location;
    }


    @Override
    public SmartLocation getResult() {
        return location;
    }
}
