/*
 * Collects each task result's taskResultId field into a new list, keeping order and duplicates.
 * Null or empty input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.TaskResult;

public class TaskResultUtils {
    public static <T extends TaskResult> List<String> getIdsFromTaskResults(List<T> tasks) {
        if(Utils.isCollectionEmpty(tasks)){
            return new ArrayList<>(0);
        }

        List<String> ids = new ArrayList<>();

        for(T task: tasks) {
            ids.add(task.taskResultId);
        }

        return ids;
    }
}
