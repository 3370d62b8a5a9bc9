/*
 * Builds history-sale records for one order and its stock document and writes them to the external
 * history sales database. Order lines supply price, quantity and today's invoice and order dates.
 * Stock lines add the client's remaining stock, either merged into the order's record for the same
 * product or placed in a new bare record. The job throws IllegalStateException while that database
 * is unavailable, checking before reading and again before writing; shouldReRunOnThrowable then
 * queues a delayed copy on the tasker job manager, at most five times. A missing order or stock
 * document is reported and ends the job.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.HistorySalesDataBaseManager;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.ExternalHistorySalesDao;
import net.jalraro.eorder2.data.dao.OrderDao;
import net.jalraro.eorder2.data.dao.StockDocumentDao;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StockProductUtils;

public class GenerateHistorySalesFromOrderJob extends Job {
	/**
	 * Counts re-queued copies. The first job has retry 0 and each copy has one more; a job with
	 * retry 5 queues no further copy, so there are at most six runs in all.
	 */
	private static final int MAX_RETRY_COUNT = 5;

	private static final Params PARAMS = new Params(1).setPersistent(false).setRequiresNetwork(false);
	/**
	 * Used only by re-queued copies, which wait 30000 ms, or 30 seconds.
	 */
	private static final Params RETRY_PARAMS = new Params(1).setPersistent(false).setRequiresNetwork(false).setDelayMs(30000);

	private final String orderId;
	/**
	 * Carried into each copy through the private constructor.
	 */
	private int retry = 0;

	public GenerateHistorySalesFromOrderJob(String orderId) {
		super(PARAMS);

		this.orderId = orderId;
	}

	private GenerateHistorySalesFromOrderJob(String orderId, int retry) {
		super(RETRY_PARAMS);
		this.orderId = orderId;
		this.retry = retry;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		SalesApplication application = (SalesApplication) getApplicationContext();

		HistorySalesDataBaseManager manager = application.getObjectManager().getHistorySalesDataBaseManager();
		ExternalHistorySalesDao externalHistorySalesDao = manager.getHistorySalesDao();
		OrderDao orderDao = application.getObjectManager().getHelper().getOrderDao();
		StockDocumentDao stockDocumentDao = application.getObjectManager().getHelper().getStockDocumentDao();

		if (!manager.isDataAvailable()) {
			throw new IllegalStateException("DataBase is not available at the moment");
		}

		Order order = orderDao.readOrder(orderId);
		if (order == null) {
			Exception ex = new NullPointerException("Selected order not exists");
			CrashReporter.sendException(ex);
			return;
		}

		StockDocument stockDocument = stockDocumentDao.readStockDocument(order.getStockDocumentId());
		if (stockDocument == null) {
			Exception ex = new NullPointerException("Selected stock document not exists");
			CrashReporter.sendException(ex);
			return;
		}

		// Sized for the case where the order and stock products share no id.
		Map<String, HistorySale> historySaleMap = new HashMap<>(order.getProducts().size() + stockDocument.getStockProducts().size());

		for (OrderProduct product : order.getProducts()) {
			HistorySale sale = new HistorySale();
			sale.setProductId(product.getProductId());
			sale.setSalesPointId(order.getSalesPoint().getSalesPointId());
			sale.setPrice(product.getPrice());
			sale.setPriceWithTaxes(product.getPriceWithVatPercent());
			sale.setInvoiceDate(DateUtils.getOnlyDate(new Date()));
			sale.setInvoiceQuantity(product.getQuantity());
			sale.setOrderDate(DateUtils.getOnlyDate(new Date()));
			sale.setOrderQuantity(product.getQuantity());

			// Keyed by product id, so a product repeated in the order keeps only its last line.
			historySaleMap.put(product.getProductId(), sale);
		}

		for (StockProduct product : stockDocument.getStockProducts()) {
			// Stock for a product already in the order is merged into that record; otherwise a
			// record with no price or invoice fields is created.
			HistorySale sale = historySaleMap.get(product.getProductId());
			if(sale == null) {
				sale = new HistorySale();
				sale.setProductId(product.getProductId());
				sale.setSalesPointId(order.getSalesPoint().getSalesPointId());
				sale.setOrderDate(DateUtils.getOnlyDate(new Date()));
			}

			sale.setClientStock(product.getStockLeft());

			historySaleMap.put(product.getProductId(), sale);
		}

		// Union of product ids from both documents, used for the two lookups after the write.
		Set<String> productIds = new HashSet<>(ProductUtils.generateProductIdsList(order.getProducts()));
		productIds.addAll(StockProductUtils.generateProductIdsList(stockDocument.getStockProducts()));

		// Checked again because the database may have become unavailable while the records were
		// built.
		if (!manager.isDataAvailable()) {
			throw new IllegalStateException("DataBase is not available at the moment");
		}

		externalHistorySalesDao.insertOrUpdate(historySaleMap.values());

		externalHistorySalesDao.findMaxInvoiceDates(order.getSalesPoint().getSalesPointId(), productIds);
		externalHistorySalesDao.findHistoryPositions(order.getSalesPoint().getSalesPointId(), productIds);
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		if (throwable instanceof IllegalStateException) {
			throwable.printStackTrace();

			if(retry < MAX_RETRY_COUNT) {
				retry();
			}

		} else {
			CrashReporter.sendException(throwable);
		}

		// Always false; a retry is the new job queued by retry(), not a rerun of this instance.
		return new RetryConstraint(false);
	}

	private void retry() {
		// Incremented before the copy is built, so the copy gets the next count; for example, a
		// job with retry 2 queues one with retry 3.
		retry++;
		SalesApplication application = (SalesApplication) getApplicationContext();
		application.getTaskerJobManager().addJob(new GenerateHistorySalesFromOrderJob(orderId, retry));
	}
}
