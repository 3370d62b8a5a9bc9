/*
 * Creates a progress dialog that the user cannot cancel by pressing back or touching outside. It
 * shows an optional message taken from the arguments.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.jalraro.eorder2.util.Utils;

public class CustomProgressDialogFragment extends DialogFragment {

    // bundle arg names
    public static final String ARG_MESSAGE = "msg";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Arguments are optional; a missing bundle or an empty message leaves the dialog without
        // text.
        if (getArguments() != null) {
            String text = getArguments().getString(ARG_MESSAGE);
            if (!Utils.isStringEmpty(text)) {
                dialog.setMessage(text);
            }
        }
        return dialog;
    }
}
