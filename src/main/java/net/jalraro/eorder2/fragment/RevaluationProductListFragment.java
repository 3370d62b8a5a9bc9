/*
 * Shows the products of one revaluation document and opens OrderProductAddActivity when a product
 * is picked from the list or found by barcode. The document id is read from the fragment arguments
 * before the base onCreate runs. The document is read lazily from the revaluation DAO and read
 * again whenever product data changes, so the adapter cart matches what is stored. The price list
 * is loaded on the first isRestrictedListByProductIds call and then used by every product launch
 * and by the barcode checks, so those depend on that call having run first. When the price list
 * does not show all its products, the list is limited to product ids from the sales history
 * database for the sales point, read once and then cached.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.dialog.HistorySalesDialog;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.Utils;

public class RevaluationProductListFragment extends BaseProductsListFragment {

	/**
	 * Key for the revaluation document id; it is read from this fragment's arguments and forwarded
	 * under the same key to OrderProductAddActivity.
	 */
	public static final String EXTRA_RAVALUATION_DOCUMENT_ID = "revaluation_document_id";

	/**
	 * Null until getDocumentProducts first loads it; onProductsDataChanged replaces it with a
	 * fresh copy from the database.
	 */
	private RevaluationDocument document;
	/**
	 * Loaded from the "pricelist_id" argument on the first isRestrictedListByProductIds call and
	 * reused after that.
	 */
	private PriceList priceList;
	private final LoadedArguments loadedArguments = new LoadedArguments();

	/* simple cache */
	private boolean isRestrictedProductIdsLoaded = false;
	/**
	 * Product ids returned by the history sales DAO; it stays null while history data has never
	 * been available.
	 */
	private String restrictedProductIds = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both this flag and the document id are set before super.onCreate, so they are already in
		// place while the base creation runs.
		restrictedProducts = true;
		// Leaves documentId null when the fragment has no arguments.
		loadArgumentFromBundle();
		super.onCreate(savedInstanceState);
		setCatalogBarHiden(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These run after the base setup, so they are the last settings applied to the catalog
		// bar.
		hideCatalogsBar();
		enableAndLockCatalogs(false);
	}

	@Override
	protected void setQuickReturnButton(View button) {
		/* Force Button to be visible on this screen type */
		button.setVisibility(View.VISIBLE);
	}

	@Override
	protected <T extends DocumentProduct> List<T> getDocumentProducts() {

		if (document == null) {
			document = getObjectManager().getHelper().getRevaluationDocumentDao().selectRevaluationDocument
					(loadedArguments.documentId);
		}
		// The unchecked double cast through a raw List hands the revaluation products back as
		// whatever DocumentProduct subtype the caller expects.
		return (List<T>) (List) document.getProducts();
	}

	@Override
	protected void onExistingProductChosen(String productId) {
		// The intent carries the product id, the loaded price list's id, and the document and
		// sales point ids copied from the arguments, with request code 999.
		Intent nextWindowsIntent = new Intent(getActivity(), OrderProductAddActivity.class);
		nextWindowsIntent.putExtra("product_id", productId);
		nextWindowsIntent.putExtra("price_list_id", priceList.getPricelistId());
		nextWindowsIntent.putExtra(EXTRA_RAVALUATION_DOCUMENT_ID, getArguments().getString
				(EXTRA_RAVALUATION_DOCUMENT_ID));
		nextWindowsIntent.putExtra("salespoint_id", getArguments().getString("salespoint_id"));
		startActivityForResult(nextWindowsIntent, 999);
	}

	@Override
	protected void onProductChosen(String productId) {
		// Builds the same launch as onExistingProductChosen, so a new pick and an existing pick
		// open the same window.
		Intent nextWindowsIntent = new Intent(getActivity(), OrderProductAddActivity.class);
		nextWindowsIntent.putExtra("product_id", productId);
		nextWindowsIntent.putExtra("price_list_id", priceList.getPricelistId());
		nextWindowsIntent.putExtra(EXTRA_RAVALUATION_DOCUMENT_ID, getArguments().getString
				(EXTRA_RAVALUATION_DOCUMENT_ID));
		nextWindowsIntent.putExtra("salespoint_id", getArguments().getString("salespoint_id"));
		startActivityForResult(nextWindowsIntent, 999);
	}

	@Override
	protected void onDeleteExistingProduct(String productId) {
		// The product is removed from the in-memory document, the whole document is written back
		// with replace, and then the list is reloaded.
		document.deleteProduct(productId);
		getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
		refreshData();
	}

	@Override
	protected void onProductsDataChanged() {
		/* download document from DB again to force re-read all links, count its values and ect. */
		document = getObjectManager().getHelper().getRevaluationDocumentDao().selectRevaluationDocument
				(loadedArguments.documentId);
		// The cart is rebuilt from the document that was just re-read, which holds the current
		// stored products and values.
		productAdapter.makeCart(getDocumentProducts());
	}

	@Override
	protected List<Catalog> loadCatalogs() {
		// These are the base class's loaded arguments from getLoadedArguments(), not this class's
		// loadedArguments field, which only holds the document id.
		return getObjectManager().getHelper().getCatalogDao().readCatalogs(getLoadedArguments().priceListId,
				getLoadedArguments().salesPointId, getLoadedArguments().salesPointType);
	}

	@Override
	public void onProductHistoryButtonClicked(Product product) {
		Bundle args = new Bundle();
		args.putString("product_id", product.getProductId());
		// The sales point comes from the loaded document, and the decimal places come from the
		// price list linked in the document's relations, not from the "pricelist_id" argument.
		args.putString("salespoint_id", document.getSalesPoint().getSalesPointId());
		args.putInt("price_decimal_points",
				getObjectManager().getHelper().getPriceListDao().readDecimalPoints(document.getRelationsLinksHolder()
						.priceListId));
		new HistorySalesDialog(getCustomActivity(), args).show();
	}

	@Override
	protected boolean isRestrictedListByProductIds(SalesApplication application) {
		/* Load price list and check settings for product ids filter*/
		if (priceList == null) {
			// The incoming argument key is "pricelist_id", while outgoing intents use
			// "price_list_id".
			priceList = application.getObjectManager().getHelper().getPriceListDao().readPriceList(getArguments()
					.getString("pricelist_id"));
		}
		if (priceList == null) {
			// A missing price list stops the screen with an exception instead of showing an
			// unfiltered list.
			throw new IllegalStateException("PriceList is null");
		}
		// The list is restricted exactly when the price list is not set to show all its products.
		return !priceList.isRevaluationShowAllPriceListProducts();
	}

	@Override
	protected String getRestrictedProductIds() {
		/* Load product ids from history sales data base */
		if (isRestrictedProductIdsLoaded == false &&
				getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
			// The ids are read only once the history database reports data. If it has none, null
			// is returned and the read is tried again on the next call.
			restrictedProductIds = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()
					.readHistorySalesProductIds(getArguments().getString("salespoint_id"));
			isRestrictedProductIdsLoaded = true;
			return restrictedProductIds;
		}
		return restrictedProductIds;
	}

	@Override
	public void onBarcodeScanningActionChanged(int actionId, BarcodeScanner.ScanningStatus status, BarcodeScanner
			.ScanningResult scanningResult) {
		// Every scan status other than SUCCESS is ignored.
		if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
			String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode
					(scanningResult.content);

			/* We need to check for several condition before executing any action */
			boolean isProductExists = !Utils.isStringEmpty(productId);
			// Both flags start false, so any failed check falls through to the "not found" toast.
			boolean isPriceExist = false;
			boolean isSaledProduct = false;

			// A scan only opens a product if the barcode maps to a product, that product has a price
			// in this price list, and, when the list is restricted by history, it has sales history
			// at this sales point.
			if (isProductExists) {
				// The price check uses the price list id from the arguments, the same one the
				// cached priceList was read from.
				String priceListId = getArguments().getString("pricelist_id");
				isPriceExist = getObjectManager().getHelper().getPriceDao().isPriceExistsForProduct(productId,
						priceListId);
			}
			if (isPriceExist) {
				// If the price list shows all its products or no history data is available, any
				// priced product is accepted, matching the unrestricted list.
				if (!priceList.isRevaluationShowAllPriceListProducts()
						&& getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
					String salesPointId = getArguments().getString("salespoint_id");
					isSaledProduct = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()
							.isHistorySaleExists(salesPointId, productId);
				} else {
					isSaledProduct = true;
				}
				if (isSaledProduct) {
					// The return skips the toast below.
					gotoRevaluationOrderProductWindow(productId);
					return;
				}
			}

			// Reached when the barcode is unknown, the product has no price in this list, or the
			// product has no sales history while the list is restricted.
			Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected int getCustomPriceDecimalPoints() {
		/* Read pricelist from arguments*/
		String pricelistId = getArguments().getString("pricelist_id");
		// A price list id in the arguments selects its revaluation-specific decimal places;
		// without one, the base default applies.
		if (Utils.isStringEmpty(pricelistId) == false) {
			return getObjectManager().getHelper().getPriceListDao().readRevaluationDecimalPoints(pricelistId);
		} else {
			return super.getCustomPriceDecimalPoints();
		}
	}

	/* Processing */

	private void loadArgumentFromBundle() {
		Bundle arguments = getArguments();
		if (arguments == null) {
			return;
		}
		loadedArguments.documentId = arguments.getString(EXTRA_RAVALUATION_DOCUMENT_ID);
	}

	/**
	 * Start order product add window for a revaluation product found by barcode
	 */
	private void gotoRevaluationOrderProductWindow(String productId) {

		String revaluationDocumentId = getArguments().getString(EXTRA_RAVALUATION_DOCUMENT_ID);
		String salesPointId = getArguments().getString("salespoint_id");

		Intent nextWindowsIntent = new Intent(getActivity(), OrderProductAddActivity.class);
		nextWindowsIntent.putExtra("product_id", productId);
		// Unlike a pick from the list, this launch adds product_type REVALUATION and starts the
		// activity without waiting for a result.
		nextWindowsIntent.putExtra("price_list_id", priceList.getPricelistId());
		nextWindowsIntent.putExtra(EXTRA_RAVALUATION_DOCUMENT_ID, revaluationDocumentId);
		nextWindowsIntent.putExtra("product_type", ProductType.REVALUATION.toString());
		nextWindowsIntent.putExtra("salespoint_id", salesPointId);
		getActivity().startActivity(nextWindowsIntent);
	}

	/* Classes */

	private class LoadedArguments {
		private String documentId;
	}
}
