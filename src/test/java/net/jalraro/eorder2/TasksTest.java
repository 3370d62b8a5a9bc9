package net.jalraro.eorder2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.TaskResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Personal tasks (J34), creating a task (J21) and completing one (J22). */
public class TasksTest extends AppTestCase {

    /** A task on the stand-in for every agent of division D1, with one mandatory choice field. */
    static Map<String, Object> task(String id, String title) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("id", "F1");
        field.put("type", "category");
        field.put("label", "Shelf state");
        field.put("required", true);
        field.put("settings", Collections.singletonMap("options", Arrays.asList("good", "bad")));
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("taskid", id);
        task.put("title", title);
        task.put("description", "Check the shelf");
        task.put("divisionid", "D1");
        task.put("userid", 999);
        Map<String, Object> creator = new LinkedHashMap<>();
        creator.put("id", 999);
        creator.put("fullname", "Office");
        creator.put("specialtaskcreator", 0);
        task.put("user", creator);
        task.put("closed", 0);
        task.put("mandatory", 1);
        task.put("created", "2024-01-01T08:00:00Z");
        task.put("updated", "2024-01-01T08:00:00Z");
        task.put("fields", Collections.singletonList(field));
        return task;
    }

    private MenuActivity openPersonalTasks(String email) throws Exception {
        Intent menuIntent = logIn(email, PASSWORD);
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        clickDrawerButton(menu, 3);
        return menu;
    }

    static void clickDrawerButton(MenuActivity menu, int buttonId) {
        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.ll_drawer_buttons_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (Integer.valueOf(buttonId).equals(button.getTag(R.id.TAG_ID))) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer button " + buttonId);
    }

    static String drawerBadge(MenuActivity menu, int buttonId) {
        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.ll_drawer_buttons_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (Integer.valueOf(buttonId).equals(button.getTag(R.id.TAG_ID))) {
                TextView badge = (TextView) button.findViewById(R.id.badge);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer button " + buttonId);
    }

    @Test
    public void personalTasksListTheUsersOpenTasksWithABadge() throws Exception {
        server.createAccount("tasks@shop.test", PASSWORD, "Sample shop");
        server.createSampleData("tasks@shop.test");
        server.put("tasks@shop.test", "tasks", task("T1", "Check shelf"));
        server.put("tasks@shop.test", "tasks", task("T2", "Count stock"));
        final MenuActivity menu = openPersonalTasks("tasks@shop.test");
        waitFor("the task list", new Callable<Boolean>() {
            public Boolean call() {
                LinearLayout list = (LinearLayout) menu.findViewById(R.id.task_list);
                return list != null && list.getChildCount() == 2;
            }
        });
        LinearLayout list = (LinearLayout) menu.findViewById(R.id.task_list);
        waitFor("the badge", new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(drawerBadge(menu, 3));
            }
        });
        list.getChildAt(0).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TaskResultActivity.class.getName(), next.getComponent().getClassName());
    }
}
