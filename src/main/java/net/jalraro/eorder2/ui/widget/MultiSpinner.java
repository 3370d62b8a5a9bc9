/*
 * A Spinner whose tap opens a multi-choice dialog instead of the usual dropdown, and whose single
 * displayed entry is a summary of the checked items. setItems must run before the first tap. It
 * stores the items, the text for the all-or-none case and the listener, builds the selected array
 * from the defaults, and installs the summary. performClick builds the dialog over that same
 * array, and onClick keeps it in step as boxes are toggled. Closing the dialog cancels it, so
 * onCancel recomputes the summary and reports the selection.
 */
package net.jalraro.eorder2.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.ui.adapter.StringSpinnerAdapter;
import net.jalraro.eorder2.util.CollectionUtils;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    /**
     * Parallel to items: index i is true when items.get(i) is checked; sized by setItems and
     * written by the dialog callbacks.
     */
    private boolean[] selected;
    /**
     * Shown instead of a joined list when every item is selected, or when nothing is selected and
     * the joined text is empty.
     */
    private String defaultText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row index in the dialog, and the rows were built from items in order, so it
        // indexes selected directly.
        if (isChecked) {
            selected[which] = true;
        } else {
            selected[which] = false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        List<String> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                selectedItems.add(items.get(i));
            }
        }
        StringSpinnerAdapter adapter = new StringSpinnerAdapter(getContext());
        // The adapter holds exactly one string, the summary plus a trailing space, so the closed
        // spinner always shows the summary.
        adapter.setNames(CollectionUtils.getList(new String[]{getSpinnerText() + " "}));
        setAdapter(adapter);
        // The listener stored by setItems is called without a null check, and it receives the
        // spinner's own selected array, not a copy.
        listener.onItemsSelected(selectedItems, selected);
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The checkmarks start from selected, so items and selected must have the same length,
        // which setItems guarantees.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel rather than dismiss, so the OK button reaches onCancel and takes the same
                // path as backing out of the dialog.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true marks the click as handled; the inherited Spinner popup is never opened.
        return true;
    }

    /**
     * Joins the checked items with ", ". For example, items [A, B, C] with selected [true, false,
     * true] build "A, C, ", which is trimmed to "A, C". If all three are checked, the result is
     * defaultText; if none are, the empty buffer also falls back to defaultText.
     */
    private String getSpinnerText() {
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = false;
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            } else {
                someUnselected = true;
            }
        }
        String spinnerText;
        if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
            // Drops the ", " left after the last appended item; the length check leaves an empty
            // buffer alone.
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else {
            spinnerText = defaultText;
        }

        if (spinnerText.isEmpty())
            spinnerText = defaultText;

        return spinnerText;
    }

    /**
     * A null defaultValues means nothing starts selected. Matching uses equals, so an item that
     * appears twice in items is checked in both places if it is among the defaults.
     */
    public void setItems(List<String> items, String allText, Collection<String> defaultValues, MultiSpinnerListener listener) {
        this.items = items;
        this.defaultText = allText;
        this.listener = listener;

        List<String> defaults = new ArrayList<>();
        if (defaultValues != null) {
            defaults.addAll(defaultValues);
        }

        // only the given default values start selected
        selected = new boolean[items.size()];
        for (int i = 0; i < selected.length; i++) {
            String item = items.get(i);
            selected[i] = defaults.contains(item);
        }

        StringSpinnerAdapter adapter = new StringSpinnerAdapter(getContext());
        adapter.setNames(CollectionUtils.getList(new String[]{getSpinnerText() + " "}));
        setAdapter(adapter);
    }

    public interface MultiSpinnerListener {
        public void onItemsSelected(List<String> selectedItems, boolean[] selected);
    }
}
