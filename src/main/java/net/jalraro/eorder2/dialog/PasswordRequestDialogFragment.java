/*
 * Shows an alert dialog with a password field, an optional title, a message with clickable links
 * and optional buttons, and reports the typed password to a registered listener. onCreateDialog
 * builds the dialog from the fragment arguments. In onShow the positive button gets its own click
 * handler, so an empty password keeps the dialog open with an error. A non-empty password goes
 * through onClick to the listener, and the dialog closes unless ARG_NOT_CLOSE_ON_SUBMIT is set.
 * The negative button calls onClick directly, so both buttons share one reporting path and differ
 * only in the which value.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.misc.MLog;

public class PasswordRequestDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_TITLE = "title";
    public static final String ARG_BUTTON_POSITIVE = "btn_positive";
    public static final String ARG_BUTTON_NEGATIVE = "btn_pnegative";

    /**
     * When this argument is true, a valid submit reports the password but leaves the dialog
     * showing; when it is absent it reads as false, so the dialog dismisses.
     */
    public static final String ARG_NOT_CLOSE_ON_SUBMIT = "not_close_on_submit";

    /**
     * Receives the password text, the button constant and the fragment tag, so one listener can
     * tell several of these dialogs apart.
     */
    public interface OnPasswordDialogClickListener {
        void onPasswordDialogClicked(String password, int which, String tag);
    }

    protected OnPasswordDialogClickListener onPasswordDialogClickListener;
    private EditText passwordView;

    public void setOnPasswordDialogClickListener(OnPasswordDialogClickListener onPasswordDialogClickListener) {
        this.onPasswordDialogClickListener = onPasswordDialogClickListener;
    }


    /**
     * The message TextView exists only once the dialog is started; giving it LinkMovementMethod is
     * what lets the URL spans added in onCreateDialog respond to taps.
     */
    @Override
    public void onStart() {
        super.onStart();

        TextView message = (TextView) getDialog().findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(ARG_MESSAGE);
        String title = getArguments().getString(ARG_TITLE);
        String positive = getArguments().getString(ARG_BUTTON_POSITIVE);
        String negative = getArguments().getString(ARG_BUTTON_NEGATIVE);

        MLog.i(this, "dialogBuilder start");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        MLog.i(this, "dialogBuilder create");

        if (title != null) {
            MLog.i(this, "dialogBuilder setTitle");
            builder.setTitle(title);
        }
        if (message != null) {
            MLog.i(this, "Create SpannableString");
            // A SpannableString can carry the URL spans that Linkify adds, while a plain String
            // cannot.
            SpannableString link = new SpannableString(message);
            MLog.i(this, "Linkify addLinks");
            Linkify.addLinks(link, Linkify.WEB_URLS);
            MLog.i(this, "addLinks added");
            builder.setMessage(link);
            MLog.i(this, "dialogBuilder setMessage");
        }
        if (positive != null) {
            // The listener stays null here because a builder-configured button dismisses the
            // dialog on every click, which would close it even for an empty password; the real
            // handler is attached in onShow.
            builder.setPositiveButton(positive, null);
        }
        if (negative != null) {
            // The negative button is not validated: it reports through onClick with
            // BUTTON_NEGATIVE and closes as usual.
            builder.setNegativeButton(negative, this);
        }

        MLog.i(this, "LayoutInflater inflate");
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_password_dialog, null, false);
        MLog.i(this, "dialogBuilder setView");

        builder.setView(v);
        passwordView = (EditText) v.findViewById(R.id.password);

        MLog.i(this, "dialogBuilder create");
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button is fetched in the show listener because the dialog's buttons are only
                // reachable after it is shown.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (validatePassword()) {
                            // A null DialogInterface is passed so the positive path reuses the
                            // same onClick that the negative button uses.
                            PasswordRequestDialogFragment.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
                            if (!getArguments().getBoolean(ARG_NOT_CLOSE_ON_SUBMIT))
                                dismissAllowingStateLoss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The listener gets the untrimmed text, so "  abc " passes validation and is delivered
        // with its spaces. With no listener set, clicks are dropped. passwordView must already be
        // assigned by onCreateDialog.
        if (onPasswordDialogClickListener != null)
            onPasswordDialogClickListener.onPasswordDialogClicked(passwordView.getText().toString(), i, getTag());
    }

    /**
     * Trims before the check so whitespace-only input such as "   " counts as empty and puts an
     * error on the field; any other text returns true.
     */
    private boolean validatePassword() {
        String pass = passwordView.getText().toString().trim();
        if (pass.isEmpty()) {
            passwordView.setError(getString(R.string.field_cannot_be_empty));
            return false;
        }
        return true;
    }
}
