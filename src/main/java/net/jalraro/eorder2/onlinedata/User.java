/*
 * Holds a user account record exchanged as JSON, extending Entity and binding each field to a key
 * from private constants. Unknown keys are skipped on read. The class-level NON_DEFAULT inclusion
 * leaves properties that hold default values out of the written JSON, so false flags, zero numbers
 * and nulls may be missing from the output. Flags go through the custom boolean serializer pair
 * and the two timestamps through the ISO date-time pair. A few accessors wrap the public fields,
 * and isLoggedIn derives login state from the token.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;

/**
 * Represents handled JSON data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
public class User extends Entity  {
    /**
     * These keys are private, so only this class uses them. The specialtaskcreator key is the same
     * string the settings model binds.
     */
    private static final String JSON_FIELD_FULL_NAME = "fullname";
    private static final String JSON_FIELD_IS_ADMIN = "isadmin";
    private static final String JSON_FIELD_IS_ACCOUNT_OWNER = "accountowner";
    private static final String JSON_FIELD_PHONE = "phone";
    private static final String JSON_FIELD_EMAIL = "email";
    private static final String JSON_FIELD_PASSWORD = "password";
    private static final String JSON_FIELD_TOKEN = "token";
    private static final String JSON_FIELD_CREATED = "created";
    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_AGENT_CODE = "agentcode";
    private static final String JSON_FIELD_LOCATION_TRACKING_FREQUENCY = "locationtrackingfrequency";
    private static final String JSON_FIELD_ALLOW_CREATE_CLIENT = "allowcreateclient";
    private static final String JSON_FIELD_ALLOW_CREATE_PRODUCT = "allowcreateproduct";
    private static final String JSON_FIELD_ALLOW_UPDATE_CLIENT = "allowupdateclient";
    private static final String JSON_FIELD_ALLOW_PRICE_LIST_SHARING = "allowpublicpricelistsharing";
    private static final String JSON_FIELD_SEND_REVALUATION_FOR_APPROVAL = "sendrevaluationforapproval";
    private static final String JSON_FIELD_SPECIAL_TASK_CREATOR ="specialtaskcreator";
    private static final String JSON_FIELD_UPDATED = "updated";
    private static final String JSON_FIELD_LANGUAGE = "language";
    private static final String JSON_FIELD_SUPERVISORS = "supervisors";

    /**
     * Stored as userId but read and written under the key id. As a primitive int, a missing key
     * leaves 0.
     */
    @JsonProperty(JSON_FIELD_ID)  public int userId;
    @JsonProperty(JSON_FIELD_FULL_NAME) public String fullName;
    @JsonProperty(JSON_FIELD_IS_ADMIN) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAdmin;
    @JsonProperty(JSON_FIELD_IS_ACCOUNT_OWNER) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAccountOwner;
    @JsonProperty(JSON_FIELD_PHONE) public String phone;
    @JsonProperty(JSON_FIELD_AGENT_CODE) public String agentCode;
    /**
     * A primitive int that is 0 when missing. No unit or range is checked here.
     */
    @JsonProperty(JSON_FIELD_LOCATION_TRACKING_FREQUENCY) public int locationTrackingFrequency;
    @JsonProperty(JSON_FIELD_ALLOW_CREATE_CLIENT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean allowedToCreateClient;
    @JsonProperty(JSON_FIELD_ALLOW_CREATE_PRODUCT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean allowedToCreateProduct;
    @JsonProperty(JSON_FIELD_ALLOW_UPDATE_CLIENT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean allowedToUpdateClient;
    @JsonProperty(JSON_FIELD_ALLOW_PRICE_LIST_SHARING) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean allowedPublicPriceListSharing;
    @JsonProperty(JSON_FIELD_SEND_REVALUATION_FOR_APPROVAL) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class ) public boolean sendRevaluationForApproval;
    @JsonProperty(JSON_FIELD_SPECIAL_TASK_CREATOR) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isSpecialTaskCreator;
    @JsonProperty(JSON_FIELD_EMAIL) public String email;
    /**
     * Password and token are plain string properties, so whenever they are non-null they are
     * written into the JSON output like any other field.
     */
    @JsonProperty(JSON_FIELD_PASSWORD) public String password;
    @JsonProperty(JSON_FIELD_TOKEN) public String token;
    /**
     * Both timestamps use the ISO date-time serializer pair and stay null when their keys are
     * missing.
     */
    @JsonProperty(JSON_FIELD_CREATED) @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class) @JsonSerialize(using = IsoDateTimeJsonSerializer.class) public Date created;
    @JsonProperty(JSON_FIELD_UPDATED) @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class) @JsonSerialize(using = IsoDateTimeJsonSerializer.class) public Date updated;
    /**
     * Starts as en, so a payload without a language key keeps en. An explicit JSON null replaces
     * it with null.
     */
    @JsonProperty(JSON_FIELD_LANGUAGE) public String language = "en";
    /**
     * Null, not empty, when the key is missing.
     */
    @JsonProperty(JSON_FIELD_SUPERVISORS) public List<String> supervisors;

    /**
     * The accessors read and write the same public fields, so calling a setter and assigning the
     * field directly have the same effect.
     */
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Returns true only when token is non-null and non-empty. Null or an empty string gives false,
     * while any other string, even a single space, gives true. The token is not checked any
     * further.
     */
    public boolean isLoggedIn() {
        if (token != null && !token.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

}
