package net.jalraro.eorder2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.TaskActivity;
import net.jalraro.eorder2.activity.TaskResultActivity;
import net.jalraro.eorder2.entity.data.TaskField;
import net.jalraro.eorder2.ui.adapter.TaskFieldsAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal tasks, creating a task and completing one. */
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
        task.put("mandatoryresults", Collections.singletonList("value"));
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

    /** Logs in, opens drawer 3 and chooses add: the task screen of the only division. */
    private TaskActivity openNewTask(String email) throws Exception {
        final MenuActivity menu = openPersonalTasks(email);
        waitFor("the task list", new Callable<Boolean>() {
            public Boolean call() {
                return menu.findViewById(R.id.task_list) != null
                        && menu.findViewById(R.id.pb_progress).getVisibility() == View.GONE;
            }
        });
        shadowOf(menu).clickMenuItem(R.id.add);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("D1", next.getStringExtra("divisionid"));
        return Robolectric.buildActivity(TaskActivity.class, next).setup().get();
    }

    @Test
    public void aNewTaskForATeamIsSentToTheServer() throws Exception {
        server.createAccount("newtask@shop.test", PASSWORD, "Sample shop");
        server.createSampleData("newtask@shop.test");
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("teamid", "TM1");
        team.put("name", "North team");
        team.put("description", "Shops in the north");
        team.put("userids", Collections.singletonList(server.userOf("newtask@shop.test").get("id")));
        server.put("newtask@shop.test", "teams", team);
        final TaskActivity activity = openNewTask("newtask@shop.test");
        final int before = server.received("tasks").size();
        ((EditText) activity.findViewById(R.id.title)).setText("Put up posters");
        ((EditText) activity.findViewById(R.id.description)).setText("Two posters at the door");

        activity.findViewById(R.id.abtn_teams).performClick();
        waitFor("the teams", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = findListView(activity.findViewById(R.id.fragment_container));
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        ListView teams = findListView(activity.findViewById(R.id.fragment_container));
        teams.getAdapter().getView(0, null, teams).performClick();
        clickToolbarItem(activity, R.id.confirm);
        waitFor("the task screen", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.title) != null;
            }
        });

        shadowOf(activity).clickMenuItem(R.id.menu_item_send);
        waitFor("the task on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("tasks").size() == before + 1;
            }
        });
        Map<String, Object> sent = (Map<String, Object>) server.received("tasks").get(before);
        assertEquals("Put up posters", sent.get("title"));
        assertEquals(Collections.singletonList("TM1"), sent.get("teamids"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyTaskIsRefused() throws Exception {
        server.createAccount("emptytask@shop.test", PASSWORD, "Sample shop");
        server.createSampleData("emptytask@shop.test");
        TaskActivity activity = openNewTask("emptytask@shop.test");
        int before = server.received("tasks").size();
        shadowOf(activity).clickMenuItem(R.id.menu_item_send);
        assertEquals(activity.getString(R.string.cant_create_empty_task), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        Thread.sleep(500);
        assertEquals(before, server.received("tasks").size());
    }

    /** Chooses an item of the screen's toolbar menu as a tap on it would (its click listener first). */
    static void clickToolbarItem(android.app.Activity activity, int itemId) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue("no menu item " + itemId, toolbar.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Logs in with task T1 on the stand-in and opens it from drawer 3 as a user would. */
    private TaskResultActivity openTaskFromList(String email, Map<String, Object> task) throws Exception {
        if (server.accountOf(email) == null) {
            server.createAccount(email, PASSWORD, "Sample shop");
        }
        server.createSampleData(email);
        server.put(email, "tasks", task);
        final MenuActivity menu = openPersonalTasks(email);
        waitFor("the task list", new Callable<Boolean>() {
            public Boolean call() {
                LinearLayout list = (LinearLayout) menu.findViewById(R.id.task_list);
                return list != null && list.getChildCount() == 1;
            }
        });
        ((LinearLayout) menu.findViewById(R.id.task_list)).getChildAt(0).performClick();
        final TaskResultActivity activity = Robolectric.buildActivity(TaskResultActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        waitFor("the task", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    @Test
    public void aTaskResultWithItsAnswersIsSentToTheServer() throws Exception {
        TaskResultActivity activity = openTaskFromList("result@shop.test", task("T1", "Check shelf"));
        final int before = server.received("taskresults").size();
        ViewGroup fields = (ViewGroup) activity.findViewById(R.id.fields_container);
        android.widget.RadioButton good = findRadioButton(fields, "good");
        good.performClick();
        ((EditText) activity.findViewById(R.id.comment)).setText("All fine");
        clickToolbarItem(activity, R.id.menu_item_send);
        waitFor("the result on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("taskresults").size() == before + 1;
            }
        });
        Map<String, Object> sent = (Map<String, Object>) server.received("taskresults").get(before);
        assertEquals("T1", sent.get("taskid"));
        assertEquals("All fine", sent.get("comment"));
        assertEquals("good", ((Map<String, Object>) ((java.util.List<?>) sent.get("values")).get(0)).get("value"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMandatoryAnswerLeftEmptyIsRefused() throws Exception {
        TaskResultActivity activity = openTaskFromList("noanswer@shop.test", task("T1", "Check shelf"));
        int before = server.received("taskresults").size();
        clickToolbarItem(activity, R.id.menu_item_send);
        assertEquals(activity.getString(R.string.not_all_required_fields_are_filled), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        Thread.sleep(500);
        assertEquals(before, server.received("taskresults").size());
    }

    @Test
    public void aSavedMultipleChoiceAnswerIsNotAddedAgainWhenShown() throws Exception {
        TaskField field = new ObjectMapper().readValue("{\"id\":\"F1\",\"type\":\"category\","
                + "\"settings\":{\"options\":[\"good\",\"bad\"],\"multiple\":true}}", TaskField.class);
        TaskFieldsAdapter.TaskFieldItem item = new TaskFieldsAdapter.TaskFieldItem();
        item.setTaskField(field);
        item.setAnswer(new ArrayList<>(Collections.singletonList("good")));
        TaskFieldsAdapter adapter = new TaskFieldsAdapter(new LinearLayout(app));
        adapter.setItems(Collections.singletonList(item));
        adapter.notifyDataSetChanged();
        assertEquals(Collections.singletonList("good"), item.getAnswer());
    }

    @Test
    public void theAuthorDeletesATask() throws Exception {
        Map<String, Object> task = task("T9", "Old task");
        server.createAccount("deltask@shop.test", PASSWORD, "Sample shop");
        task.put("userid", server.userOf("deltask@shop.test").get("id"));
        TaskResultActivity activity = openTaskFromList("deltask@shop.test", task);
        final int before = server.received("tasks").size();
        clickToolbarItem(activity, R.id.menu_item_delete);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("tasks").size() == before + 1;
            }
        });
        assertEquals(Collections.singletonMap("path", "tasks/T9"), server.received("tasks").get(before));
        assertTrue(activity.isFinishing());
    }

    static android.widget.RadioButton findRadioButton(View view, String text) {
        if (view instanceof android.widget.RadioButton && text.equals(((TextView) view).getText().toString())) {
            return (android.widget.RadioButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.RadioButton found = findRadioButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    @Test
    public void anOpenResultOfTheUsersTaskIsClosed() throws Exception {
        String email = "close@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        Object userId = server.userOf(email).get("id");
        Map<String, Object> task = task("T1", "Check shelf");
        task.put("userid", userId);
        ((Map<String, Object>) task.get("user")).put("id", userId);
        server.put(email, "tasks", task);
        Map<String, Object> agent = new LinkedHashMap<>();
        agent.put("id", 999);
        agent.put("fullname", "Field agent");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskresultid", "TR1");
        result.put("taskid", "T1");
        result.put("userid", 999);
        result.put("user", agent);
        result.put("closed", 0);
        result.put("comment", "Done");
        result.put("created", "2024-01-02T08:00:00Z");
        server.putSent(email, "taskresults", result);

        final MenuActivity menu = openPersonalTasks(email);
        waitFor("the results tab", new Callable<Boolean>() {
            public Boolean call() {
                return findByText(menu.findViewById(android.R.id.content), app.getString(R.string.task_results)) != null;
            }
        });
        findByText(menu.findViewById(android.R.id.content), app.getString(R.string.task_results)).performClick();
        waitFor("the task results", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) menu.findViewById(R.id.task_results_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        ListView results = (ListView) menu.findViewById(R.id.task_results_list);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        waitFor("the result screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(menu).peekNextStartedActivity() != null;
            }
        });
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals("TR1", open.getStringExtra("taskresultid"));
        final TaskResultActivity activity = Robolectric.buildActivity(TaskResultActivity.class, open).setup().get();
        waitFor("the result", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE;
            }
        });
        final int before = server.received("taskresults").size();
        clickToolbarItem(activity, R.id.menu_item_confirm);
        waitFor("the close on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("taskresults").size() == before + 1;
            }
        });
        assertEquals(1, ((Map<String, Object>) server.received("taskresults").get(before)).get("closed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addBeforeTheFirstLoadHasFinishedDoesNothing() throws Exception {
        server.createAccount("earlyadd@shop.test", PASSWORD, "Sample shop");
        server.createSampleData("earlyadd@shop.test");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn("earlyadd@shop.test", PASSWORD)).setup().get();
        // The screen's load waits behind a slow background task, as on a busy device.
        final java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            clickDrawerButton(menu, 3);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            shadowOf(menu).clickMenuItem(R.id.add);
            assertEquals(null, shadowOf(menu).getNextStartedActivity());
        } finally {
            slow.countDown();
        }
    }

    @Test
    public void aResultDownloadThatEndsAfterTheScreenWasRecreatedLeavesNoDialog() throws Exception {
        String email = "recreate@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        Map<String, Object> task = task("T1", "Check shelf");
        task.put("userid", server.userOf(email).get("id"));
        server.put(email, "tasks", task);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskresultid", "TR1");
        result.put("taskid", "T1");
        result.put("userid", 999);
        result.put("closed", 0);
        result.put("created", "2024-01-02T08:00:00Z");
        server.putSent(email, "taskresults", result);
        org.robolectric.android.controller.ActivityController<MenuActivity> controller =
                Robolectric.buildActivity(MenuActivity.class, logIn(email, PASSWORD)).setup();
        final MenuActivity menu = controller.get();
        clickDrawerButton(menu, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        findByText(menu.findViewById(android.R.id.content), app.getString(R.string.task_results)).performClick();
        waitFor("the task results", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) menu.findViewById(R.id.task_results_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        // The result is not stored on the device, so a tap downloads it; the device turns meanwhile.
        app.getObjectManager().getHelper().getTaskResultDao().deleteTaskResults(Collections.singletonList("TR1"));
        ListView results = (ListView) menu.findViewById(R.id.task_results_list);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        controller.recreate();
        waitForBackgroundWork();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    static View findByText(View view, String text) {
        return findView(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }
}
