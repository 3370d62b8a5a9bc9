/*
 * Inflates the return-product window and keeps its product texts, its quantity field with stepper
 * buttons, the product web view, the comment block, the pack-size and sales-history containers,
 * the content layout, the scroll view and the progress bar. The constructor inflates
 * fragment_add_return_product against the parent without attaching, and prepare then sets the
 * fields, so every reference is ready as soon as the holder exists.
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

public class ReturnOrderProductWindowViewHolder {


    public TextView productName;

    public TextView productDetails1;

    public TextView packSizeDetails;

    public TextView maxQuantity;

    public EditText quantity;

    public Button decreaseQuantityBtn;

    public Button increaseQuantityBtn;

    public WebView productWeb;

    public AdvancedTextView productComment;

    public LinearLayout prodCommentContainerView;

    public LinearLayout packSizesContainer;

    public LinearLayout historySalesContainer;

    public View dividerUnderHistorySalesContainer;

    public SoftKeyboardHandledLinearLayout contentView;

    /**
     * Final and set before prepare runs, so it always refers to the inflated root in which the
     * other fields were found.
     */
    public final View mainView;

    public ScrollView scrollView;

    public ProgressBar progressBar;

    /**
     * Passing parent with attachToRoot false supplies layout parameters for that parent, but
     * leaves adding mainView to the caller.
     */
    public ReturnOrderProductWindowViewHolder(Context context, ViewGroup parent){
        mainView = LayoutInflater.from(context).inflate(R.layout.fragment_add_return_product, parent, false);

        prepare(mainView);
    }

    private void prepare(View v) {
        productName = (TextView) v.findViewById(R.id.atv_product_name);

        productDetails1 = (TextView) v.findViewById(R.id.atv_product_details_1);

        packSizeDetails = (TextView) v.findViewById(R.id.atv_packsize_details);

        maxQuantity = (TextView) v.findViewById(R.id.atv_max_quantity);

        quantity = (EditText) v.findViewById(R.id.et_quantity);

        decreaseQuantityBtn = (Button) v.findViewById(R.id.abtn_decrease_quantity);

        increaseQuantityBtn = (Button) v.findViewById(R.id.abtn_increase_quantity);

        productWeb = (WebView) v.findViewById(R.id.wv_product_info);

        productComment = (AdvancedTextView) v.findViewById(R.id.pr_comment);

        prodCommentContainerView = (LinearLayout) v.findViewById(R.id.pr_comment_container);

        packSizesContainer = (LinearLayout) v.findViewById(R.id.ll_pack_sizes_container);

        historySalesContainer = (LinearLayout) v.findViewById(R.id.ll_history_sales_container);

        // Cast to the app's SoftKeyboardHandledLinearLayout, so the view at ll_content must be of
        // that class or the cast throws ClassCastException.
        contentView = (SoftKeyboardHandledLinearLayout) v.findViewById(R.id.ll_content);

        scrollView = (ScrollView) v.findViewById(R.id.sv_main);

        progressBar = (ProgressBar) v.findViewById(R.id.pb_progress);

        dividerUnderHistorySalesContainer = v.findViewById(R.id.fl_divider_above_history_sales_container);
    }

}
