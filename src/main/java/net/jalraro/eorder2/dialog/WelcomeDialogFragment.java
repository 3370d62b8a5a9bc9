/*
 * Shows a full-screen, untitled welcome dialog with two choices, starting with sample data or
 * starting empty, and reports which one was tapped. DialogFragment first calls onCreateDialog to
 * build the window, then onCreateView inflates the layout, looks up both buttons through the
 * ViewHolder and wires them to this fragment. onClick maps the tapped view to one of the button
 * constants and passes it to the listener registered through the setter.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import net.jalraro.eorder2.R;

public class WelcomeDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * Codes passed to the listener; 0 is sent instead when the clicked view matches neither
     * button.
     */
    public static final int BUTTON_ID_EMPTY_DATA = 2;
    public static final int BUTTON_ID_SAMPLE_DATA = 1;

    private OnWelcomeDialogClickedListener onWelcomeDialogClickedListener;
    /**
     * Filled in onCreateView; before that both button references are null, so onClick relies on
     * the view having been created.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    public void setOnWelcomeDialogClickedListener(OnWelcomeDialogClickedListener onWelcomeDialogClickedListener)
    {
        this.onWelcomeDialogClickedListener = onWelcomeDialogClickedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getArguments();

        View rootView = inflater.inflate(R.layout.dialog_welcome, container, false);

        viewHolder.prepare(rootView);
        viewHolder.sampleDataBtn.setOnClickListener(this);
        viewHolder.emptyDataBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Placeholder content; DialogFragment later sets the view returned by onCreateView as the
        // dialog content in its place.
        RelativeLayout myLayout = new RelativeLayout(getActivity());
        myLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(myLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.invisible)));
        // The window layout is set after setContentView so the dialog spans the full screen
        // instead of wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onClick(View v)
    {
        int buttonId = 0;

        // Compares the view against the held button references to pick the code, since one
        // listener serves both buttons.
        if (v.equals(viewHolder.sampleDataBtn))
        {
            buttonId = BUTTON_ID_SAMPLE_DATA;
        }
        else if (v.equals(viewHolder.emptyDataBtn))
        {
           buttonId = BUTTON_ID_EMPTY_DATA;
        }

        // Without a registered listener the tap is simply dropped.
        if (this.onWelcomeDialogClickedListener != null)
        {
            this.onWelcomeDialogClickedListener.onWelcomeDialogClicked(buttonId);
        }
    }

    public interface OnWelcomeDialogClickedListener
    {
        void onWelcomeDialogClicked(int sourceButtonId);
    }

    private static class ViewHolder
    {
        View sampleDataBtn;
        View emptyDataBtn;

        void prepare(View rootView)
        {
            this.sampleDataBtn = rootView.findViewById(R.id.start_with_sample);
            this.emptyDataBtn = rootView.findViewById(R.id.start_empty);
        }
    }
}
