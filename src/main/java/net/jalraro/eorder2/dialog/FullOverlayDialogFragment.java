/*
 * Shows a title, a message and up to two buttons over the whole screen in a dialog with no title
 * bar. onCreateDialog builds a bare full-size window, and onCreateView then fills the inflated
 * layout from the argument bundle read with the ARG_ keys. A button tap dismisses the dialog and
 * then reports BUTTON_NEGATIVE or BUTTON_POSITIVE to the DialogInterface.OnClickListener. The back
 * key and outside taps go to the onDialogClosedListener instead. Both listeners live only in
 * fields, so a fragment the system recreates starts without them.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.gc.materialdesign.views.ButtonFlat;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

public class FullOverlayDialogFragment extends DialogFragment
implements OnClickListener {
    public static final String ARG_TITLE="title";
    public static final String ARG_MESSAGE="message";
    public static final String ARG_NEGATIVE_BUTTON="btn_neg";
    public static final String ARG_POSITIVE_BUTTON="btn_pos";
    /**
     * getBoolean returns false when this key is absent, so by default outside taps do nothing.
     */
    public static final String ARG_DISMISS_ON_CLICK_OUTSIDE="dismis_on_outside";

    /**
     * Called on a back key release or an outside tap, never on a button tap.
     */
    private onDialogClosedListener onDialogDismissListener;

    /**
     * Receives button taps with a null DialogInterface argument, so the listener can only rely on
     * the `which` value.
     */
    private DialogInterface.OnClickListener onClickListener;

    public interface onDialogClosedListener{
        void onDialogClosed();
    }

    public void setOnDialogCloseListener(onDialogClosedListener onDialogDismissListener){
        this.onDialogDismissListener=onDialogDismissListener;
    }

    public void setOnClickListener(DialogInterface.OnClickListener l){
        this.onClickListener=l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read without a null check, so the fragment must be given arguments through setArguments
        // before it is shown.
        Bundle b=getArguments();

        View view=inflater.inflate(R.layout.dialog_full_overlay, container, false);
        AdvancedTextView aTitle=(AdvancedTextView) view.findViewById(R.id.atv_title);
        AdvancedTextView aMessage=(AdvancedTextView) view.findViewById(R.id.atv_message);

        ButtonFlat negButton=(ButtonFlat) view.findViewById(R.id.no);
        ButtonFlat posButton=(ButtonFlat) view.findViewById(R.id.yes);

        String negative=b.getString(ARG_NEGATIVE_BUTTON);
        String positive=b.getString(ARG_POSITIVE_BUTTON);

        // A missing or empty label sets the button to GONE, so it takes no space; with neither
        // label set no buttons appear.
        if(!Utils.isStringEmpty(negative))
            negButton.setText(negative);
        else negButton.setVisibility(View.GONE);

        if(!Utils.isStringEmpty(positive))
            posButton.setText(positive);
        else posButton.setVisibility(View.GONE);

        negButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs; dismissAllowingStateLoss does
                // not throw if the activity state was already saved.
                dismissAllowingStateLoss();
                if(onClickListener!=null)
                    onClickListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);

            }
        });
        posButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if(onClickListener!=null)
                    onClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);

            }
        });

        aTitle.setText(b.getString(ARG_TITLE));
        aMessage.setText(b.getString(ARG_MESSAGE));
        // The root view gets this fragment as its click listener only when the flag is set, so a
        // tap on the overlay that no child consumes runs onClick below.
        if(getArguments().getBoolean(ARG_DISMISS_ON_CLICK_OUTSIDE))
            view.setOnClickListener(this);
        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This empty layout is only the initial content; DialogFragment later puts the view
        // returned by onCreateView into the dialog.
        RelativeLayout layout=new RelativeLayout(getActivity());

        android.view.ViewGroup.LayoutParams params=new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        // Replaces the default dialog frame with a plain colour drawable, so only the inflated
        // layout draws the overlay.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.invisible)));
        // Called after setContentView so the window fills the screen in both directions instead of
        // wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The back key is consumed on both down and up, so it never cancels the dialog.
                // The listener is called only on ACTION_UP, so it fires once per press, and the
                // dialog stays open unless the listener closes it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(onDialogDismissListener!=null && event.getAction()==KeyEvent.ACTION_UP)
                        onDialogDismissListener.onDialogClosed();
                    return true;
                }
                // Other keys go to the default dialog handling.
                return false;

            }
        });

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if(onDialogDismissListener!=null)
            onDialogDismissListener.onDialogClosed();
        dismiss();

    }



}
