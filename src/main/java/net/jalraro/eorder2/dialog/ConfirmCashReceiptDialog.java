/*
 * Asks the user to confirm sending a cash receipt, showing the given document number and sum in a
 * custom layout. The title is the send string followed by a question mark, with send and cancel
 * buttons below. Both values come from the argument bundle as strings and are shown unchanged.
 * Either button click is passed on to the listener set with setOnClickListener, if any.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.R;

public class ConfirmCashReceiptDialog extends DialogFragment {

    private final ViewHolder viewHolder = new ViewHolder();
    private DialogInterface.OnClickListener onClickListener;

    public static final String EXTRA_DOCUMENT_NR = "docnr";
    public static final String EXTRA_SUM = "sum";

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String docnr = getArguments().getString(EXTRA_DOCUMENT_NR);
        String sum = getArguments().getString(EXTRA_SUM);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getString(R.string.send) + "?");
        // defaultOnClickListener is an instance field initialised at construction, so it already
        // exists here even though it is declared further down.
        dialogBuilder.setPositiveButton(getString(R.string.send), defaultOnClickListener);
        dialogBuilder.setNegativeButton(getString(R.string.cancel), defaultOnClickListener);

        // The layout is inflated with no parent, so the builder's setView supplies its placement
        // inside the dialog.
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.dialog_confirm_cash_receipt, null, false);
        dialogBuilder.setView(view);
        // Must run before the text is set, because it is what looks up the two text views in the
        // freshly inflated layout.
        viewHolder.prepare(view);
        viewHolder.documentNr.setText(docnr);
        viewHolder.sum.setText(sum);
        return dialogBuilder.create();
    }

// === Internal Logic

    private final DialogInterface.OnClickListener defaultOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (onClickListener != null) {
                onClickListener.onClick(dialogInterface, i);
            }
        }
    };

// === Internal Data Structures

    private static class ViewHolder {
        /**
         * Filled by prepare on each onCreateDialog. Until then both are null.
         */
        TextView documentNr;
        TextView sum;

        void prepare(View view) {
            documentNr = (TextView) view.findViewById(R.id.document_nr);
            sum = (TextView) view.findViewById(R.id.sum);
        }
    }
}
