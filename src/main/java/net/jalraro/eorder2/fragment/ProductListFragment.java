/*
 * Lists products for browsing and opens ProductDetailsActivity for the product that is tapped or
 * found by barcode, passing the "pricelist_id" argument along as the price list id. When the
 * details screen returns RESULT_OK, which ProductDetailsFragment sets after an edit, the list is
 * refreshed. Most document-related hooks of the base class do nothing here or return null.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.ProductDetailsActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class ProductListFragment extends BaseProductsListFragment {

	private static final int REQUEST_CODE_PRODUCT_DETAILS = 1915;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCatalogBarHiden(true);
	}

	@Override
	protected void onProductChosen(String productId) {
		gotoProductDetailsWindow(productId);
	}

	@Override
	public void onBarcodeScanningActionChanged(
		int requestCode,
		BarcodeScanner.ScanningStatus status,
		BarcodeScanner.ScanningResult result) {

		if (status == BarcodeScanner.ScanningStatus.SUCCESS) {

			// The barcode is looked up in the product table; an empty or null id means no product
			// matches and a toast is shown instead.
			String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(result.content);
			if (!Utils.isStringEmpty(productId)) {

				gotoProductDetailsWindow(productId);

			} else  {
				Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
			}

			// The scan event is recorded after every successful scan, whether or not a product was
			// found.
			IntercomUtils.Event.scannedBarcode();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the details screen triggers a reload, so simply viewing a product
		// does not refresh the list.
		if (requestCode == REQUEST_CODE_PRODUCT_DETAILS && resultCode == Activity.RESULT_OK) {
			refreshData();
		}
	}

	@Override
	protected boolean showPriceField() {
		// Prices are shown only in share mode; the arguments bundle must be present or this
		// throws.
		return getArguments().getBoolean("in_share_mode");
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected <T extends DocumentProduct> List<T> getDocumentProducts() {
		return null;
	}

	@Override
	protected boolean showingOrder() {
		return true;
	}

	@Override
	protected void onDeleteExistingProduct(String productId) {
	}

	@Override
	protected void onExistingProductChosen(String productId) {
	}

	@Override
	protected List<Catalog> loadCatalogs() {
		return null;
	}

	@Override
	protected void onProductsDataChanged() {
		// NOP
	}

	//----------------------------------------------------------------------------------------------

	private void gotoProductDetailsWindow(String productId) {
		Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
		intent.putExtra(ProductDetailsFragment.EXTRA_PRODUCT_ID, productId);
		// The price list id lets the details screen read the price list entry and offer catalogs;
		// it may be null when the argument is missing.
		intent.putExtra(ProductDetailsFragment.EXTRA_PRICE_LIST_ID, getArguments().getString("pricelist_id"));
		startActivityForResult(intent, REQUEST_CODE_PRODUCT_DETAILS);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void onProductHistoryButtonClicked(Product product) {

	}
}
