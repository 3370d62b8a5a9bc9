package net.jalraro.eorder2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.SurveyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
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

@org.robolectric.annotation.Config(shadows = NullStateWebViewShadow.class)
/** Surveys (J23) and listed forms (J24) on a customer's details screen. */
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
        if (view.getVisibility() == View.VISIBLE && tag.equals(plainTag ? view.getTag() : view.getTag(R.id.TAG_ID))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), tag, plainTag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    private SurveyActivity openSurvey(String email) throws Exception {
        Activity customer = openCustomer(email, form("F1", "Shelf survey", false));
        Intent next = tapForm(customer, "F1", false);
        assertEquals(SurveyActivity.class.getName(), next.getComponent().getClassName());
        final SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, next).setup().get();
        waitFor("the survey fields", new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) survey.findViewById(R.id.ll_survey_items_container)).getChildCount() >= 5;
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
        TasksTest.findRadioButton(survey.findViewById(R.id.ll_survey_items_container), "Yes").performClick();
        TasksTest.clickToolbarItem(survey, R.id.menu_item_send);
        waitFor("the survey on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("formfillings").size() == before + 1;
            }
        });
        Map<String, Object> sent = (Map<String, Object>) server.received("formfillings").get(before);
        assertEquals("F1", sent.get("formid"));
        assertEquals("SP1", sent.get("salespointid"));
        assertTrue(String.valueOf(sent.get("values")).contains("Shelf tidy"));
        assertTrue(survey.isFinishing());
    }

    @Test
    public void aSurveyWithARequiredFieldEmptyIsRefused() throws Exception {
        SurveyActivity survey = openSurvey("required@shop.test");
        List<EditText> inputs = editTexts(survey.findViewById(R.id.ll_survey_items_container), new ArrayList<EditText>());
        inputs.get(1).setText("12");
        TasksTest.clickToolbarItem(survey, R.id.menu_item_send);
        assertEquals(survey.getString(R.string.not_all_required_fields_are_filled), ShadowToast.getTextOfLatestToast());
        assertTrue(!survey.isFinishing());
    }
}
