/*
 * An alert dialog fragment whose body is a scrolling layout. A caller-supplied RowsToAdd callback
 * fills it with content rows and a button row, on top of the parent's argument-driven title,
 * message and buttons. The instance is retained across configuration changes, so the builder hook
 * empties the containers from the previous creation before inflating a new layout. onDestroyView
 * also stops the retained dialog from being dismissed.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.R;

public class EditDeleteDialogFragment extends AlertDialogFragment {

    /**
     * Same key as the parent's, so a title stored under either name is read by the parent's
     * onCreateDialog.
     */
    public static final String ARG_TITLE = "title";
    private final ViewHolder viewHolder = new ViewHolder();
    private RowsToAdd rowsToAdd;
    private Context context;

    public void setRowsToAdd(RowsToAdd rowsToAdd) {
        this.rowsToAdd = rowsToAdd;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // keep the fragment instance across configuration changes
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder dialogBuilder) {
        super.onAfterCreatingAlertDialogBuilder(dialogBuilder);

        // cleanup
        if (viewHolder.parentLayout != null) {
            // Empties the previous layout's containers, so the views they held are detached before
            // rowsToAdd runs again.
            viewHolder.viewsContainer.removeAllViews();
            viewHolder.buttons.removeAllViews();
        }

        // initialize
        viewHolder.prepare();
        dialogBuilder.setView(viewHolder.parentLayout);

        // add rows to dialog
        if (rowsToAdd != null) {
            // Without a callback the dialog shows the empty layout.
            rowsToAdd.rowsToAdd(viewHolder.viewsContainer, viewHolder.buttons);
        }
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Inflates one row of the edit and delete buttons layout, for a callback to place in the
     * buttons container.
     */
    public static View getButtonsRowItem(Context context) {
        View view = View.inflate(context, R.layout.ll_v3_dialog_edit_delete_buttons, null);
        return view;
    }

// === Internal Data Structures

    private class ViewHolder {
        ScrollView parentLayout;
        LinearLayout buttons;
        LinearLayout viewsContainer;

        private void prepare() {
            parentLayout = (ScrollView) View.inflate(getActivity(), R.layout.dialog_edit_delete_layout, null);
            viewsContainer = (LinearLayout) parentLayout.findViewById(R.id.main_layout);
            buttons = (LinearLayout) parentLayout.findViewById(R.id.buttons);
        }
    }

    public interface RowsToAdd {
        void rowsToAdd(LinearLayout view, LinearLayout buttons);
    }
}
