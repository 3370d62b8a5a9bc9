package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "fatal_error" object of a server error answer. Ignores unknown keys, so only its message is
 * required to be readable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FatalError implements ErrorMessageKeeper {
    @JsonProperty("Message")
    public String message;

    @Override
    public String getMessage() {
        return message;
    }
}
