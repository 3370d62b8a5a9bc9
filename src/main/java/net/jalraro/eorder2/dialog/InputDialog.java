/*
 * Collects one line of text in a dialog built on AlertDialogFragment. The builder hook inflates an
 * EditText with a hint and, when a positive label is given, a custom confirm and cancel row, and
 * makes that layout the dialog body. onStart fakes a tap shortly after start. Confirm hands the
 * EditText to OnInputDialogConfirmListener and closes the dialog only when the listener returns
 * true, so the caller can reject input and keep it open. setArguments with a Context fills default
 * title and button labels.
 */
package net.jalraro.eorder2.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.Utils;

public class InputDialog extends AlertDialogFragment implements View.OnClickListener {

    public static final String ARG_TITLE = "title";
    public static final String ARG_HINT = "hint";
    public static final String ARG_POSITIVE_BTN_NAME = "pos_btn_name";
    private EditText editText;
    /**
     * While this is null, confirm never closes the dialog, because the close condition needs the
     * listener to return true.
     */
    private OnInputDialogConfirmListener onInputDialogConfirmListener;

    public void setOnInputDialogConfirmListener(OnInputDialogConfirmListener onInputDialogConfirmListener) {
        this.onInputDialogConfirmListener = onInputDialogConfirmListener;
    }

    public InputDialog() {
        super();
    }

    /**
     * Only missing keys get defaults; containsKey keeps a caller's value even when it is null. For
     * example, a bundle with only ARG_HINT gets the R.string.update_eorder text plus "?" as title,
     * close as negative and update as positive. A null bundle is replaced with a new one that gets
     * all three.
     */
    public void setArguments(Bundle arguments, Context context) {
        if (arguments == null) {
            arguments = new Bundle();
        }

        if (!arguments.containsKey(ARG_TITLE)) {
            arguments.putString(ARG_TITLE, context.getString(R.string.update_eorder) + "?");
        }

        if (!arguments.containsKey("btn_negative")) {
            arguments.putString("btn_negative", context.getString(R.string.close));
        }

        if (!arguments.containsKey("btn_positive")) {
            arguments.putString("btn_positive", context.getString(R.string.update));
        }

        super.setArguments(arguments);
    }

    @Override
    public void onClick(View v) {
        // Closes only when a listener exists and accepts the text.
        if (v.getId() == R.id.fl_confirm_btn) {
            if (onInputDialogConfirmListener != null
                    && onInputDialogConfirmListener.onInputDialogConfirm(editText)) {
                dismissAllowingStateLoss();

            }
        } else if (v.getId() == R.id.fl_dismis_btn) {
            dismissAllowingStateLoss();
        }
    }


    @Override
    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder builder) {
        super.onAfterCreatingAlertDialogBuilder(builder);
        Bundle b = getArguments();
        String hint = null;
        String posButtonName = null;
        String negButtonName = null;

        // With no arguments the hint and labels stay null, the hint is cleared and no button row
        // is added.
        if (b != null) {
            hint = b.getString(ARG_HINT);
            posButtonName = b.getString(ARG_POSITIVE_BTN_NAME);
            negButtonName = b.getString("btn_negative");
        }

        // Inflated without a parent, because the builder becomes its owner through setView.
        LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null, false);
        editText = (EditText) mainLayout.findViewById(R.id.et_edti_text);
        editText.setHint(hint);

        // The row is keyed on ARG_POSITIVE_BTN_NAME ("pos_btn_name"), not on the "btn_positive"
        // key that setArguments fills.
        if (!Utils.isStringEmpty(posButtonName)) {
            // Inflated against mainLayout only for its layout params; it is attached by addView
            // below.
            View buttonsRow = LayoutInflater.from(getActivity())
                    .inflate(R.layout.ll_v3_dialog_confirm_buttons, mainLayout, false);

            View cnclBtn = buttonsRow.findViewById(R.id.fl_dismis_btn);
            View okBtn = buttonsRow.findViewById(R.id.fl_confirm_btn);

            TextView tvCancel = (TextView) buttonsRow.findViewById(R.id.tv_dismis_btn);
            TextView tvOk = (TextView) buttonsRow.findViewById(R.id.tv_confirm_btn);

            buttonsRow.findViewById(R.id.fl_vertical_divider).setVisibility(View.GONE);

            mainLayout.addView(buttonsRow);

            cnclBtn.setOnClickListener(this);
            okBtn.setOnClickListener(this);

            if (!Utils.isStringEmpty(posButtonName)) {
                tvOk.setText(posButtonName);
            } else {
                okBtn.setVisibility(View.GONE);
            }

            // The label comes from "btn_negative", which the Context overload of setArguments
            // fills with the close string; an empty label hides the cancel button.
            if (!Utils.isStringEmpty(negButtonName)) {
                tvCancel.setText(negButtonName);
            } else {
                cnclBtn.setVisibility(View.GONE);
            }

        }
        builder.setView(mainLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Handler is created in onStart on the main thread, so the runnable runs there after
        // 100 ms. It sends ACTION_DOWN then ACTION_UP at the view's 0,0 corner.
        Handler handler = new Handler();
        // Simulates a tap on the edit text after a short delay so it gets focus and the keyboard shows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();

    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * Return true to close the dialog, false to keep it open.
     */
    public interface OnInputDialogConfirmListener {
        boolean onInputDialogConfirm(EditText editText);
    }
}
