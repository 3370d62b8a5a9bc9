/*
 * Alert dialog whose body is a scrolling vertical container filled by a caller-supplied RowsToAdd
 * callback. In the builder hook a fresh layout is inflated, set as the dialog view and handed to
 * the callback. The callback may add views built by the static helpers: two-column rows, stacked
 * header and value rows, or a confirm-buttons row. The callback has to be set before the dialog is
 * created to affect it.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.R;

public class TableAlertDialogFragment extends AlertDialogFragment {
    public static final String ARG_TITLE = "title";

    public interface RowsToAdd {
        void rowsToAdd(LinearLayout container);
    }

    /**
     * Held only in this field and not in the arguments, so a new instance of this fragment starts
     * with no callback and an empty body.
     */
    private RowsToAdd rowsToAdd;

    public void setRowsToAdd(RowsToAdd rowsToAdd) {
        this.rowsToAdd = rowsToAdd;
    }

    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * An inner class rather than a static one, because prepare inflates with the fragment's
     * activity.
     */
    private class ViewHolder {
        ScrollView scrollView;
        LinearLayout viewsContainer;

        private void prepare() {
            scrollView = (ScrollView) View.inflate(getActivity(), R.layout.dialog_layout, null);
            viewsContainer = (LinearLayout) scrollView.findViewById(R.id.main_layout);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder alertDialogBuilder) {
        super.onAfterCreatingAlertDialogBuilder(alertDialogBuilder);

        // A new layout is inflated on every builder call, so each dialog gets its own container
        // for the callback to fill.
        viewHolder.prepare();
        alertDialogBuilder.setView(viewHolder.scrollView);

        if (rowsToAdd != null) {
            rowsToAdd.rowsToAdd(viewHolder.viewsContainer);
        }
    }

    /**
     * Inflates one row with text on the left and on the right, for example a label and its value;
     * the caller adds it to the container it was given.
     */
    public static View getRowItem(final Context context, String left, String right) {
        final View convertView = View.inflate(context, R.layout.dialog_row_item, null);
        final TextView textViewLeft = (TextView) convertView.findViewById(R.id.message_left);
        final TextView textViewRight = (TextView) convertView.findViewById(R.id.message_right);
        textViewLeft.setText(left);
        textViewRight.setText(right);

        return convertView;
    }

    /**
     * Same as getRowItem but with a layout where the header and value sit one under the other.
     */
    public static View getVertivalRowItem(final Context context, String header, String value) {
        final View convertView = View.inflate(context, R.layout.dialog_row_item_vertical, null);
        final TextView textViewLeft = (TextView) convertView.findViewById(R.id.message_1);
        final TextView textViewRight = (TextView) convertView.findViewById(R.id.message_2);
        textViewLeft.setText(header);
        textViewRight.setText(value);

        return convertView;
    }

    public static View getButtonsRowItem(final Context context) {
        return View.inflate(context, R.layout.ll_v3_dialog_confirm_buttons, null);
    }
}
