package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the app registers for push messages: the user, the user's token and the push
 * registration id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCMRegistrationData {

    private static final String JSON_FIELD_USER_ID = "userid";
    private static final String JSON_FIELD_TOKEN = "token";
    private static final String JSON_FIELD_GCM_REGISTRATION_ID = "gcmregistrationid";

    @JsonProperty(JSON_FIELD_USER_ID)
    private int userId;

    @JsonProperty(JSON_FIELD_TOKEN)
    private String token;

    @JsonProperty(JSON_FIELD_GCM_REGISTRATION_ID)
    private String gcmRegistrationId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGcmRegistrationId() {
        return gcmRegistrationId;
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }
}
