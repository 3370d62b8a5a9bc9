/*
 * Holds references to both faces of a two-sided fulfilment list row. The front face has a title,
 * price, stock entry, sales history table and catalog logos. The back face adds a multiplier and a
 * quantity field with decrease and increase buttons. The holder can inflate its own row, or it can
 * be created with the no-argument constructor and bound later to an existing view through prepare,
 * the one place where every field is set. Front and back widgets come from separate ids, so code
 * that fills the row must update each face on its own.
 */
package net.jalraro.eorder2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

public class FulfilmentItemViewHolder {

    public View frontView;

    public View backView;

    public View frontContentContainer;

    public AdvancedTextView frontTitle;

    public TextView frontPrice;

    public EditText frontStockLeft;

    public TableLayout frontHistorySalesTable;

    public View frontStockRegistrationLayout;

    public LinearLayout fronCatalogLogosContainer;

    public TextView frontProductDetails1;

    public TextView frontProductDetails2;

    public View backContentContainer;

    public AdvancedTextView backTitle;

    public TextView backPrice;

    public TextView backMultiplier;

    public Button decreaseQuantity;

    public Button increaseQuantity;

    public EditText quantityInput;

    public EditText backStockLeft;

    public TableLayout backHistorySalesTable;

    public View backStockRegistrationLayout;

    public LinearLayout backCatalogLogosContainer;

    public TextView backProductDetails1;

    public TextView backProductDetails2;


    public net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout main;




    /**
     * Inflating against parent with attachToRoot false gives main layout parameters that suit that
     * parent, while leaving the attaching to the adapter or list.
     */
    public FulfilmentItemViewHolder(Context context, ViewGroup parent){
        main = (AdvancedFrameLayout) LayoutInflater.from(context).inflate(R.layout.ll_v3_fulfilment_list_item, parent, false);
        prepare(main);
    }

    /**
     * Leaves every field null, so prepare must be called before any field is read.
     */
    public FulfilmentItemViewHolder(){

    }

    /**
     * Public so that an already inflated row can be bound. v must be an AdvancedFrameLayout or the
     * cast throws ClassCastException, and any id missing from v leaves its field null. Calling it
     * again points every field at the new view.
     */
    public void prepare(View v) {
        this.main = (AdvancedFrameLayout)v;

        frontView = v.findViewById(R.id.ll_front);

        backView = v.findViewById(R.id.ll_back);

        frontContentContainer = v.findViewById(R.id.ll_front_content_container);

        frontTitle = (AdvancedTextView) v.findViewById(R.id.atv_front_title);

        frontPrice = (TextView) v.findViewById(R.id.atv_front_price);

        frontStockLeft = (EditText) v.findViewById(R.id.et_front_stock_in_place);

        frontHistorySalesTable = (TableLayout) v.findViewById(R.id.ll_front_history_sales_table);

        frontStockRegistrationLayout = v.findViewById(R.id.ll_front_stock_registration_layout);

        fronCatalogLogosContainer = (LinearLayout) v.findViewById(R.id.ll_front_catalog_logos_container);

        frontProductDetails1 = (TextView) v.findViewById(R.id.atv_front_product_details_1);

        frontProductDetails2 = (TextView) v.findViewById(R.id.atv_front_product_details_2);

        backContentContainer = v.findViewById(R.id.ll_back_content_container);

        backTitle = (AdvancedTextView) v.findViewById(R.id.atv_back_title);

        backPrice = (TextView) v.findViewById(R.id.atv_back_price);

        backMultiplier = (TextView) v.findViewById(R.id.atv_back_multiplier);

        decreaseQuantity = (Button) v.findViewById(R.id.btn_back_decrease_quantity);

        increaseQuantity = (Button) v.findViewById(R.id.btn_back_increase_quantity);

        quantityInput = (EditText) v.findViewById(R.id.et_back_quantity);

        backStockLeft = (EditText) v.findViewById(R.id.et_back_stock_in_place);

        backHistorySalesTable = (TableLayout) v.findViewById(R.id.ll_back_history_sales_table);

        backStockRegistrationLayout = v.findViewById(R.id.ll_back_stock_registration_layout);

        backCatalogLogosContainer = (LinearLayout) v.findViewById(R.id.ll_back_catalog_logos_container);

        backProductDetails1 = (TextView) v.findViewById(R.id.atv_back_product_details_1);

        backProductDetails2 = (TextView) v.findViewById(R.id.atv_back_product_details_2);
    }
}
