/*
 * An AlertDialogFragment whose body is a scroll view with two empty containers, one for rows and
 * one for buttons. The caller fills them through RowsToAdd each time the builder hook runs. The
 * instance is retained across configuration changes, so the callback set with setRowsToAdd
 * survives a rotation. getButtonsRowItem inflates the shared confirm-button row for callers to
 * place in the buttons container.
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

public class OrderTransportTypesLoadingWarehousesDialogFragment extends AlertDialogFragment {
    public static final String ARG_TITLE = "title";
    private final ViewHolder viewHolder = new ViewHolder();
    private Context context;
    private RowsToAdd rowsToAdd;

    public OrderTransportTypesLoadingWarehousesDialogFragment() {
        super();
    }

    public void setRowsToAdd(RowsToAdd rowsToAdd) {
        this.rowsToAdd = rowsToAdd;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so this fragment object, with its rowsToAdd callback, is kept
        // when the activity is recreated.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder builder) {
        super.onAfterCreatingAlertDialogBuilder(builder);

        // On a rebuild the old containers are emptied first. A view kept by the callback can then
        // be added to the new containers, since Android throws when adding a view that still has a
        // parent.
        if (viewHolder.parentLayout != null) {
            viewHolder.viewsContainer.removeAllViews();
            viewHolder.buttons.removeAllViews();
        }

        // A fresh layout is inflated on every build and replaces the holder's old references.
        viewHolder.prepare();
        builder.setView(viewHolder.parentLayout);

        // Without a callback both containers stay empty.
        if (rowsToAdd != null) {
            rowsToAdd.rowsToAdd(viewHolder.viewsContainer, viewHolder.buttons);
        }

    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so destroying the view on a
        // configuration change does not dismiss the dialog and remove the retained fragment.
        if (getDialog () != null && getRetainInstance ())
            getDialog ().setDismissMessage (null);
        super.onDestroyView();
    }

    private class ViewHolder {
        ScrollView parentLayout;
        LinearLayout viewsContainer;
        LinearLayout buttons;

        private void prepare() {
            // Inflated without a parent; the layout's root must be a ScrollView or this cast
            // throws.
            parentLayout = (ScrollView) View.inflate(getActivity(), R.layout.dialog_tag_layout, null);
            viewsContainer = (LinearLayout) parentLayout.findViewById(R.id.main_layout);
            buttons = (LinearLayout) parentLayout.findViewById(R.id.buttons);
        }
    }

    /**
     * Static, so callers can build button rows with their own context before the dialog exists.
     */
    public static View getButtonsRowItem(Context context) {
        return View.inflate(context, R.layout.ll_v3_dialog_confirm_buttons, null);
    }

    public interface RowsToAdd {
        void rowsToAdd(LinearLayout viewsContainer, LinearLayout buttons);
    }
}
