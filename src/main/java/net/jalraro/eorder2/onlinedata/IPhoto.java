/*
 * Fixes the JSON shape of a photo for every implementation: each getter's annotation names its
 * key, and both dates are written through the ISO date-time-zone serializer. Implementations such
 * as BasicPhoto get these key names from the overridden methods without repeating the annotations.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.json.JsonPhoto;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

public interface IPhoto extends JsonPhoto {
    @JsonProperty("photoid")
    String getPhotoId();

    @JsonProperty("salespointid")
    String getSalesPointId();

    @JsonProperty("visitid")
    String getVisitId();

    @JsonProperty("created")
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    Date getCreated();

    @JsonProperty("sentdate")
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    Date getSentDate();

    @JsonProperty("tags")
    List<String> getTags();

    /**
     * The key is plural, notes, although the getter returns a single string.
     */
    @JsonProperty("notes")
    String getNote();

    /**
     * Written under the singular key url even though the value is a list.
     */
    @JsonProperty("url")
    List<String> getUrls();

    @JsonProperty("location")
    SmartLocation getLocation();

    @JsonProperty("divisionid")
    String getDivisionId();

    @JsonProperty("pinned")
    boolean isPinned();
}
