/*
 * Holds a task definition as read from and written to JSON by Jackson, extending Entity. Each
 * annotated field takes its key from a private JSON_FIELD constant, and unknown keys are ignored.
 * Booleans and dates pass through the project's own serializer pairs rather than Jackson's
 * defaults. The fields cover targeting by user, team, sales point and list ids, a validity window,
 * completion tracking by user and sales point, answer options, and flags such as mandatory,
 * multiple, closed, private, once per agent and once per sales point.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;
import net.jalraro.eorder2.onlinedata.User;

/**
 * A class for storing the value of the Task object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskModel extends Entity {

    /**
     * These are public string constants. No field in this class is tied to them, so their use lies
     * with callers.
     */
    public static final String MANDATORY_RESULT_VALUE = "value";
    public static final String MANDATORY_RESULT_IMAGE = "image";

    // field names that has to be the same as the JSON-fields
    private static final String JSON_FIELD_TASK_ID = "taskid";
    private static final String JSON_FIELD_USER = "user";
    private static final String JSON_FIELD_USER_ID = "userid";
    private static final String JSON_FIELD_MANDATORY = "mandatory";
    private static final String JSON_FIELD_MULTIPLE = "multiple";
    private static final String JSON_FIELD_CLOSED = "closed";
    private static final String JSON_FIELD_PRIVATE = "private";
    private static final String JSON_FIELD_LOCATION = "location";
    private static final String JSON_FIELD_TITLE = "title";
    private static final String JSON_FIELD_DESCRIPTION = "description";
    private static final String JSON_FIELD_TAGS = "tags";
    private static final String JSON_FIELD_USER_IDS = "userids";
    private static final String JSON_FIELD_SALES_POINT_IDS = "salespointids";
    private static final String JSON_FIELD_TEAM_IDS = "teamids";
    private static final String JSON_FIELD_POS_LIST_IDS = "poslistids";
    private static final String JSON_FIELD_CREATED = "created";
    private static final String JSON_FIELD_UPDATED = "updated";
    private static final String JSON_FIELD_VALID_FROM = "validfrom";
    private static final String JSON_FIELD_VALID_TO = "validto";
    private static final String JSON_FIELD_COMPLETED_USER_IDS = "completeduserids";
    private static final String JSON_FIELD_COMPLETED_FOR_SALES_POINT_IDS = "completedforsalespointids";
    private static final String JSON_FIELD_IMG_URLS = "imgurls";
    private static final String JSON_FIELD_MANDATORY_RESULTS = "mandatoryresults";
    private static final String JSON_FIELD_MULTIPLE_POSSIBLE_VALUES = "multiplepossiblevalues";
    private static final String JSON_FIELD_POSSIBLE_VALUES = "possiblevalues";
    private static final String JSON_FIELD_ONCE_PER_SALES_POINT = "oncepersalespoint";
    private static final String JSON_FIELD_ONCE_PER_AGENT = "onceperagent";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";

    @JsonProperty(JSON_FIELD_POSSIBLE_VALUES)
    public List<String> possibleValues;

    @JsonProperty(JSON_FIELD_MULTIPLE_POSSIBLE_VALUES)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isMultiplePossibleValues;

    @JsonProperty(JSON_FIELD_MANDATORY_RESULTS)
    public List<String> mandatoryResults;

    @JsonProperty(JSON_FIELD_IMG_URLS)
    public List<String> imageUrls;

    /**
     * Completion is tracked as two id lists, one for sales points and one for users. Both stay
     * null when their key is missing from the JSON, so readers must guard against null.
     */
    @JsonProperty(JSON_FIELD_COMPLETED_FOR_SALES_POINT_IDS)
    public List<String> completedForSalesPointIds;

    @JsonProperty(JSON_FIELD_COMPLETED_USER_IDS)
    public List<String> completedUserIds;

    /**
     * validTo and validFrom use the IsoDate serializer pair, while created and updated use the
     * IsoDateTime pair, so the validity window and the timestamps go through different formatters.
     */
    @JsonProperty(JSON_FIELD_VALID_TO)
    @JsonSerialize(using = IsoDateJsonSerializer.class)
    @JsonDeserialize(using = IsoDateJsonDeserializer.class)
    public Date validTo;

    @JsonProperty(JSON_FIELD_VALID_FROM)
    @JsonSerialize(using = IsoDateJsonSerializer.class)
    @JsonDeserialize(using = IsoDateJsonDeserializer.class)
    public Date validFrom;

    @JsonProperty(JSON_FIELD_CREATED)
    @JsonSerialize(using = IsoDateTimeJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
    public Date created;

    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonSerialize(using = IsoDateTimeJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
    public Date updated;

    @JsonProperty(JSON_FIELD_POS_LIST_IDS)
    public List<String> posListIds;

    @JsonProperty(JSON_FIELD_TEAM_IDS)
    public List<String> teamIds;

    @JsonProperty(JSON_FIELD_SALES_POINT_IDS)
    public List<String> salesPointIds;

    @JsonProperty(JSON_FIELD_USER_IDS)
    public List<String> userIds;

    @JsonProperty(JSON_FIELD_TAGS)
    public List<String> tags;

    @JsonProperty(JSON_FIELD_DESCRIPTION)
    public String description;

    @JsonProperty(JSON_FIELD_TITLE)
    public String title;

    /**
     * This nested object is mapped by SmartLocation's own Jackson binding and stays null when the
     * key is absent.
     */
    @JsonProperty(JSON_FIELD_LOCATION)
    public SmartLocation location;

    /**
     * Like each boolean flag here, this is a primitive that reads as false when its key is absent.
     * Its JSON form is decided by the project's boolean serializer pair.
     */
    @JsonProperty(JSON_FIELD_PRIVATE)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isPrivate;

    @JsonProperty(JSON_FIELD_CLOSED)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isClosed;

    @JsonProperty(JSON_FIELD_MULTIPLE)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isMultiple;

    @JsonProperty(JSON_FIELD_MANDATORY)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isMandatory;

    /**
     * The full user object and the numeric userId below are separate keys. Nothing here keeps them
     * consistent, so code that sets one also has to set the other.
     */
    @JsonProperty(JSON_FIELD_USER)
    public User user;

    @JsonProperty(JSON_FIELD_TASK_ID)
    public String taskId;

    /**
     * This is a primitive int, so a missing key reads as 0 rather than null.
     */
    @JsonProperty(JSON_FIELD_USER_ID)
    public int userId;

    @JsonProperty(JSON_FIELD_ONCE_PER_AGENT)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isOncePerAgent;

    /**
     * Uses the same boolean handling as its siblings despite lacking the is prefix. Its JSON key
     * is oncepersalespoint.
     */
    @JsonProperty(JSON_FIELD_ONCE_PER_SALES_POINT)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean oncePerSalesPoint;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    /**
     * This field has no annotation, but as a public field it is still mapped by Jackson's default
     * visibility, under the key fields.
     */
    public List<TaskField> fields;

}
