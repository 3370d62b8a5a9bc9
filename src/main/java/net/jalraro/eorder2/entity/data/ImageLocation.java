/*
 * Jackson-mapped pair of paths for one image: an absolute location under "absloc" and a URL under
 * "urlloc". Unknown keys are ignored.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageLocation {

    private static final String JSON_FIELD_ABSOLUTE_LOCATION = "absloc";
    private static final String JSON_FIELD_URL_LOCATION = "urlloc";

    @JsonProperty(JSON_FIELD_ABSOLUTE_LOCATION)
    public String absoluteLocation;

    @JsonProperty(JSON_FIELD_URL_LOCATION)
    public String urlLocation;


    /**
     * The no-argument constructor lets Jackson build an instance before it sets the public fields.
     */
    public ImageLocation() {
    }

    public ImageLocation(String absoluteLocation, String urlLocation) {
        this.absoluteLocation = absoluteLocation;
        this.urlLocation = urlLocation;
    }
}
