package net.jalraro.eorder2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.FormListItemActivity;
import net.jalraro.eorder2.activity.ListedFormItemsActivity;
import net.jalraro.eorder2.activity.SurveyActivity;
import net.jalraro.eorder2.survey.item.FormItemsFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Surveys and listed forms on a customer's details screen. */
public class FormsTest extends AppTestCase {

    static Map<String, Object> field(int id, String type, String label, boolean required, List<String> options) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("id", id);
        field.put("type", type);
        field.put("label", label);
        field.put("required", required);
        if (options != null) {
            field.put("settings", Collections.singletonMap("options", options));
        }
        return field;
    }

    /** A published form of division D1 with a text (required), number, date, choice and photo field. */
    static Map<String, Object> form(String id, String name, boolean listed) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("formid", id);
        form.put("divisionid", "D1");
        form.put("name", name);
        form.put("published", 1);
        form.put("list", listed ? 1 : 0);
        form.put("fields", Arrays.asList(
                field(1, "text", "Remark", true, null),
                field(2, "number", "Facings", false, null),
                field(3, "date", "Checked on", false, null),
                field(4, "category", "Shelf clean", false, Arrays.asList("Yes", "No")),
                field(5, "photo", "Shelf photo", false, null)));
        return form;
    }

    /** Logs in with the form on the stand-in and opens customer SP1's screen. */
    private Activity openCustomer(String email, Map<String, Object> form) throws Exception {
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.put(email, "forms", form);
        server.accountOf(email).settings.put("enablelistedforms", 1);
        logIn(email, PASSWORD);
        Intent intent = new Intent(app, CustomerDetailsActivity.class);
        intent.putExtra("salesPointId", "SP1");
        return Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
    }

    /** Taps the view tagged with the form id (a survey row or a listed-form button), answers "no visit". */
    private Intent tapForm(final Activity customer, final String formId, final boolean byTag) throws Exception {
        waitFor("the form on the customer's screen", new Callable<Boolean>() {
            public Boolean call() {
                return findTagged(customer.getWindow().getDecorView(), formId, byTag) != null;
            }
        });
        findTagged(customer.getWindow().getDecorView(), formId, byTag).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()) {
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return shadowOf(customer).getNextStartedActivity();
    }

    static View findTagged(View view, Object tag, boolean plainTag) {
        return findView(view, v -> v.getVisibility() == View.VISIBLE && tag.equals(plainTag ? v.getTag() : v.getTag(R.id.TAG_ID)));
    }

    static void taggedRows(View view, List<View> into) {
        if (view.getTag(R.id.TAG_ID) != null) {
            into.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                taggedRows(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    static List<EditText> editTexts(View view, List<EditText> into) {
        if (view instanceof EditText) {
            into.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private ActivityController<SurveyActivity> surveyController;

    /** The survey's form also holds a choice-or-own-text field and a current location field. */
    private SurveyActivity openSurvey(String email) throws Exception {
        Map<String, Object> form = form("F1", "Shelf survey", false);
        List<Object> fields = new ArrayList<Object>((List<?>) form.get("fields"));
        fields.add(field(6, "category_with_custom", "Brand on shelf", false, Arrays.asList("Sample", "Other")));
        fields.add(field(7, "current_location", "Shop location", false, null));
        form.put("fields", fields);
        Activity customer = openCustomer(email, form);
        Intent next = tapForm(customer, "F1", false);
        assertEquals(SurveyActivity.class.getName(), next.getComponent().getClassName());
        surveyController = Robolectric.buildActivity(SurveyActivity.class, next).setup();
        final SurveyActivity survey = surveyController.get();
        waitFor("the survey fields", new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) survey.findViewById(R.id.ll_survey_items_container)).getChildCount() >= 7;
            }
        });
        return survey;
    }

    @Test
    public void aFilledSurveyIsSentToTheServer() throws Exception {
        SurveyActivity survey = openSurvey("survey@shop.test");
        final int before = server.received("formfillings").size();
        List<EditText> inputs = editTexts(survey.findViewById(R.id.ll_survey_items_container), new ArrayList<EditText>());
        inputs.get(0).setText("Shelf tidy");
        inputs.get(1).setText("12");
        inputs.get(2).setText("Own brand");
        TasksTest.findRadioButton(survey.findViewById(R.id.ll_survey_items_container), "Yes").performClick();
        survey.findViewById(R.id.abtn_pick_date).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View day15 = findDay(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "15");
        String picked = net.jalraro.eorder2.util.DateUtils.getNewIsoDateFormat().format((java.util.Date) day15.getTag());
        day15.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(picked, ((android.widget.TextView) survey.findViewById(R.id.atv_date)).getText().toString());
        takeSurveyPhoto(survey);
        TasksTest.clickToolbarItem(survey, R.id.menu_item_send);
        waitFor("the survey on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("formfillings").size() == before + 1;
            }
        });
        Map<String, Object> sent = (Map<String, Object>) server.received("formfillings").get(before);
        assertEquals("F1", sent.get("formid"));
        assertEquals("SP1", sent.get("salespointid"));
        String values = String.valueOf(sent.get("values"));
        assertTrue(values, values.contains("Shelf tidy") && values.contains("12") && values.contains("Yes") && values.contains("Own brand"));
        assertTrue(values, values.contains(picked));
        assertEquals(1, server.uploadedPaths().size());
        assertTrue(values, values.contains(server.uploadedPaths().iterator().next()));
        assertTrue(survey.isFinishing());
    }

    /** The first calendar cell showing the day number (the shown month's day; earlier cells are the month before). */
    private static View findDay(View view, String day) {
        return findView(view, v -> v instanceof android.widget.TextView && v.getTag() instanceof java.util.Date
                && day.equals(((android.widget.TextView) v).getText().toString()));
    }

    /** Taps the photo field's button and plays the camera app behind PhotoTakingActivity; the survey reloads. */
    private void takeSurveyPhoto(final SurveyActivity survey) throws Exception {
        installCameraApp();
        survey.findViewById(R.id.add_photo).performClick();
        Intent taking = shadowOf(survey).getNextStartedActivity();
        assertEquals(net.jalraro.eorder2.activity.PhotoTakingActivity.class.getName(), taking.getComponent().getClassName());
        surveyController.pause().stop().saveInstanceState(new android.os.Bundle());
        net.jalraro.eorder2.activity.PhotoTakingActivity photoTaking =
                Robolectric.buildActivity(net.jalraro.eorder2.activity.PhotoTakingActivity.class, taking).setup().get();
        shadowOf(photoTaking).receiveResult(takePictureFor(photoTaking, net.jalraro.eorder2.survey.item.PhotoFormItem.SURVEY_PHOTO_FOLDER), Activity.RESULT_OK, null);
        assertTrue(photoTaking.isFinishing());
        shadowOf(survey).receiveResult(taking, shadowOf(photoTaking).getResultCode(), shadowOf(photoTaking).getResultIntent());
        surveyController.restart().resume();
        waitFor("the photo in the survey", new Callable<Boolean>() {
            public Boolean call() {
                View shown = survey.findViewById(R.id.no_image);
                return shown != null && shown.getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void aSurveyWithARequiredFieldEmptyIsRefused() throws Exception {
        SurveyActivity survey = openSurvey("required@shop.test");
        assertEquals(View.GONE, survey.findViewById(R.id.pb_progress).getVisibility()); // location spinner hidden until "Find location"
        List<EditText> inputs = editTexts(survey.findViewById(R.id.ll_survey_items_container), new ArrayList<EditText>());
        inputs.get(1).setText("12");
        TasksTest.clickToolbarItem(survey, R.id.menu_item_send);
        assertEquals(survey.getString(R.string.not_all_required_fields_are_filled), ShadowToast.getTextOfLatestToast());
        assertTrue(!survey.isFinishing());
    }

    private ActivityController<ListedFormItemsActivity> openListedForm(String email) throws Exception {
        return openListedForm(email, form("LF1", "Shelf audit list", true));
    }

    private ActivityController<ListedFormItemsActivity> openListedForm(String email, Map<String, Object> form) throws Exception {
        Activity customer = openCustomer(email, form);
        Intent next = tapForm(customer, "LF1", true);
        assertEquals(ListedFormItemsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SP1", next.getStringExtra("salespointid"));
        final ActivityController<ListedFormItemsActivity> controller = Robolectric.buildActivity(ListedFormItemsActivity.class, next).setup();
        waitFor("the form filling", new Callable<Boolean>() {
            public Boolean call() {
                android.view.MenuItem send = ((androidx.appcompat.widget.Toolbar) controller.get().findViewById(R.id.toolbar))
                        .getMenu().findItem(R.id.menu_item_send);
                return send != null && send.isVisible();
            }
        });
        return controller;
    }

    /** Adds an item through the create menu and FormListItemActivity, answering the text field. */
    private void addItem(ActivityController<ListedFormItemsActivity> list, String remark) throws Exception {
        TasksTest.clickToolbarItem(list.get(), R.id.menu_item_create);
        fillItem(list, shadowOf(list.get()).getNextStartedActivity(), remark);
    }

    /** Answers the text field of the item screen the intent opens, accepts, and returns to the list. */
    private void fillItem(ActivityController<ListedFormItemsActivity> list, Intent next, String remark) throws Exception {
        assertEquals(FormListItemActivity.class.getName(), next.getComponent().getClassName());
        list.pause().stop();
        final FormListItemActivity item = Robolectric.buildActivity(FormListItemActivity.class, next).setup().get();
        waitFor("the item's fields", new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup fields = (ViewGroup) item.findViewById(R.id.ll_survey_items_container);
                return fields != null && fields.getChildCount() >= 5;
            }
        });
        editTexts(item.findViewById(R.id.ll_survey_items_container), new ArrayList<EditText>()).get(0).setText(remark);
        TasksTest.clickToolbarItem(item, R.id.menu_item_accept);
        assertTrue(item.isFinishing());
        list.start().resume();
    }

    @Test
    public void aListedFormWithTwoItemsIsSentToTheServer() throws Exception {
        final ActivityController<ListedFormItemsActivity> list = openListedForm("listed@shop.test");
        final int itemsBefore = server.received("formlistitems").size();
        final int before = server.received("formfillings").size();
        addItem(list, "First shelf");
        addItem(list, "Second shelf");
        waitFor("the items on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("formlistitems").size() == itemsBefore + 2;
            }
        });
        final List<View> rows = new ArrayList<>();
        waitFor("the items in the list", new Callable<Boolean>() {
            public Boolean call() {
                rows.clear();
                taggedRows(list.get().findViewById(R.id.list_layout), rows);
                return rows.size() == 2;
            }
        });
        for (int i = 0; i <= 2; i++) {
            final int filled = i;
            waitFor("the list shows the filled items", new Callable<Boolean>() {
                public Boolean call() {
                    rows.clear();
                    taggedRows(list.get().findViewById(R.id.list_layout), rows);
                    int marked = 0;
                    for (View row : rows) {
                        marked += row.findViewById(R.id.content).getBackground() != null ? 1 : 0;
                    }
                    return marked == filled;
                }
            });
            if (i == 2) {
                break;
            }
            rows.get(i).performClick();
            Intent next = shadowOf(list.get()).getNextStartedActivity();
            assertTrue(next.hasExtra("formfillingid"));
            fillItem(list, next, "Checked " + i);
        }
        TasksTest.clickToolbarItem(list.get(), R.id.menu_item_send);
        waitFor("the form filling on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("formfillings").size() == before + 1;
            }
        });
        Map<String, Object> sent = (Map<String, Object>) server.received("formfillings").get(before);
        assertEquals("LF1", sent.get("formid"));
        java.util.Set<Object> itemIds = new java.util.HashSet<>();
        for (Object value : (List<?>) sent.get("values")) {
            itemIds.add(((Map<?, ?>) value).get("formlistitemid"));
        }
        assertEquals(2, itemIds.size());
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void aWordTypedInTheListIntoATextFieldIsSent() throws Exception {
        Map<String, Object> form = form("LF1", "Shelf audit list", true);
        ((Map<String, Object>) ((List<?>) form.get("fields")).get(0)).put("editinlist", true);
        final ActivityController<ListedFormItemsActivity> list = openListedForm("inlist@shop.test", form);
        final int before = server.received("formfillings").size();
        addItem(list, "First shelf");
        final List<EditText> inputs = new ArrayList<>();
        waitFor("the item's text field in the list", new Callable<Boolean>() {
            public Boolean call() {
                inputs.clear();
                editTexts(list.get().findViewById(R.id.list_layout), inputs);
                return inputs.size() == 1;
            }
        });
        EditText remark = inputs.get(0);
        remark.setText("Cleaned");
        remark.getOnFocusChangeListener().onFocusChange(remark, false);
        TasksTest.clickToolbarItem(list.get(), R.id.menu_item_send);
        waitFor("the form filling on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("formfillings").size() == before + 1;
            }
        });
        String values = String.valueOf(((Map<String, Object>) server.received("formfillings").get(before)).get("values"));
        assertTrue(values, values.contains("Cleaned"));
    }

    @Test
    public void anAutocompleteFieldKeepsItsFieldId() {
        FormItemsFactory factory = new FormItemsFactory(app);
        assertEquals(7, factory.getAutoCompleteTextFormItem(new LinearLayout(app), 7, "Brand",
                new ArrayAdapter<String>(app, android.R.layout.simple_dropdown_item_1line), false).getId());
    }

    @Test
    public void anItemTheServerAlreadyHasIsDroppedWhenSentAgain() throws Exception {
        String email = "resent@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.put(email, "forms", form("LF1", "Shelf audit list", true));
        server.put(email, "formlistitems", OOSAndPriceCheckTest.map("formlistitemid", "FLI1", "formid", "LF1", "title", "Shelf 1"));
        logIn(email, PASSWORD);
        final net.jalraro.eorder2.data.dao.FormListItemDao items = app.getObjectManager().getHelper().getFormListItemDao();
        app.getOrdinaryJobManager().addJob(new net.jalraro.eorder2.worker.job.SendFormListItemJob(items.readFormListItem("LF1", "FLI1")));
        waitFor("the refused item to be dropped", new Callable<Boolean>() {
            public Boolean call() {
                return items.readFormListItem("LF1", "FLI1") == null;
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.failed_to_send_form_list_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyListedFormIsRefused() throws Exception {
        ActivityController<ListedFormItemsActivity> list = openListedForm("emptylist@shop.test");
        TasksTest.clickToolbarItem(list.get(), R.id.menu_item_send);
        assertEquals(list.get().getString(R.string.cant_sent_empty_document), ShadowToast.getTextOfLatestToast());
        assertTrue(!list.get().isFinishing());
    }
}
