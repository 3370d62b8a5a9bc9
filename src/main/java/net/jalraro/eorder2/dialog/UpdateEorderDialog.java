/*
 * Asks the user to update the app. setArguments fills in a default title, close label and update
 * label wherever the caller gave none. A positive click opens the app's store page with a view
 * intent before the base click handling runs. If no activity can handle the link, a toast says no
 * web browser was detected.
 */
package net.jalraro.eorder2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.Utils;

public class UpdateEorderDialog extends AlertDialogFragment{

	/**
	 * Creates the bundle when null and keeps any title or label the caller supplied, adding only
	 * the missing keys; for example, a bundle with only a title gets the two default button
	 * labels.
	 */
	public void setArguments(Bundle args, Context context) {
		if (args == null)
			args = new Bundle();
		if (!args.containsKey("title"))
			args.putString("title", context.getString(R.string.update_eorder)+"?");
		if (!args.containsKey("btn_negative"))
			args.putString("btn_negative", context.getString(R.string.close));
        if (!args.containsKey("btn_positive"))
            args.putString("btn_positive", context.getString(R.string.update));

		super.setArguments(args);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// The store page is opened before super.onClick, so the base handling runs afterwards for
    	// every button.
    	if (which == DialogInterface.BUTTON_POSITIVE)
    		visitGooglePlay();

    	super.onClick(dialog, which);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void visitGooglePlay() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://play.google.com/store/apps/details?id=net.jalraro.eorder2"));
		// Starting an intent that no activity can handle would throw, so availability is checked
		// first and the toast is shown instead.
		if (Utils.isIntentAvailable(getActivity(), i))
			getActivity().startActivity(i);
		else
			Toast.makeText(getActivity(), getActivity().getString(R.string.web_browser_not_detected), Toast.LENGTH_LONG).show();
	}

}
