package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's answer on the history-sales database: the address of the newest database file and,
 * through Entity, its updatedinc version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistorySalesDB extends Entity {

    private static final String JSON_FIELD_URL = "url";

    @JsonProperty(JSON_FIELD_URL)
    private String url;

    public String getUrl() {
        return url;
    }
}
