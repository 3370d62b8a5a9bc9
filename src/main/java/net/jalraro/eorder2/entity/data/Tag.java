package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

/**
 * A tag that marks sales points, photos and tasks: its name, group, division, code, colour and
 * whether it is hidden from pickers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag extends Entity {

    private static final String JSON_FIELD_TAG_ID = "tagid";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_GROUP = "group";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";
    private static final String JSON_FIELD_CODE = "code";
    private static final String JSON_FIELD_HIDDEN = "hidden";
    private static final String JSON_FIELD_COLOR = "color";

    @JsonProperty(JSON_FIELD_TAG_ID)
    private String tagId;

    @JsonProperty(JSON_FIELD_NAME)
    private String name;

    @JsonProperty(JSON_FIELD_GROUP)
    private String group;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    private String divisionId;

    @JsonProperty(JSON_FIELD_CODE)
    private String code;

    @JsonProperty(JSON_FIELD_HIDDEN)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    private boolean hidden;

    @JsonProperty(JSON_FIELD_COLOR)
    private String color;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
