/*
 * Adds the products of one order to a purchased-products catalog for the order's sales point,
 * taking the catalog name and color from the settings. Nothing is written when no catalog name is
 * configured, when the order has no products, or when the order is missing; a missing order is
 * also sent to the crash reporter. The catalog row and its product rows are written in one SQLite
 * transaction on the catalog DAO's writable database. Failures are reported and never rerun.
 */
package net.jalraro.eorder2.worker.job;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.CatalogDao;
import net.jalraro.eorder2.data.dao.CatalogProductDao;
import net.jalraro.eorder2.data.dao.OrderDao;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.Utils;

public class GenerateHistoryCatalogFromOrder extends Job {
	/**
	 * Priority 1, kept in memory only, with no network needed.
	 */
	private static final Params PARAMS = new Params(1).setPersistent(false).setRequiresNetwork(false);

	private final String orderId;

	public GenerateHistoryCatalogFromOrder(String orderId) {
		super(PARAMS);

		this.orderId = orderId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		SalesApplication application = (SalesApplication) getApplicationContext();

		String purchasedCatalogName = application.getSettingsPreferences().getSettings().purchasedCatalogName;
		String catalogColor = application.getSettingsPreferences().getSettings().purchasedCatalogColor;

		if (Utils.isStringEmpty(purchasedCatalogName)) {
			return;
		}

		OrderDao orderDao = application.getObjectManager().getHelper().getOrderDao();
		CatalogDao catalogDao = application.getObjectManager().getHelper().getCatalogDao();
		CatalogProductDao catalogProductDao = application.getObjectManager().getHelper().getCatalogProductDao();

		// All the writes below go through one transaction on this database handle.
		SQLiteDatabase dbw = catalogDao.dbw;

		Order selectedOrder = orderDao.readOrder(orderId);
		if (selectedOrder == null) {
			Exception ex = new NullPointerException("Selected order document not exists");
			CrashReporter.sendException(ex);
			return;
		}

		if (selectedOrder.getProducts().isEmpty()) {
			return;
		}

		Catalog catalog = new Catalog();
		catalog.setCatalogName(purchasedCatalogName);
		catalog.setSalespointId(selectedOrder.getSalesPoint().getSalesPointId());
		catalog.setColor(catalogColor);
		catalog.setPriceListId(selectedOrder.getPriceListId());
		catalog.setFilterOperator(Catalog.DEFAULT_PURCHASED_CATALOG_FILTER_OPERATOR);

		// The id is computed from the filled catalog, so it must be set after the other fields.
		String catalogId = CatalogUtils.makeCatalogId(catalog);
		catalog.setCatalogId(catalogId);

		List<String> productIds = ProductUtils.generateProductIdsList(selectedOrder.getProducts());

		dbw.beginTransactionNonExclusive();
		try {
			// An existing catalog with this id is left as it is and only gains the products.
			if (!catalogDao.isCatalogExists(catalog.getCatalogId())) {
				catalogDao.insertOrReplace(CollectionUtils.getList(new Catalog[]{catalog}));
			}

			// Rows for these product ids are deleted first and then created afresh for this
			// catalog.
			catalogProductDao.deleteCatalogProducts(catalogId, productIds);

			catalogProductDao.createCatalogProductsForCatalogId(catalogId, productIds);

			// Without this call endTransaction rolls back, so an exception in any step above
			// leaves these writes undone.
			dbw.setTransactionSuccessful();

		} finally {
			dbw.endTransaction();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		CrashReporter.sendException(throwable);
		return new RetryConstraint(false);
	}
}
