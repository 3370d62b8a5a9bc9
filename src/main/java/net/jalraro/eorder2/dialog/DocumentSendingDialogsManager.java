/*
 * Runs the dialogs shown while a document is sent: a blocking progress dialog, a success notice, a
 * resend-or-close error dialog and a plain titled message. Each display method first closes
 * whatever this manager has open, so at most one of its dialogs shows at a time. Every dialog is
 * non-cancelable, so the alert dialogs close only through their buttons. Clicks are reported to
 * the OnDialogButtonsClickedListener given at construction, which decides what happens next.
 */
package net.jalraro.eorder2.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.util.Utils;

public class DocumentSendingDialogsManager {

    private final SalesApplication application;
    private OnDialogButtonsClickedListener dialogButtonsClickedListener;
    private CustomActivity activity;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private CustomAlertDialogBuilder dialogBuilder;

    public DocumentSendingDialogsManager(CustomActivity activity, OnDialogButtonsClickedListener listener) {
        this.activity = activity;
        this.application = activity.getSalesApplication();
        this.dialogButtonsClickedListener = listener;
    }

    /**
     * The dismiss listener is cleared before dismissing, so closing a dialog on the way to the
     * next one runs no dismiss callback.
     */
    public void closeDialogs() {
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void displaySimpleDialogMessage(String title, String errorMessage) {
        closeDialogs();
        // A new builder for each dialog, because each builder inflates and owns its own message
        // view.
        dialogBuilder = new CustomAlertDialogBuilder(activity);
        dialogBuilder
                .setTitle(title)
                .setMessage(errorMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button always counts as a close, whatever the title or message.
                        dialogButtonsClickedListener.onCloseButtonClicked();
                    }
                });

        // Together with the outside-touch setting, this leaves the buttons as the only way to
        // close the dialog.
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void displayReSendDialog() {
        // just in case there was another dialog displayed
        closeDialogs();
        dialogBuilder = new CustomAlertDialogBuilder(activity);
        // The date pattern comes from the activity's settings and is applied in the default
        // locale. The user name and server come from the application's settings.
        SimpleDateFormat df = new SimpleDateFormat(activity.getSettings().getDateFormat());

        // Four lines: the server error text, the user name, the server address as shortened by
        // Utils.cropUrl, and the current moment in that date pattern.
        String errorMessage = activity.getString(R.string.server_error) + "\n"
                + activity.getString(R.string.user_name, application.getSettings().getLogInPrefs().getUserName()) + "\n"
                + activity.getString(R.string.server_name, Utils.cropUrl(application.getSettings().getServerUrl())) + "\n"
                + application.getString(R.string.date) + ": " + df.format(new Date());

        dialogBuilder.setMessage(errorMessage);

        DialogInterface.OnClickListener onClickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resend is the positive button and close is the negative; no neutral button is
                // set.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialogButtonsClickedListener.onResendButtonClicked();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogButtonsClickedListener.onCloseButtonClicked();
                        break;
                }
            }
        };
        dialogBuilder.setPositiveButton(activity.getString(R.string.resend), onClickHandler);
        dialogBuilder.setNegativeButton(activity.getString(R.string.close), onClickHandler);
        dialogBuilder.setCancelable(false);

        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void displaySuccessDialog() {
        closeDialogs();
        dialogBuilder = new CustomAlertDialogBuilder(activity);

        DialogInterface.OnClickListener onClickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button exists, and it is reported as a close.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialogButtonsClickedListener.onCloseButtonClicked();
                        break;
                }
            }
        };
        dialogBuilder.setMessage(activity.getString(R.string.document_sent))
                .setPositiveButton("OK", onClickHandler);

        dialogBuilder.setCancelable(false);

        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void displayProgressDialog() {
        closeDialogs();
        // An empty onBackPressed keeps the back key from doing anything while the dialog is up.
        progressDialog = new ProgressDialog(activity) {
            @Override
            public void onBackPressed() {
                //disable back button behavior
            }
        };

        final String orderInProgressMessage = activity.getString(R.string.order_progress);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // Indeterminate, because no progress amount is ever reported.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(orderInProgressMessage);
        progressDialog.show();
    }

    /**
     * Implemented by the caller. onCloseButtonClicked comes from all three message dialogs, and
     * onResendButtonClicked comes only from the resend dialog.
     */
    public interface OnDialogButtonsClickedListener {
        void onResendButtonClicked();

        void onCloseButtonClicked();
    }
}
