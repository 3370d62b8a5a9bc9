/*
 * Converts each team's getTeamid() value with String.valueOf into a new list, keeping order. Null
 * or empty input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.Team;

public class TeamUtils {
    public static <T extends Team> List<String> getIds(List<T> teams) {
        if(Utils.isCollectionEmpty(teams)){
            return new ArrayList<>(0);
        }

        List<String> teamIds = new ArrayList<>(teams.size());
        for(Team team: teams) {
            teamIds.add(String.valueOf(team.getTeamid()));
        }

        return teamIds;
    }
}
