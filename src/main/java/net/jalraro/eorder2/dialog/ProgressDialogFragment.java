/*
 * Shows a platform ProgressDialog inside a support DialogFragment, with an optional message taken
 * from the arguments. The static show replaces any fragment already registered under the same tag:
 * the old one is dismissed, then a new instance carrying the message and the cancelable flag is
 * shown under that tag.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Without arguments, or without the message key, the dialog shows no message.
        if (getArguments() != null && getArguments().containsKey(EXTRA_MESSAGE)) {
            dialog.setMessage(getArguments().getString(EXTRA_MESSAGE));
        }
        return dialog;
    }

    public static ProgressDialogFragment show(final FragmentManager fragmentManager, final String fragmentTag, final String message, boolean cancelable) {
        // The cast requires that anything found under this tag is a ProgressDialogFragment.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }

        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);

        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setArguments(args);
        progressDialogFragment.setCancelable(cancelable);
        progressDialogFragment.show(fragmentManager, fragmentTag);
        return progressDialogFragment;
    }
}
