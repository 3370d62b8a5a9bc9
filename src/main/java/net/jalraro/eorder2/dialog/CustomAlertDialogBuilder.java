/*
 * Builds platform alert dialogs whose message appears in a TextView from a custom layout instead
 * of the standard message area. The layout is inflated and set as the dialog view on construction.
 * Both setMessage overloads write into that text view and return this builder for chaining.
 */
package net.jalraro.eorder2.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    private final Context mContext;
    private TextView mMessage;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        mContext = context;
        View root = View.inflate(mContext, R.layout.dialog_message, null);
        mMessage = (TextView) root.findViewById(R.id.message);
        setView(root);
    }


    @Override
    public CustomAlertDialogBuilder setMessage(int resid) {
        mMessage.setText(resid);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

}
