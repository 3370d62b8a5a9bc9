/*
 * Shows a product's sales history in a plain dialog with a close button. The constructor dims the
 * window behind it, removes the title, sets the width to the screen, and builds a
 * HistorySalesViewManager on the list container with the caller's bundle. show calls
 * component.start just before the dialog appears, so the history is started again on every show.
 * getHistorySalesDetailsComponent exposes that manager.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.manager.HistorySalesViewManager;

public class HistorySalesDialog extends Dialog implements View.OnClickListener {

    public static final String ARG_SALES_POINT_ID = "salespoint_id";
    public static final String ARG_PRODUCT_ID = "product_id";
    public static final String ARG_PRICE_DECIMAL_POINTS = "price_decimal_points";

    private final CustomActivity activity;
    private final Bundle arguments;
    private LinearLayout historySalesViewContainer;
    private HistorySalesViewManager component;

    /**
     * Both arguments are required; the bundle is kept so init can read the sales point and product
     * ids on each show.
     */
    public HistorySalesDialog(@NonNull CustomActivity activity, @NonNull Bundle arguments) {
        super(activity);

        this.activity = activity;
        this.arguments = arguments;
        Window window = getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Must run before setContentView, because Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_product_history_dialog);
        setTitle(activity.getString(R.string.order_product_history));

        // Applied after the content is set: full screen width, with the height following the list.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        historySalesViewContainer = (LinearLayout) findViewById(R.id.history_list);
        Button closeButton = (Button) findViewById(R.id.close);
        closeButton.setOnClickListener(this);


        // The manager gets the constructor's bundle itself and is created once, so every show
        // reuses it.
        component = new HistorySalesViewManager(activity, historySalesViewContainer, arguments);
    }

    public HistorySalesViewManager getHistorySalesDetailsComponent() {
        return component;
    }

    @Override
    public void show() {
        // Runs before super.show so component.start is called on each show, not only the first.
        init();
        super.show();
    }

    private void init() {
        Bundle historyViewBundle = new Bundle();
        historyViewBundle.putString(ARG_SALES_POINT_ID, arguments.getString(ARG_SALES_POINT_ID));
        historyViewBundle.putString(ARG_PRODUCT_ID, arguments.getString(ARG_PRODUCT_ID));
        if (arguments.containsKey(ARG_PRICE_DECIMAL_POINTS)) {
            historyViewBundle.putInt(ARG_PRICE_DECIMAL_POINTS, arguments.getInt(ARG_PRICE_DECIMAL_POINTS));
        }
        component.start();
    }

    @Override
    public void onClick(View v) {
        // Only the close button has this dialog as its listener, so other ids fall through.
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            default:
                break;
        }

    }

}
