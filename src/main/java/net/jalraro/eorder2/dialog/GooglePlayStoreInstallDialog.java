/*
 * Asks the user to install Google Play services and, when they accept, opens its store page.
 * showDialog puts a title, a message and a positive label into an AlertDialogFragment, registers
 * this object as its click listener and shows it on the activity's fragment manager. onClick
 * reacts only to the positive button. If no app can open the link, a long toast is shown instead.
 * dismis closes the most recently shown fragment and does nothing before the first showDialog.
 */
package net.jalraro.eorder2.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.util.Utils;

public class GooglePlayStoreInstallDialog implements DialogInterface.OnClickListener {
    public static final String DIALOG_TAG = "GooglePlayStoreInstallDialog";
    private final CustomActivity activity;
    /**
     * Replaced on every showDialog call, so dismis only reaches the latest one.
     */
    private AlertDialogFragment dialogFragment;

    public GooglePlayStoreInstallDialog(CustomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            openGooglePlayServiceDownloadLocation();
        }
    }

    private void openGooglePlayServiceDownloadLocation() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms");
        intent.setData(data);

        // Checked first because startActivity throws ActivityNotFoundException when no app handles
        // the intent.
        if (Utils.isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.web_browser_not_detected), Toast.LENGTH_LONG).show();
        }
    }

    public void showDialog() {
        dialogFragment = new AlertDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("title", activity.getString(R.string.google_play_services_dialog_title));
        arguments.putString("message", activity.getString(R.string.google_play_services_dialog_message));
        arguments.putString("btn_positive", activity.getString(R.string.google_play_services_dialog_download_btn));

        dialogFragment.setOnClickListener(this);
        dialogFragment.setArguments(arguments);
        // The tag string is the same value as DIALOG_TAG.
        dialogFragment.show(activity.getFragmentManager(), "GooglePlayStoreInstallDialog");
    }

    public void dismis() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }
}
