/*
 * Builds one product row as either a plain list item or an item with an image, chosen by a view
 * type, and each comes as a swipeable wrapper or a bare variant. It keeps references to the row's
 * texts, dividers, checkbox, stock, history table, image, out-of-stock buttons and price edit
 * fields. The constructor picks one of four layouts and inflates it against the parent without
 * attaching, and then prepare looks up every id in the result. prepare looks up the same ids for
 * all four layouts, so a field whose id is not in the chosen layout stays null, and callers must
 * check for that before using it.
 */
package net.jalraro.eorder2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedButton;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedRelativeLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

public class ProductItemViewHolder {

    public AdvancedRelativeLayout container;

    public AdvancedTextView productName;

    public AdvancedTextView productDetails1;

    public AdvancedTextView productDetails2;

    public AdvancedTextView productDetails3;

    public AdvancedTextView priceDetails;

    public CheckBox checkBox;

    public View dividerIddleBottom;

    public View dividerIddleTop;

    public View dividerLongBottom;

    public View dividerLongTop;

    public ViewGroup catalogLogosContainer;

    public View itemStateMark;

    public View productItemContent;

    public TextView registeredStock;

    public TableLayout historySalesTable;

    public ImageView productImageView;

    public AdvancedButton oosButton;

    public EditText priceEditText;

    public EditText priceFinalEditText;

    public AdvancedButton oosProblemButton;

    public ViewGroup imagesContainer;

    /**
     * Set once in the constructor from its argument and checked there against the two constants
     * below.
     */
    private final int viewType;

    /**
     * The only values viewType accepts. Any other value makes the constructor throw.
     */
    public static final int VIEW_TYPE_LIST = 0;
    public static final int VIEW_TYPE_WITH_IMG = 1;

    public ViewGroup main;


    /**
     * Example: viewType 1 with swipeable true inflates ll_v3_product_list_icon_item_wrapper.
     * viewType 0 with swipeable false inflates ll_v3_product_list_item. viewType 2 throws
     * IllegalArgumentException before anything is inflated.
     */
    public ProductItemViewHolder(Context ctx, ViewGroup parent, int viewType, boolean swipeable){

        this.viewType = viewType;

        if(this.viewType == VIEW_TYPE_LIST){
            if(swipeable){
                // The root of each of the four layouts must be a ViewGroup, or this cast throws
                // ClassCastException.
                main = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.ll_v3_product_list_item_wrapper, parent, false);
            }else{
                main = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.ll_v3_product_list_item, parent, false);
            }
        }else if (this.viewType == VIEW_TYPE_WITH_IMG) {
            if (swipeable) {
                main = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.ll_v3_product_list_icon_item_wrapper, parent, false);
            } else {
                main = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.ll_v3_product_list_icon_item, parent, false);
            }
        }else{
            throw new IllegalArgumentException("vietype: " + viewType + ", is not supported");
        }

        prepare(main);


    }

    /**
     * Each found view must match its declared type or its cast throws. findViewById searches the
     * whole tree under v, so an id may sit at any depth of the wrapper or bare layout.
     */
    private void prepare(View v){


        container = (AdvancedRelativeLayout) v.findViewById(R.id.arl_product_item);

        productName = (AdvancedTextView) v.findViewById(R.id.atv_product_name);

        productDetails1 = (AdvancedTextView) v.findViewById(R.id.atv_product_details_1);

        productDetails2 = (AdvancedTextView) v.findViewById(R.id.atv_product_details_2);

        productDetails3 = (AdvancedTextView) v.findViewById(R.id.atv_product_details_3);

        priceDetails = (AdvancedTextView) v.findViewById(R.id.atv_price_details);

        checkBox = (CheckBox) v.findViewById(R.id.check_box);

        dividerIddleBottom = v.findViewById(R.id.fl_divider_iddle_bottom);

        dividerIddleTop = v.findViewById(R.id.fl_divider_iddle_top);

        dividerLongBottom = v.findViewById(R.id.fl_divider_long_bottom);

        dividerLongTop = v.findViewById(R.id.fl_divider_long_top);

        catalogLogosContainer = (ViewGroup) v.findViewById(R.id.ll_catalogs_logos_container);

        itemStateMark = v.findViewById(R.id.fl_list_state_marker);

        productItemContent = v.findViewById(R.id.ll_product_item_content);

        registeredStock = (TextView) v.findViewById(R.id.atv_client_stock);

        historySalesTable = (TableLayout) v.findViewById(R.id.tl_history_sales);

        productImageView = (ImageView) v.findViewById(R.id.iv_image);

        oosButton = (AdvancedButton) v.findViewById(R.id.oos_button);

        oosProblemButton = (AdvancedButton) v.findViewById(R.id.oos_problem);

        priceEditText = (EditText) v.findViewById(R.id.price_edit_text);

        priceFinalEditText = (EditText) v.findViewById(R.id.price_final_edit_text);



        imagesContainer = (ViewGroup) v.findViewById(R.id.images_container);
    }


}
