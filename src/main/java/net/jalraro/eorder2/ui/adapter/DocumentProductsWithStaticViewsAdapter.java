/*
 * Feeds a list with two kinds of rows: caller-supplied static views first, then one row per
 * document product. Positions below the static count map to static views, and the rest map to
 * products at position minus that count. getItemViewType keeps the two kinds apart, so a recycled
 * product row is only ever refilled as a product. Product rows are built through
 * ProductItemViewHolder, kept as the view tag, and refilled on every getView with name, ids, price
 * or return quantity, error text, out-of-stock and price-check states, dividers and images. Rows
 * with an error message or a deleted product are tinted, and their dividers also depend on the
 * neighbouring row.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.ReturnProduct;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.viewholder.ProductItemViewHolder;

public class DocumentProductsWithStaticViewsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Replaced as a whole by setDocumentProducts and never null, because null input becomes an
     * empty list.
     */
    private List<DocumentProduct> products;

    private final int COLOR_BLOCKED_HARD;
    private final int COLOR_BLOCKED_LIGHT;
    private final int COLOR_SELECTOR;
    /**
     * One drawable instance, shared as the background of the long top and bottom dividers of every
     * product row built here.
     */
    private final ColorDrawable COLOR_BLOCKED_HARD_DRAWABLE;
    /**
     * Static rows use type 0 and product rows type 1, so getViewTypeCount must stay at 2 to cover
     * both values.
     */
    private final int VIEW_TYPE_STATIC = 0;
    private final int VIEW_TYPE_DYNAMIC = 1;
    /**
     * Kept in insertion order; they occupy positions 0 to size minus one, ahead of every product.
     */
    private List<StaticViewHolder> staticViews = new ArrayList<>();
    /**
     * Used only when formatting the summed price of non-return products.
     */
    private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
    /**
     * Decides isEnabled for product rows and whether a selected product row turns green or stays
     * transparent.
     */
    private boolean isItemSelectEnabled = true;

    /**
     * Pixel size used for both the width and the height of each product image.
     */
    private final int CUSTOM_IMAGE_SIZE;

    public DocumentProductsWithStaticViewsAdapter(Activity context){

        this.context = context;
        this.products = new ArrayList<>();

        this.COLOR_BLOCKED_HARD = context.getResources().getColor(R.color.blocked_hard);
        this.COLOR_BLOCKED_LIGHT = context.getResources().getColor(R.color.blocked_light);
        this.COLOR_SELECTOR = context.getResources().getColor(R.color.green_lighter);
        this.COLOR_BLOCKED_HARD_DRAWABLE = new ColorDrawable(COLOR_BLOCKED_HARD);
        this.CUSTOM_IMAGE_SIZE =  this.context.getResources().getDimensionPixelSize(R.dimen.product_list_image_size);
    }

    public boolean isItemSelectEnabled()
    {
        return this.isItemSelectEnabled;
    }

    public void setItemSelectEnabled(boolean enableItemSelect)
    {
        isItemSelectEnabled = enableItemSelect;
    }

    /**
     * The given list is stored by reference, not copied, so clearAll later empties the caller's
     * list too.
     */
    public void setDocumentProducts(List<DocumentProduct> products) {
        if( products == null ){
            products = new ArrayList<>(0);
        }
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // distinguish between static or product item - recycler will cache one of them
        // Array of static views will have [first view] [second view] ... then [position0][position1] ...
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // static views decide by their own enabled flag
        if( position < staticViews.size() ){
            return staticViews.get(position).enabled;
        }
        return  isItemSelectEnabled;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns -1 for any static position and 0 for any product position, whichever product sits
     * there.
     */
    public long getDynamicItemId(int position) {

        if( position < staticViews.size() ){
            return -1;
        }
        return 0;
    }

    @Override
    public int getCount() {
        // Example: 2 static views and 3 products give 5 rows, with products at positions 2 to 4.
        return staticViews.size() + products.size();
    }

    @Override
    public Object getItem(int position) {
        // With 2 static views, position 4 returns products.get(2), and position 1 returns the
        // second StaticViewHolder rather than its view.
        if( staticViews.size() <= position ) {
            return products.get(position - staticViews.size());
        }
        return staticViews.get(position);
    }

    public NumberFormat getPriceNumberFormat() {
        return priceNumberFormat;
    }

    public void setPriceNumberFormat(NumberFormat priceNumberFormat) {
        this.priceNumberFormat = priceNumberFormat;
    }

    @Override
    public int getItemViewType(int position) {

        return (staticViews.size() <= position) ? VIEW_TYPE_DYNAMIC : VIEW_TYPE_STATIC;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {

        View newView = recycledView;
        int dynamicPosition;
        DocumentProduct product;
        ProductItemViewHolder viewHolder;
        // The type comes from the position, so a recycled view is assumed to match it; the list
        // recycles views only within the same type.
        int recycledViewItemViewType =  getItemViewType(position);

        if( newView == null ){
            switch (recycledViewItemViewType)
            {
                case VIEW_TYPE_STATIC:
                    // A static row with no recycled view is returned at once, skipping the parent
                    // cleanup below.
                    return staticViews.get(position).view;
                case VIEW_TYPE_DYNAMIC:
                    // Setup done here persists across recycling: hidden stock, state mark and
                    // history, red long dividers, and red 14sp error text. Only the per-product
                    // state is refreshed further down.
                    ProductItemViewHolder helper = new ProductItemViewHolder(context, parent, 0, false);
                    newView = helper.main;
                    helper.registeredStock.setVisibility(View.GONE);
                    helper.itemStateMark.setVisibility(View.GONE);
                    helper.historySalesTable.setVisibility(View.GONE);
                    ViewUtils.setBackground(helper.dividerLongTop, COLOR_BLOCKED_HARD_DRAWABLE);
                    ViewUtils.setBackground(helper.dividerLongBottom, COLOR_BLOCKED_HARD_DRAWABLE);
                    helper.productDetails2.setTextSize(14);
                    helper.productDetails2.setTextColor(COLOR_BLOCKED_HARD);
                    // The holder is stored as the tag and read back below each time the row is
                    // refilled.
                    newView.setTag(helper);
                    break;
                default:
                    break;
            }
        }

        int viewTypeForCast = recycledViewItemViewType;
        switch (viewTypeForCast) {
            case VIEW_TYPE_STATIC:
                // clean static views from old parent
                newView = staticViews.get(position).view;
                Utils.removeViewFromParent(newView);
                break;
            case VIEW_TYPE_DYNAMIC:

                if( newView == null ){
                    break;
                }

                viewHolder = (ProductItemViewHolder)newView.getTag() ;

                // Example: with 2 static views, position 3 shows products.get(1).
                dynamicPosition = position - staticViews.size();
                product = products.get(dynamicPosition);

                // change background
                boolean shouldApplyRed = StringUtils.isEmpty(product.getErrorMessage()) == false || product.isDeleted();

                // This red test is repeated in isProductCheckedAsRed for the neighbouring row, so
                // the two must stay in step or the dividers will not line up.
                if (shouldApplyRed) {
                    viewHolder.container.setBackgroundColorIddle(COLOR_BLOCKED_LIGHT);
                } else {
                    viewHolder.container.setBackgroundColorIddle(Color.TRANSPARENT);
                }

                // The selected background follows the adapter-wide flag, so toggling it needs a
                // refresh to reach rows already shown.
                boolean selectionEnabled = isItemSelectEnabled;
                if (selectionEnabled) {
                    viewHolder.container.setBackgroundColorOnSelect(COLOR_SELECTOR);
                } else {
                    viewHolder.container.setBackgroundColorOnSelect(Color.TRANSPARENT);
                }

                // load dividers
                boolean isFirst = isProductIsFirst(position);
                // A red row always shows the long bottom divider, and shows a long top divider
                // only as the first product, so each edge of a red block is drawn once.
                if (shouldApplyRed) {
                    viewHolder.dividerIddleBottom.setVisibility(View.GONE);
                    viewHolder.dividerIddleTop.setVisibility(View.GONE);
                    viewHolder.dividerLongBottom.setVisibility(View.VISIBLE);
                    if (isFirst) {
                        viewHolder.dividerLongTop.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.dividerLongTop.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.dividerLongTop.setVisibility(View.GONE);
                    // A plain row draws the top edge of a red row below it with a long bottom
                    // divider. For the last product, position + 1 is past the end, the check
                    // returns false, and the short divider is shown.
                    boolean nextProductIsRed = isProductCheckedAsRed(position + 1);
                    viewHolder.dividerIddleTop.setVisibility(View.GONE);
                    if (nextProductIsRed) {
                        viewHolder.dividerIddleBottom.setVisibility(View.GONE);
                        viewHolder.dividerLongBottom.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.dividerIddleBottom.setVisibility(View.VISIBLE);
                        viewHolder.dividerLongBottom.setVisibility(View.GONE);
                    }
                }

                /* load product name */
                viewHolder.productName.setText(product.getName());

                // load details1 - product id, barcode
                List<String> productIdStrings = new ArrayList<>();
                // Example: id P1 with barcode 590 gives "P1, 590", while a null or empty barcode
                // leaves just "P1".
                productIdStrings.add(product.getProductId());
                if (product.getBarcode() != null && product.getBarcode().length() > 0) {
                    productIdStrings.add(product.getBarcode());
                }
                String productId = TextUtils.join(", ", productIdStrings);
                viewHolder.productDetails1.setText(productId);

                // load product price
                final BigDecimal priceSum;
                // The special price takes precedence over the base price, and both need a
                // quantity. The product is exact, so 123456.78 × 1 gives 123456.78.
                if (product.getSpecialPrice() != null && product.getQuantity() != null) {
                    priceSum = product.getQuantity().multiply(product.getSpecialPrice(), MathContext.UNLIMITED);
                } else if (product.getBasePrice() != null && product.getQuantity() != null) {
                    priceSum = product.getQuantity().multiply(product.getBasePrice(), MathContext.UNLIMITED);
                } else {
                    // With no quantity, or with neither price, there is no sum, and the price text
                    // is cleared below unless the product is a return.
                    priceSum = null;
                }

                // Return products show quantity and unit instead of a price, even when a sum
                // exists, and the third details line is hidden.
                if (product instanceof ReturnProduct) {
                    ReturnProduct returnProduct = (ReturnProduct) product;
                    StringBuilder builder = new StringBuilder(Utils.getInstance().formatQuantity(product.getQuantity()));
                    // The length is taken before the unit is added, so only the quantity is bold.
                    // For quantity text "3" and unit "pcs", "3 pcs" is built and the bold span
                    // covers 1 character.
                    int quantityPartLength = builder.length();
                    if (!Utils.isStringEmpty(returnProduct.getUnit())) {
                        builder.append(" " + returnProduct.getUnit());
                    }
                    SpannableString styledString = new SpannableString(builder.toString());
                    styledString.setSpan(TextViewUtils.STYLED_SPAN_BOLD, 0, quantityPartLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.priceDetails.setText(styledString, TextView.BufferType.SPANNABLE);
                    viewHolder.productDetails3.setVisibility(View.GONE);
                } else if (priceSum != null) {
                    // Both prices, the quantity, the VAT percent and the precomputed sum go to the
                    // helper, formatted with the adapter's number format.
                    TextViewUtils.setSumTextWithPvmForView(viewHolder.priceDetails, product.getBasePrice(), product.getSpecialPrice(), product.getQuantity(), product.getVatPercent(), priceSum, priceNumberFormat);
                } else {
                    viewHolder.priceDetails.setText("");
                }



                // load product problem
                if (!StringUtils.isEmpty(product.getErrorMessage())) {
                    // An error message shows in red on the second details line; without one, the
                    // line is hidden so recycled rows lose old errors.
                    viewHolder.productDetails2.setText(product.getErrorMessage());
                    viewHolder.productDetails2.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.productDetails2.setVisibility(View.GONE);
                }

                // add striket trough to all text views if product is removed
                if (product.isDeleted()) {
                    viewHolder.productName.setSpanType("strike_trough");
                    viewHolder.productDetails1.setSpanType("strike_trough");
                    viewHolder.productDetails2.setSpanType("strike_trough");
                    viewHolder.priceDetails.setSpanType("strike_trough");
                }

                // load out of stock button
                if (product.getOOSReason() != null) {
                    // An out-of-stock reason replaces the price with a disabled, non-clickable
                    // button that shows the reason's name.
                    viewHolder.priceDetails.setVisibility(View.GONE);
                    viewHolder.oosButton.setText(product.getOOSReason().name);
                    viewHolder.oosButton.setVisibility(View.VISIBLE);
                    viewHolder.oosButton.setBackgroundResource(R.drawable.v3_button_bg_disabled);
                    viewHolder.oosButton.setClickable(false);
                } else {
                    viewHolder.priceDetails.setVisibility(View.VISIBLE);
                    viewHolder.oosButton.setVisibility(View.GONE);
                }

                // oos problem
                if (product.getOOSProblem() != null) {
                    // Shown independently of the out-of-stock reason, so a row can show both
                    // buttons.
                    viewHolder.oosProblemButton.setText(product.getOOSProblem().name);
                    viewHolder.oosProblemButton.setVisibility(View.VISIBLE);
                    viewHolder.oosProblemButton.setBackgroundResource(R.drawable.v3_button_bg_disabled);
                    viewHolder.oosProblemButton.setClickable(false);
                } else {
                    viewHolder.oosProblemButton.setVisibility(View.GONE);
                }

                // price check price
                if (product.getPriceCheckPrice() != null) {
                    // A price-check price overrides the price text with a read-only field rounded
                    // half-even to two places, so 1.005 shows 1.00 and 1.015 shows 1.02.
                    viewHolder.priceDetails.setVisibility(View.GONE);
                    viewHolder.priceFinalEditText.setVisibility(View.VISIBLE);
                    viewHolder.priceFinalEditText.setText(product.getPriceCheckPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());
                    viewHolder.priceFinalEditText.setFocusable(false);
                    viewHolder.priceFinalEditText.setFocusableInTouchMode(false);
                    viewHolder.priceFinalEditText.setClickable(false);
                    viewHolder.priceFinalEditText.setEnabled(false);

                } else {
                    // The price is visible again only when there is no out-of-stock reason,
                    // matching the earlier step, so the two checks cannot contradict each other.
                    viewHolder.priceDetails.setVisibility(product.getOOSReason() != null ? View.GONE : View.VISIBLE);
                    viewHolder.priceFinalEditText.setVisibility(View.GONE);
                }

                // custom images
                setCustomImages(product, viewHolder.imagesContainer);

                break;
            default:
                break;
        }
        return newView;
    }

    /**
     * Load product images from composed urls and setup visibility
     *
     * @param product
     * @param imagesContainer
     */
    private void setCustomImages(DocumentProduct product, ViewGroup imagesContainer) {

        // A null product or an empty URL list hides the container and leaves its old children in
        // place.
        if (  product == null ||
                CollectionUtils.isEmpty(product.getImgUrls()) == true  ) {
            imagesContainer.setVisibility(View.GONE);
            return;
        } else {
            imagesContainer.setVisibility(View.VISIBLE);
        }

        // A recycled row still holds images from its previous product, so the container is emptied
        // before the new images are added.
        imagesContainer.removeAllViews();

        for (String composedUrl : product.getImgUrls()) {

            ImageView image = new ImageView(context);
            image.setLayoutParams(new FrameLayout.LayoutParams(CUSTOM_IMAGE_SIZE, CUSTOM_IMAGE_SIZE));
            // The 50px right padding spaces the square images apart within the container.
            image.setPadding(0, 0, 50, 0);
            PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(context, composedUrl, image);
            imagesContainer.addView(image);
        }
    }

    private boolean isProductIsFirst(int index) {
        // True only for the first product position, which directly follows the last static view.
        return index == staticViews.size() ;
    }

    private boolean isProductCheckedAsRed(int index) {
        try {
            // getItem returns a StaticViewHolder for static positions and throws for positions
            // past the end; both failures land in the catch and count as not red.
            DocumentProduct product = (DocumentProduct) getItem(index);
            if (Utils.isStringEmpty(product.getErrorMessage()) == false || product.isDeleted()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends below earlier static views, shifting every product position down by one, then
     * refreshes the list.
     */
    public void addStaticView(String name, View view, boolean isEnabled){

        StaticViewHolder staticView = new StaticViewHolder();
        staticView.enabled = isEnabled;
        staticView.view = view;

        staticViews.add(staticView);
        notifyDataSetChanged();
    }

    public void clearAll(){

        // Invalidation rather than a change notice tells the list that the old rows are gone.
        staticViews.clear();
        products.clear();
        notifyDataSetInvalidated();
    }

    /**
     * Pairs a fixed view with the flag that isEnabled returns for its position.
     */
    static class StaticViewHolder{
        boolean enabled;
        View view;
    }
}
