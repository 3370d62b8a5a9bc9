/*
 * Inflates a price item and keeps its description, price and missing-quantity texts, its apply
 * button, and that button's frame container and image for an adapter to bind. The constructor
 * inflates and looks the views up in one step.
 */
package net.jalraro.eorder2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;

public class PriceItemViewHolder {

    public TextView description;

    public TextView price;

    public TextView quantityMissing;

    public Button apply;

    public FrameLayout applyBtnContainer;

    public AdvancedImageView applyBtnImg;

    public View main;

    /**
     * With a null root the returned view is not attached and its XML root layout parameters are
     * dropped, so the caller must supply them when it adds main to a parent.
     */
    public PriceItemViewHolder(Context ctx){
        main = LayoutInflater.from(ctx).inflate(R.layout.ll_v3_price_item, null);
        prepare(main);
    }

    private void prepare(View v){
        description = (TextView) v.findViewById(R.id.atv_description);

        price = (TextView) v.findViewById(R.id.atv_price);

        quantityMissing = (TextView) v.findViewById(R.id.atv_missing_quantity);

        apply = (Button) v.findViewById(R.id.abtn_apply);

        applyBtnContainer = (FrameLayout) v.findViewById(R.id.fl_apply_button);

        applyBtnImg = (AdvancedImageView) v.findViewById(R.id.aiv_apply);
    }
}
