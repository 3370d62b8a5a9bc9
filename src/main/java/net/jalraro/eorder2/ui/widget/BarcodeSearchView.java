/*
 * Adds a barcode button to a SearchView's search plate and fills the query from scan results.
 * Clicking the button starts the attached BarcodeScanner, if one is set, and then notifies the
 * button listener. The view registers itself with the scanner in setBarcodeScanner, so a later
 * successful scan submits the scanned content as the query and expands the field.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;

import java.lang.reflect.Field;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.tool.BarcodeScanner;

public class BarcodeSearchView extends SearchView implements BarcodeScanner.OnBarcodeScanningActionChangedListener {

    private BarcodeScanner barcodeScanner;
    private OnBarcodeButtonClickedListener onBarcodeButtonClickedListener;

    public BarcodeSearchView(Context context) {
        super(context);
        init();
    }

    public BarcodeSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarcodeScanner getBarcodeScanner() {
        return barcodeScanner;
    }

    public void setBarcodeScanner(BarcodeScanner barcodeScanner) {
        this.barcodeScanner = barcodeScanner;

        // The view registers with the scanner only when the scanner is not null.
        if (barcodeScanner != null) {
            barcodeScanner.setOnBarcodeScanningActionChangedListener(this);
        }
    }

    public OnBarcodeButtonClickedListener getOnBarcodeButtonClickedListener() {
        return onBarcodeButtonClickedListener;
    }

    public void setOnBarcodeButtonClickedListener(OnBarcodeButtonClickedListener onBarcodeButtonClickedListener) {
        this.onBarcodeButtonClickedListener = onBarcodeButtonClickedListener;
    }

    @Override
    public void onBarcodeScanningActionChanged(int which, BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult scanningResult) {
        // Only SUCCESS is handled, so other statuses leave the query as it is. setQuery with true
        // also submits the query, and setIconified(false) expands the field so the text shows.
        if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
            setQuery(scanningResult.content, true);
            setIconified(false);
        }
    }
    private void init() {

        ViewGroup searchPlate = null;
        // The search plate is a private field of SearchView, so it is reached by reflection.
        try {
            Field field = getClass().getSuperclass().getDeclaredField("mSearchPlate");
            field.setAccessible(true);
            searchPlate = (ViewGroup) field.get(this);
        } catch (Exception e) {
            Log.e("eorder", "The SearchView private field name changed");
        }

        // With attach set to false, the plate only supplies layout params here. If reflection
        // failed it is null, and the button is created but never added.
        View buttonLayout = LayoutInflater.from(getContext()).inflate(R.layout.ll_clickable_image, searchPlate, false);

        ImageView barcodeBtn = (ImageView) buttonLayout.findViewById(R.id.iv_image);
        barcodeBtn.setClickable(true);
        barcodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning starts before the listener hears of the click.
                callBarcodeScanner();
                fireOnBarcodeButtonClickedListener();
            }
        });
        barcodeBtn.setImageResource(R.drawable.ic_action_barcode);

        if (searchPlate != null) {
            // Index 1 puts the button right after the plate's first child.
            searchPlate.addView(buttonLayout, 1);
        }
    }

    private void fireOnBarcodeButtonClickedListener() {
        if (onBarcodeButtonClickedListener != null) {
            onBarcodeButtonClickedListener.onBarcodeButtonClicked();
        }
    }

    private void callBarcodeScanner() {
        if (barcodeScanner != null) {
            barcodeScanner.startScanning();
        }
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public interface OnBarcodeButtonClickedListener {
        void onBarcodeButtonClicked();
    }
}
