/*
 * Event wrapping an Android Location with an optional id and group.
 */
package net.jalraro.eorder2.eventitem;

import android.location.Location;

public class LocationReceivedEvent {
    public String id;
    public String group;
    public Location location;

    public LocationReceivedEvent(String id, String group, Location location){
        this.id = id;
        this.group = group;
        this.location = location;
    }

    /**
     * The shorter constructors leave the fields they omit as null, so group is null here.
     */
    public LocationReceivedEvent(String id, Location location){
        this.id = id;
        this.location = location;
    }

    public LocationReceivedEvent(Location location){
        this.location = location;
    }

    public LocationReceivedEvent(){

    }
}
