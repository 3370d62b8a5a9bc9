package net.jalraro.eorder2.entity.data;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.Date;

import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

/**
 * A plain, JSON- and Java-serializable copy of an Android Location: coordinates, accuracy,
 * altitude, speed, bearing and the time of the fix.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String JSON_FIELD_LATITUDE = "latitude";
    private static final String JSON_FIELD_LONGITUDE = "longitude";
    private static final String JSON_FIELD_ACCURACY = "accuracy";
    private static final String JSON_FIELD_ALTITUDE = "altitude";
    private static final String JSON_FIELD_SPEED = "speed";
    private static final String JSON_FIELD_BEARING = "bearing";
    private static final String JSON_FIELD_TIME = "time";

    @JsonProperty(JSON_FIELD_LATITUDE)
    private double latitude;

    @JsonProperty(JSON_FIELD_LONGITUDE)
    private double longitude;

    @JsonProperty(JSON_FIELD_ACCURACY)
    private float accuracy;

    @JsonProperty(JSON_FIELD_ALTITUDE)
    private double altitude;

    @JsonProperty(JSON_FIELD_SPEED)
    private float speed;

    @JsonProperty(JSON_FIELD_BEARING)
    private float bearing;

    /**
     * Time of the fix; null when the location was not read from a device fix.
     */
    @JsonProperty(JSON_FIELD_TIME)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    private Date time;

    public SmartLocation() {
    }

    public SmartLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies the fields of a device location. A null location gives a location at 0,0.
     */
    public SmartLocation(Location location) {
        if (location == null) {
            return;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();
        time = location.getTime() > 0 ? new Date(location.getTime()) : null;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
