/*
 * Collects each task's taskId field into a new list, keeping order and duplicates. Null or empty
 * input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.TaskModel;

public class TaskModelUtils {
    public static <T extends TaskModel> List<String> getIdsFromTasks(List<T> tasks) {
        if(Utils.isCollectionEmpty(tasks)){
            return new ArrayList<>(0);
        }

        List<String> ids = new ArrayList<>();

        for(T task: tasks) {
            ids.add(task.taskId);
        }

        return ids;
    }
}
