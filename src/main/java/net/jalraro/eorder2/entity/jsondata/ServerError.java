/*
 * Wraps the "error" object of a server reply. getMessage returns its message, or null when the
 * error or its message is missing.
 */
package net.jalraro.eorder2.entity.jsondata;

import com.fasterxml.jackson.annotation.JsonProperty;

import net.jalraro.eorder2.onlinedata.Error;

public class ServerError {

    @JsonProperty("error")
    private Error error;

    public Error getError()
    {
        return error;
    }

    public void setError(Error error)
    {
        this.error = error;
    }

    public String getMessage() {
        if (this.error != null && this.error.message != null) {
           return this.error.message;
        }
        return null;
    }

}
