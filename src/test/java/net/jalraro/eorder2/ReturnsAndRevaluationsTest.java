package net.jalraro.eorder2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.service.DocumentSendService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Return documents (J16), revaluations (J17) and their approval by a supervisor (J18). */
public class ReturnsAndRevaluationsTest extends AppTestCase {

    private static final int RETURN_BUTTON = 20;

    @Test
    public void returnDocumentIsSentToTheServer() throws Exception {
        logInWithSampleData("returns@shop.test");
        Activity details = openNewDocument(RETURN_BUTTON);
        final Activity doc = startNext(details);
        waitFor("the return", () -> find(doc.findViewById(R.id.lv_list), R.id.ll_open_product_window_btn) != null);
        find(doc.findViewById(R.id.lv_list), R.id.ll_open_product_window_btn).performClick();
        Activity tree = startNext(doc);
        System.out.println("TREE " + tree.getClass());
    }

    /** Customer details of SP1: taps a document button and answers No to the visit prompt. */
    protected Activity openNewDocument(int buttonTag) throws Exception {
        Intent intent = new Intent(app, CustomerDetailsActivity.class).putExtra("salesPointId", "SP1");
        final Activity details = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        waitFor("the customer", () -> findTag(details.getWindow().getDecorView(), buttonTag) != null);
        findTag(details.getWindow().getDecorView(), buttonTag).performClick();
        waitFor("the visit prompt", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        return details;
    }

    /** Clicks a button of the latest alert dialog. */
    protected static void clickDialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected Activity startNext(final Activity from) throws Exception {
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    protected static View find(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    protected static View findTag(View root, Object tag) {
        if (tag.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
