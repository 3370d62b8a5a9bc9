/*
 * Inflates the revaluation-product window and keeps its product texts and its base, current and
 * relative price texts. It also keeps the price, quantity, stock and discount inputs, the quantity
 * stepper buttons, the web view and the comment block. The catalog, price, stock, minimum-price
 * and sales-history containers are kept as well, along with the scroll view and the progress bar.
 * The constructor inflates fragment_add_revaluation_product against the parent without attaching,
 * and prepare then sets every field once.
 */
package net.jalraro.eorder2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.SoftKeyboardHandledLinearLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

public class RevaluationOrderProductWindowViewHolder {

    /**
     * Final and set before prepare, so every field belongs to this one inflated tree and the
     * holder cannot be pointed at another view.
     */
    public final View mainView;

    public AdvancedTextView productName;

    public TextView productDetails1;

    public TextView basePrice;

    public TextView priceText;

    public TextView packSizeDetails;

    public TextView maxQuantity;

    public TextView relativePrice;

    public EditText price;

    public EditText quantity;

    public EditText stockInPlace;

    public EditText discount;

    public Button decreaseQuantityBtn;

    public Button increaseQuantityBtn;

    public WebView productWeb;

    public LinearLayout packSizesContainer;

    public AdvancedTextView productComment;

    public LinearLayout prodCommentContainerView;

    public LinearLayout pricesContainer;

    public LinearLayout stockInPlaceView;

    public LinearLayout minPriceView;

    public LinearLayout historySalesContainer;

    public View dividerUnderHistorySalesContainer;

    public View catalogBackgroundBlock;

    public SoftKeyboardHandledLinearLayout contentView;

    public ViewGroup catalogsContainer;

    public ScrollView scrollView;

    public ProgressBar progressBar;

    /**
     * With attachToRoot false, the layout parameters come from parent, but the caller must add
     * mainView to it.
     */
    public RevaluationOrderProductWindowViewHolder(Context context, ViewGroup parent){
        mainView = LayoutInflater.from(context).inflate(R.layout.fragment_add_revaluation_product, parent, false);

        prepare(mainView);
    }

    private void prepare(View v) {
        // Bound to the id left_block and kept as a plain View, so only generic View calls apply to
        // it.
        catalogBackgroundBlock = v.findViewById(R.id.left_block);
        productName = (AdvancedTextView) v.findViewById(R.id.atv_product_name);

        productDetails1 = (TextView) v.findViewById(R.id.atv_product_details_1);

        basePrice = (TextView) v.findViewById(R.id.atv_base_price);

        priceText = (TextView) v.findViewById(R.id.atv_current_price);

        packSizeDetails = (TextView) v.findViewById(R.id.atv_packsize_details);

        maxQuantity = (TextView) v.findViewById(R.id.atv_max_quantity);

        relativePrice = (TextView) v.findViewById(R.id.relative_price);

        // The price appears twice: priceText shows atv_current_price as plain text, while price is
        // the editable et_price input.
        price = (EditText) v.findViewById(R.id.et_price);

        quantity = (EditText) v.findViewById(R.id.et_quantity);

        stockInPlace = (EditText) v.findViewById(R.id.et_stock_in_place);

        discount = (EditText) v.findViewById(R.id.et_discount);

        decreaseQuantityBtn = (Button) v.findViewById(R.id.abtn_decrease_quantity);

        increaseQuantityBtn = (Button) v.findViewById(R.id.abtn_increase_quantity);

        productWeb = (WebView) v.findViewById(R.id.wv_product_info);

        packSizesContainer = (LinearLayout) v.findViewById(R.id.ll_pack_sizes_container);

        productComment = (AdvancedTextView) v.findViewById(R.id.pr_comment);

        prodCommentContainerView = (LinearLayout) v.findViewById(R.id.pr_comment_container);

        pricesContainer = (LinearLayout) v.findViewById(R.id.ll_prices_container);

        stockInPlaceView = (LinearLayout) v.findViewById(R.id.ll_stock_layout);

        minPriceView = (LinearLayout) v.findViewById(R.id.ll_min_price_layout);

        historySalesContainer = (LinearLayout) v.findViewById(R.id.ll_history_sales_container);

        // The view at ll_content must be a SoftKeyboardHandledLinearLayout or this cast throws
        // ClassCastException.
        contentView = (SoftKeyboardHandledLinearLayout) v.findViewById(R.id.ll_content);

        // Typed as ViewGroup, so any layout class at catalogs_container is accepted. The
        // containers typed as LinearLayout instead throw ClassCastException if the layout uses
        // another class there.
        catalogsContainer = (ViewGroup) v.findViewById(R.id.catalogs_container);

        scrollView = (ScrollView) v.findViewById(R.id.sv_main);

        progressBar = (ProgressBar) v.findViewById(R.id.pb_progress);

        dividerUnderHistorySalesContainer = v.findViewById(R.id.fl_divider_above_history_sales_container);
    }
}
