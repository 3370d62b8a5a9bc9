/*
 * Shows an alert dialog built from its argument bundle: an optional title, an optional message and
 * up to three buttons, each added only when its label argument is non-null. A String message is
 * scanned for web addresses, which become links; any other CharSequence is used as given. onStart
 * then lets the message view pass taps to those links. Every button reports to this fragment,
 * which forwards the click to the listener set through setOnClickListener, if any.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.misc.MLog;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // bundle arg names
    public static final String ARG_BUTTON_NEGATIVE = "btn_negative";
    public static final String ARG_BUTTON_NEUTRAL = "btn_detailed";
    public static final String ARG_BUTTON_POSITIVE = "btn_positive";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_TITLE = "title";

    /**
     * Held only in this field, not in the arguments, so an instance the framework recreates starts
     * with it null and button clicks then reach no one.
     */
    protected DialogInterface.OnClickListener onClickListener;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // make links in the message clickable
        TextView tv = (TextView) getDialog().findViewById(android.R.id.message);
        // findViewById returns null when the dialog has no such view, so the movement method is
        // set only when one exists.
        if (null != tv) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MLog.i(this, "onCreateDialog start");
        // Arguments must be set before the dialog is created. The message is read untyped because
        // it may be a plain String or a styled CharSequence.
        Object messageObj = getArguments().get(ARG_MESSAGE);

        MLog.i(this, "Create CharSequence messageCharSq");
        CharSequence messageCharSq = null;

        String message = null;
        // String is tested first because it is itself a CharSequence. Only non-String sequences
        // reach the second branch, and they keep their own spans untouched.
        if (messageObj instanceof String) {
            message = (String) messageObj;
        } else if (messageObj instanceof CharSequence) {
            MLog.i(this, "messageCharSq equals messageObj");
            messageCharSq = (CharSequence) messageObj;
        }
        // create dialog
        String title = getArguments().getString(ARG_TITLE);
        String btnPositive = getArguments().getString(ARG_BUTTON_POSITIVE);
        String btnNegative = getArguments().getString(ARG_BUTTON_NEGATIVE);
        String btnNeutral = getArguments().getString(ARG_BUTTON_NEUTRAL);

        MLog.i(this, "dialogBuilder start");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Runs before the title, message and buttons are applied, so a title, message or button
        // the hook sets is replaced whenever the matching argument is present.
        onAfterCreatingAlertDialogBuilder(dialogBuilder);

        MLog.i(this, "dialogBuilder create");
        if (title != null) {
            MLog.i(this, "dialogBuilder setTitle");
            dialogBuilder.setTitle(title);
        }

        if (null != message) {
            MLog.i(this, "Create SpannableString");
            SpannableString spannableString = new SpannableString(message);
            MLog.i(this, "Linkify addLinks");
            // Only web URLs become links; e-mail addresses and phone numbers stay plain text.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            MLog.i(this, "addLinks added");
            dialogBuilder.setMessage(spannableString);
            MLog.i(this, "dialogBuilder setMessage");
        } else if (messageCharSq != null) {
            MLog.i(this, "dialogBuilder setMessage messageCharSq");
            dialogBuilder.setMessage(messageCharSq);
            MLog.i(this, "dialogBuilder setMessage messageCharSq complete");
        }

        if (btnPositive != null) {
            dialogBuilder.setPositiveButton(btnPositive, this);
        }

        if (btnNegative != null) {
            dialogBuilder.setNegativeButton(btnNegative, this);
        }

        if (btnNeutral != null) {
            dialogBuilder.setNeutralButton(btnNeutral, this);
        }

        MLog.i(this, "dialogBuilder create");
        return dialogBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener the click is ignored here, and the dialog's own button handling still
        // closes it.
        if (onClickListener != null) {
            onClickListener.onClick(dialog, which);
        }
    }

    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder dialogBuilder) {

    }
}
