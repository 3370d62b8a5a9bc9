/*
 * Jackson-bound error body whose capitalized keys (Code, Message, Trace and so on) map straight to
 * public fields; unknown keys are ignored when reading. Inside this package the simple name Error
 * means this class, not java.lang.Error.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Error implements ErrorMessageKeeper {
    public static final String JSON_ERROR_OBJECT = "error";

    @JsonProperty("Code")
    public int code;
    @JsonProperty("Exception")
    public String exception;
    @JsonProperty("File")
    public String file;
    @JsonProperty("Line")
    public int line;
    @JsonProperty("Message")
    public String message;
    @JsonProperty("Trace")
    public String trace;


    /**
     * True only for a non-null, non-empty message; a message made only of spaces still counts as
     * available.
     */
    public boolean isErrorMessageAvailable() {
        return message != null && !message.isEmpty();
    }

    @Override
    public String getMessage() {
        return message;
    }


}
