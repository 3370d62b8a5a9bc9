/*
 * Warns that GPS is disabled and offers to open the system location settings. getInstance fills
 * the title, message and two button labels, and onClick lets the base class handle the tap first,
 * then starts the settings screen only for the positive button.
 */
package net.jalraro.eorder2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import net.jalraro.eorder2.R;

public class GpsTurnOnDialog extends AlertDialogFragment{
    /**
     * Android needs a public no-argument constructor to recreate the fragment; getInstance should
     * be used so the labels are set.
     */
    public GpsTurnOnDialog(){}


    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        if(which== DialogInterface.BUTTON_POSITIVE){
            Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

    }

    public static GpsTurnOnDialog getInstance(Context c){

        GpsTurnOnDialog gpsTurnOnDialog=new GpsTurnOnDialog();

        Bundle b=new Bundle();

        b.putString("title", c.getString(R.string.gps_is_disabled));
        b.putString("message", c.getString(R.string.to_pin_gps_must_be_enabled));
        b.putString("btn_negative", c.getString(R.string.close));
        b.putString("btn_positive", c.getString(R.string.enable_gps));
        gpsTurnOnDialog.setArguments(b);

        return gpsTurnOnDialog;
    }
}
