/*
 * Warns that an order sum goes over the available credit. It shows the credit rounded to a whole
 * number and the excess to two decimals in a custom layout. Sum and credit arrive as decimal
 * strings in the arguments, and the title and both button labels are optional. Clicks on either
 * button are forwarded to the listener set through setOnClickListener.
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

import java.math.BigDecimal;

import net.jalraro.eorder2.R;

public class CreditExceededDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // bundle arg names
    public static final String ARG_AVAILABLE_CREDIT = "available_credit";
    public static final String ARG_BUTTON_NEGATIVE = "btn_pnegative";
    public static final String ARG_BUTTON_POSITIVE = "btn_positive";
    public static final String ARG_SUM = "sum";
    public static final String ARG_TITLE = "title";

    private DialogInterface.OnClickListener onClickListener;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

// === DialogFragment interface implementation

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // create dialog
        String title = getArguments().getString(ARG_TITLE);
        String btnPositive = getArguments().getString(ARG_BUTTON_POSITIVE);
        String btnNegative = getArguments().getString(ARG_BUTTON_NEGATIVE);

        // Both amounts must be present and valid decimal strings. A missing one throws
        // NullPointerException, and a malformed one throws NumberFormatException.
        BigDecimal sum = new BigDecimal(getArguments().getString(ARG_SUM));
        BigDecimal credit = new BigDecimal(getArguments().getString(ARG_AVAILABLE_CREDIT));
        // For sum 150.50 and credit 100 the excess is 50.50. It turns negative when the credit is
        // larger than the sum.
        BigDecimal excess = sum.subtract(credit);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_credit_limit_exceeded, null, false);
        dialogBuilder.setView(view);
        TextView tvCreditBalance = (TextView) view.findViewById(R.id.tv_credit_balance);
        TextView tvCreditExceeded = (TextView) view.findViewById(R.id.tv_credit_exceeded);
        // Half-even rounding to whole units: credit 100.5 shows 100, and 101.5 shows 102.
        tvCreditBalance.setText("" + credit.setScale(0, BigDecimal.ROUND_HALF_EVEN).intValue());
        // Two decimals, half-even: an excess of 50.505 shows 50.50.
        tvCreditExceeded.setText(excess.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());

        if (btnPositive != null) {
            dialogBuilder.setPositiveButton(btnPositive, this);
        }

        if (btnNegative != null) {
            dialogBuilder.setNegativeButton(btnNegative, this);
        }

        return dialogBuilder.create();
    }

// === DialogInterface.OnClickListener interface implementation

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onClickListener != null) {
            onClickListener.onClick(dialog, which);
        }
    }
}
