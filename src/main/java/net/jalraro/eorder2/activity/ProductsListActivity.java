package net.jalraro.eorder2.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.fragment.BaseProductsListFragment;
import net.jalraro.eorder2.fragment.OOSProductListFragment;
import net.jalraro.eorder2.fragment.OrderProductListFragment;
import net.jalraro.eorder2.fragment.PriceCheckProductListFragment;
import net.jalraro.eorder2.fragment.ProductListFragment;
import net.jalraro.eorder2.fragment.PromotionProductListFragment;
import net.jalraro.eorder2.fragment.ReturnProductListFragment;
import net.jalraro.eorder2.fragment.RevaluationProductListFragment;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

/**
 * Shows a product list for the Intent's document (order, return, revaluation, OOS, price check),
 * promotion, or else the plain catalog. In share mode it hands the checked products, new prices
 * and images back to its caller as JSON ("product_ids", "new_shared_prices", "product_images").
 */
public class ProductsListActivity extends FragmentHostActivity implements BaseProductsListFragment.OnReturnDataPass {

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        if (intent.hasExtra(OrderProductListFragment.ARG_ORDER_DOCUMENT_ID)) {
            return new OrderProductListFragment();
        } else if (intent.hasExtra(ReturnProductListFragment.ARG_RETURN_DOCUMENT_ID)) {
            return new ReturnProductListFragment();
        } else if (intent.hasExtra(RevaluationProductListFragment.EXTRA_RAVALUATION_DOCUMENT_ID)) {
            return new RevaluationProductListFragment();
        } else if (intent.hasExtra(OOSProductListFragment.EXTRA_OOS_DOCUMENT_ID)) {
            return new OOSProductListFragment();
        } else if (intent.hasExtra(PriceCheckProductListFragment.EXTRA_PRICE_CHECK_DOCUMENT_ID)) {
            return new PriceCheckProductListFragment();
        } else if (intent.hasExtra(PromotionProductListFragment.EXTRA_PROMOTION_ID)) {
            return new PromotionProductListFragment();
        }
        return new ProductListFragment();
    }

    @Override
    public void onDataPassOnExit(HashMap<String, List<String>> data,
                                 List<SharedPriceList.SharedPriceListNewPrice> newPrices,
                                 List<SharedPriceList.SharedPriceListProductImage> productImages) {
        Intent result = new Intent();
        try {
            if (data != null) {
                result.putExtra(BaseProductsListFragment.EXTRA_PRODUCT_IDS, Utils.getObjectMapper().writeValueAsString(data));
            }
            if (newPrices != null) {
                result.putExtra(BaseProductsListFragment.EXTRA_NEW_SHARED_PRICES, Utils.getObjectMapper().writeValueAsString(newPrices));
            }
            if (productImages != null) {
                result.putExtra(BaseProductsListFragment.EXTRA_PRODUCT_IMAGES, Utils.getObjectMapper().writeValueAsString(productImages));
            }
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
        setResult(Activity.RESULT_OK, result);
    }
}
