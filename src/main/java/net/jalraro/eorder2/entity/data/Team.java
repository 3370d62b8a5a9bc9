package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A team of users (agents) that tasks can be given to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Team extends Entity {

    private static final String JSON_FIELD_TEAM_ID = "teamid";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_DESCRIPTION = "description";
    private static final String JSON_FIELD_USER_IDS = "userids";

    @JsonProperty(JSON_FIELD_TEAM_ID)
    private String teamid;

    @JsonProperty(JSON_FIELD_NAME)
    private String name;

    @JsonProperty(JSON_FIELD_DESCRIPTION)
    private String description;

    @JsonProperty(JSON_FIELD_USER_IDS)
    private List<String> userIds;

    public String getTeamid() {
        return teamid;
    }

    public void setTeamid(String teamid) {
        this.teamid = teamid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }
}
