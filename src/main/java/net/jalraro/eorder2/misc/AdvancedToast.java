/*
 * Inflates view_advanced_toast, puts the message and action label into it, wires the button to the
 * given listener, and wraps the view in an AdvancedToastActivity with its display length set.
 * Showing it is left to the caller of the returned object.
 */
package net.jalraro.eorder2.misc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class AdvancedToast
{
    public static AdvancedToastActivity makeText(Activity context,
                                                    long toastDuration,
                                                    String message,
                                                    String actionButtonText,
                                                    View.OnClickListener onClickListener)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // The decor view supplies layout parameters, but attachToRoot is false, so the view is not
        // added to the window here.
        View layout = inflater.inflate(R.layout.view_advanced_toast,
                (ViewGroup) context.getWindow().getDecorView(), false);

        TextView txtMessage = (TextView) layout.findViewById(R.id.txtMessage);
        Button btnAction = (Button) layout.findViewById(R.id.btnAction);

        txtMessage.setText(message);
        btnAction.setText(actionButtonText);
        btnAction.setOnClickListener(onClickListener);

        AdvancedToastActivity toast = new AdvancedToastActivity(context, layout);
        toast.setLength(toastDuration);
        return toast;
    }
}
