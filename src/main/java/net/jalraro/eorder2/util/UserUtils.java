/*
 * Converts a list of users to their ids as strings.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.onlinedata.User;

public class UserUtils {

    /**
     * Each id goes through String.valueOf and list order is kept. An empty input yields a new
     * empty list.
     */
    public static <T extends User> List<String> getIds(List<T> userList) {
        if (Utils.isCollectionEmpty(userList)) {
            return new ArrayList<>(0);
        }
        List<String> userIds = new ArrayList<>(userList.size());
        for (T user : userList) {
            userIds.add(String.valueOf(user.getUserId()));
        }
        return userIds;
    }
}
