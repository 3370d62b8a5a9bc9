/*
 * Alert dialog with a scrolling content container and a separate bottom buttons container, both
 * filled by a RowsToAdd callback. The fragment retains its instance, so the callback and the view
 * holder survive configuration changes. Each time a dialog is built, the previous containers are
 * emptied, a new layout is inflated and the callback runs again on the new containers.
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

public class TagFilterDialogFragment extends AlertDialogFragment {
    public static final String ARG_TITLE = "title";

    public interface RowsToAdd {
        void rowsToAdd(LinearLayout container, LinearLayout bottomButtonsContainer);
    }

    private RowsToAdd rowsToAdd;
    private Context context;

    public void setRowsToAdd(RowsToAdd rowsToAdd) {
        this.rowsToAdd = rowsToAdd;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private final ViewHolder viewHolder = new ViewHolder();

    private class ViewHolder {
        ScrollView parentLayout;
        LinearLayout viewsContainer;
        LinearLayout buttons;

        private void prepare() {
            parentLayout = (ScrollView) View.inflate(getActivity(), R.layout.dialog_tag_layout, null);
            viewsContainer = (LinearLayout) parentLayout.findViewById(R.id.main_layout);
            buttons = (LinearLayout) parentLayout.findViewById(R.id.buttons);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate so the instance, with the rowsToAdd set by the caller,
        // is kept across configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder alertDialogBuilder) {
        super.onAfterCreatingAlertDialogBuilder(alertDialogBuilder);

        // On a retained instance the holder still points at the previous layout. Emptying it
        // detaches the old row views, so a callback that adds the same view objects again does not
        // add a view that still has a parent.
        if (viewHolder.parentLayout != null) {
            viewHolder.viewsContainer.removeAllViews();
            viewHolder.buttons.removeAllViews();
        }

        viewHolder.prepare();
        alertDialogBuilder.setView(viewHolder.parentLayout);

        if (rowsToAdd != null) {
            rowsToAdd.rowsToAdd(viewHolder.viewsContainer, viewHolder.buttons);
        }
    }

    @Override
    public void onDestroyView() {
        // When a retained fragment's view is torn down, for example on rotation, the dialog would
        // send its dismiss message and the fragment would treat that as the user closing it;
        // clearing the message prevents that.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public static View getButtonsRowItem(final Context context) {
        return View.inflate(context, R.layout.ll_v3_dialog_confirm_buttons, null);
    }
}
