/*
 * Holds one submitted answer to a task, bound to JSON by Jackson and extending Entity. It links a
 * task, user, sales point and visit id. It carries the answer as a single value string plus
 * comment, tags, images, location and a list of TaskResultValue entries. Its public JSON_FIELD
 * constants let other code name the same keys. TaskResultValue.getMap turns the entry list into a
 * lookup by id.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.CollectionUtils;

/**
 * A class for storing the value of the TaskResult object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskResult extends Entity {

    // field names that has to be the same as the JSON-fields
    public static final String JSON_FIELD_TASK_RESULT_ID = "taskresultid";
    public static final String JSON_FIELD_TASK_ID = "taskid";
    public static final String JSON_FIELD_USER_ID = "userid";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_CLOSED = "closed";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_VALUE = "value";
    public static final String JSON_FIELD_LOCATION = "location";
    public static final String JSON_FIELD_TAGS = "tags";
    public static final String JSON_FIELD_IMAGE_URLS = "imgurls";
    public static final String JSON_FIELD_VISIT_ID = "visitid";
    public static final String JSON_FIELD_USER = "user";
    public static final String JSON_FIELD_SENT_DATE = "sentdate";
    public static final String JSON_FIELD_CREATED = "created";
    public static final String JSON_FIELD_UPDATED = "updated";

    // =============================
    // FIELDS
    // =============================

    @JsonProperty(JSON_FIELD_TASK_RESULT_ID)
    public String taskResultId;

    @JsonProperty(JSON_FIELD_TASK_ID)
    public String taskId;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;

    /**
     * This is a primitive int, so an absent key reads as 0. TaskModel stores its userId the same
     * way.
     */
    @JsonProperty(JSON_FIELD_USER_ID)
    public int userId;

    @JsonProperty(JSON_FIELD_CLOSED)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    public boolean isClosed;

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonProperty(JSON_FIELD_VALUE)
    public String value;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    public String visitId;

    @JsonProperty(JSON_FIELD_LOCATION)
    public SmartLocation location;

    @JsonProperty(JSON_FIELD_IMAGE_URLS)
    public List<String> imageUrls;

    @JsonProperty(JSON_FIELD_TAGS)
    public List<String> tags;

    @JsonProperty(JSON_FIELD_USER)
    public User user;

    /**
     * sentDate and created go through the IsoDateTimeZone serializer pair, whereas updated uses
     * the IsoDateTime pair, so the three timestamps are not necessarily in the same text form.
     */
    @JsonProperty(JSON_FIELD_SENT_DATE)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    public Date sentDate;

    @JsonProperty(JSON_FIELD_CREATED)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    public Date created;

    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonSerialize(using = IsoDateTimeJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
    public Date updated;

    /**
     * This field is unannotated and public, so Jackson still maps it by default visibility, under
     * the key values.
     */
    public List<TaskResultValue> values;

    /**
     * Holds one field value inside a result. value is typed Object, so Jackson fills it with
     * whatever the JSON holds, such as a String, number, Boolean, List or Map, and readers must
     * check the type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TaskResultValue {

        /**
         * These private fields have no annotation, so they are bound through the public getters
         * and setters under the keys id and value.
         */
        private String id;

        private Object value;

        public String getId() {
            return id;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(final Object value) {
            this.value = value;
        }

        /**
         * Builds a map keyed by id for lookups. Input that CollectionUtils reports as empty gives
         * a new empty map. A later entry overwrites an earlier one with the same id: for entries
         * with ids a, a and b, the map has two keys and a maps to the second entry. A null element
         * throws NullPointerException at getId.
         */
        public static Map<String, TaskResultValue> getMap(final Collection<TaskResultValue> list) {
            if (CollectionUtils.isEmpty(list)) {
                return new HashMap<>(0);
            }
            final Map<String, TaskResultValue> map = new HashMap<>(list.size());
            for (final TaskResultValue trv : list) {
                map.put(trv.getId(), trv);
            }
            return map;
        }
    }

}
