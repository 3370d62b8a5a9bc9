/*
 * Contract for handing an Android Location to the implementer.
 */
package net.jalraro.eorder2.behavior;

import android.location.Location;

public interface LocationPicker {
    void setLocation(Location location);
}
