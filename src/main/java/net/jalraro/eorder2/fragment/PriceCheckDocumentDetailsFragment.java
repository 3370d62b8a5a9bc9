/*
 * Shows one price check document and runs its life cycle. It either loads an existing document by
 * id or creates or reuses a draft for a sales point and division. onResume picks the path: reload
 * by the id of the document in memory, load by the argument id, or run DocumentCreator once. Both
 * background tasks hand a LoadedData to onDataLoaded, which closes the screen when the document,
 * sales point or client is missing and otherwise tells the base class the document is ready. A new
 * draft is prefilled from the last price check of the same sales point and division, then saved
 * and given a single location request whose result arrives as a LocationReceivedEvent. Sending
 * marks the document SENDING, saves it and queues a job; leaving the screen deletes a document
 * that has no lines.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.broadcast.LocationReceiver;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.AbsClient;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentModel;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentProductModel;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.PriceCheckDocumentModelUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.worker.job.SendPriceCheckDocumentJob;

/**
 * Supplies the price check details to DocumentDetailsFragment through overridden hooks; most hooks
 * read loadedData.priceCheckDocument without a null check, so they assume a load has finished.
 */
public class PriceCheckDocumentDetailsFragment extends DocumentDetailsFragment {
	/**
	 * When this argument is empty, the sales point, division and price list arguments become
	 * required (see validateArguments).
	 */
	public static final String EXTRA_PRICE_CHECK_DOCUMENT_ID = "pricecheckdocumentid";
	
	/**
	 * Optional and never validated; it is copied into the model's visitId both for a new draft and
	 * for a reused NEW draft.
	 */
	public static final String EXTRA_VISIT_ID = "visitid";
	public static final String EXTRA_DIVISION_ID = "divisionid";
	public static final String EXTRA_PRICE_LIST_ID = "pricelistid";
	public static final String EXTRA_SALES_POINT_ID = "salespointid";
	
	private static final String SAVED_EXTRA_PRICE_CHECK_DOCUMENT_ID = "pricecheckdocumentid";
	
	private Bundle savedInstanceState;
	
	private final ViewHolder viewHolder = new ViewHolder();
	
	/**
	 * Replaced as a whole by onDataLoaded; it starts with a null document, so the editable and
	 * sendable checks report false until a load finishes.
	 */
	private LoadedData loadedData = new LoadedData();
	/**
	 * Stops onResume from starting a second DocumentCreator while the first has not yet delivered;
	 * reset in its onPostExecute.
	 */
	private boolean documentCreatorRunning;
	
	@Override
	protected boolean isDocumentEditable() {
		// Editable only in NEW, WARNING or SENDING_ERROR; a document that is not loaded counts as
		// not editable.
		return this.loadedData.priceCheckDocument != null && (this.loadedData.priceCheckDocument.getState() == Order.State.NEW
				|| this.loadedData.priceCheckDocument.getState() == Order.State.WARNING
				|| this.loadedData.priceCheckDocument.getState() == Order.State.SENDING_ERROR);
	}
	
	@Override
	protected boolean isDocumentSendable() {
		// The same states as editable, plus SENDING, so a document already queued still counts as
		// sendable.
		return this.loadedData.priceCheckDocument != null && (this.loadedData.priceCheckDocument.getState() == Order.State.NEW
				|| this.loadedData.priceCheckDocument.getState() == Order.State.WARNING
				|| this.loadedData.priceCheckDocument.getState() == Order.State.SENDING_ERROR
				|| this.loadedData.priceCheckDocument.getState() == Order.State.SENDING);
	}
	
	@Override
	protected void onDeleteDocument() {
		// Needs a loaded document, because deleteDocument reads its id.
		this.deleteDocument();
		
		this.getActivity().finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onSendButtonClicked() {
		if(this.loadedData.priceCheckDocument == null) {
			return;
		}
		
		// A document with no lines is never queued; the user is told and the state stays as it
		// was.
		if(this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines.isEmpty()) {
			Toast.makeText(this.getActivity(), R.string.document_needs_atleast_one_product, Toast.LENGTH_LONG).show();
			return;
		}
		
		// State and finish time are set before the save, so the stored copy and the queued job
		// both carry SENDING.
		this.loadedData.priceCheckDocument.setState(Order.State.SENDING);
		
		// A finish time from an earlier attempt is kept, so sending again does not move it.
		if (this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().finish == null) {
			this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().finish = new Date();
		}

		// Saving comes before queueing the job and closing the activity, so the stored document is
		// current when the job is added.
		this.getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplaceFull(this.loadedData.priceCheckDocument);
		
		this.getSuspendableJobManager().addJob(new SendPriceCheckDocumentJob(this.loadedData.priceCheckDocument));
		
		this.getActivity().finish();
	}
	
	@Override
	protected void onAddProductButtonClicked() {
		// The sales point type is looked up from the document's sales point and price list. It is
		// passed to the product list with the ids needed to add lines to this document.
		String salesPointTypeId = this.getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPointId, loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId);
		Intent intent = new Intent(this.getActivity(), ProductsListActivity.class);
		intent.putExtra("pricecheckdocumentid", loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceCheckDocumentId);
		intent.putExtra("salespoint_id", loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPointId);
		intent.putExtra("pricelist_id", loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId);
		intent.putExtra("salesPointType", salesPointTypeId);
		this.startActivity(intent);
	}
	
	@Override
	protected AbsSalesPoint getSalesPoint() {
		return loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPoint;
	}
	
	@Override
	protected AbsClient getClient() {
		return loadedData.priceCheckDocument.getPriceCheckDocumentModel().client;
	}
	
	@Override
	protected int getProductsCount() {
		// Counts the lines in memory; products added elsewhere show up once onResume reloads the
		// document.
		return loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines.size();
	}
	
	@Override
	protected void editProduct(String productId) {
	
	}
	
	@Override
	protected void deleteProduct(String productId) {
	
	}
	
	@Override
	protected boolean isItemSelectEnabled() {
		return false;
	}
	
	@Override
	protected void onAdditionalDetailsWindowButtonClicked() {
		Intent additionalDetailsIntent = new Intent(this.getActivity(), DocumentAdditionalDetailsActivity.class);
		additionalDetailsIntent.putExtra("pricecheckdocumentid", this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceCheckDocumentId);
		additionalDetailsIntent.putExtra("price_list_id", this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId);
		
		this.getActivity().startActivity(additionalDetailsIntent);
	}
	
	@Override
	protected List<DocumentProduct> getDocumentProducts() {
		// Converts the model's lines to DocumentProduct items afresh on each call.
		return PriceCheckDocumentModelUtils.makeDocumentProductsFromPriceCheckDocumentProducts(this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines);
	}
	
	@Override
	protected void onProductClicked(String productId) {
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retained across configuration changes, so loadedData and documentCreatorRunning outlive
		// a rotation and a running creator is not started again.
		this.setRetainInstance(true);
		
		this.savedInstanceState = savedInstanceState;
		
		this.getActivity().setTitle(this.getString(R.string.document_price_check));
		
		// Throws when required arguments are missing, so a screen that is set up wrongly fails as
		// soon as it is created.
		this.validateArguments();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// LocationReceivedEvent is handled only between onStart and onStop.
		SmartEventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		SmartEventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads on every resume, so changes made in the product list or the additional details
		// activity appear. The id of the document in memory is preferred over the argument id,
		// which is empty for a created draft.
		if(this.loadedData.priceCheckDocument != null) {
			new DataLoader(this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceCheckDocumentId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if(!StringUtils.isEmpty(this.getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID))){
			new DataLoader(this.getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			if(!documentCreatorRunning) {
				documentCreatorRunning = true;
				new DocumentCreator().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	@Override
	public void onLeaving() {
		super.onLeaving();
		
		// Drops a document the user left without lines. It checks the lines in memory first, and
		// the stored record when nothing is loaded yet.
		this.deleteDocumentIfEmpty();
	}

    /**
     * Stores the received location on the matching document's model in memory only. It reaches
     * storage with the next full save, such as the one in onSendButtonClicked.
     */
    public void onEventMainThread(LocationReceivedEvent itemEvent) {
        if(this.getActivity() == null) {
            return;
        }

        //MUST check if it's still alive
        if(this.loadedData.priceCheckDocument == null) {
            return;
        }

        // Matches the id given to LocationPickInstructions in DocumentCreator; events for other
        // documents are ignored.
        if(!this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceCheckDocumentId.equals(itemEvent.id)){
            return;
        }

        this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().location = new SmartLocation(itemEvent.location);

    }

	/**
	 * An existing document id makes the other arguments optional; without it, the three values
	 * needed to build a draft must be present.
	 */
	private void validateArguments() {
		Bundle arguments = this.getArguments();
		
		if(arguments == null) {
			throw new IllegalArgumentException("Arguments must be set");
		}
		
		if(StringUtils.isEmpty(arguments.getString(EXTRA_PRICE_CHECK_DOCUMENT_ID))){
			if(StringUtils.isEmpty(arguments.getString(EXTRA_SALES_POINT_ID))) {
				throw new IllegalArgumentException(EXTRA_SALES_POINT_ID + " argument must be set");
			}
			if(StringUtils.isEmpty(arguments.getString(EXTRA_DIVISION_ID))) {
				throw new IllegalArgumentException(EXTRA_DIVISION_ID + " argument must be set");
			}
			if(StringUtils.isEmpty(arguments.getString(EXTRA_PRICE_LIST_ID))) {
				throw new IllegalArgumentException(EXTRA_PRICE_LIST_ID + " argument must be set");
			}

		} else {
			// Starts loading the existing document on a background thread as soon as the arguments
			// pass.
			new DataLoader(this.getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void deleteDocument() {
		this.getObjectManager().getHelper().getPriceCheckDocumentDao().deletePriceCheckDocumentFull(this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceCheckDocumentId);
	}
	
	private void deleteDocumentIfEmpty() {
		// Stays false when there is neither a loaded document nor an argument id, so nothing is
		// deleted in that case.
		boolean isEmpty = false;
		
		if(this.loadedData.priceCheckDocument != null) {
			isEmpty = this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines.isEmpty();
		}
		else if(!StringUtils.isEmpty(this.getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID))) {
			isEmpty = this.getObjectManager().getHelper().getPriceCheckDocumentDao().isDocumentEmpty(this.getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID));
		}
		
		if(isEmpty) {
			this.deleteDocument();
		}
	}

	@Override
	protected String getErrorMessage() {
		return loadedData.priceCheckDocument.getErrorMessage();
	}
	
	/**
	 * Runs on the main thread from the onPostExecute of both background tasks.
	 */
	private void onDataLoaded(LoadedData loadedData) {
		this.loadedData = loadedData;
		
		// A null document means no document was found for the id.
		if(this.loadedData.priceCheckDocument == null) {
			Toast.makeText(getContext(), getString(R.string.document_cannot_be_displayed), Toast.LENGTH_LONG).show();
			this.getActivity().finish();
			return;
		}
		
		// Both are needed, since getSalesPoint and getClient hand them to the base class. The
		// loaders stop at the first one that is missing, so a missing sales point also leaves the
		// client null.
		if(this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPoint == null || this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().client == null) {
			Toast.makeText(getContext(), getString(R.string.client_no_longer_exists), Toast.LENGTH_LONG).show();
			this.getActivity().finish();
			return;
		}
		
		this.notifyDocumentIsLoaded();
	}
	
	private static class ViewHolder {
		
		void prepare(View view) {
		
		}
	}
	
	private static class LoadedData {
		PriceCheckDocument priceCheckDocument;
	}

	/**
	 * Reads the document, then its sales point by salesPointId, then the client by the same sales
	 * point id, stopping at the first null result.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
		/**
		 * Obtained when the task is constructed on the calling thread, not inside doInBackground.
		 */
		private final SalesApplication application = getSalesApplication();
		
		private final String priceCheckDocumentId;
		
		public DataLoader(String priceCheckDocumentId) {
			this.priceCheckDocumentId = priceCheckDocumentId;
		}

		@Override
		protected LoadedData doInBackground(Void... params) {
			LoadedData loadedData = new LoadedData();
			
			loadedData.priceCheckDocument = this.application.getObjectManager().getHelper().getPriceCheckDocumentDao().readPriceCheckDocument(priceCheckDocumentId);
			
			if(loadedData.priceCheckDocument == null) {
				return loadedData;
			}
			
			loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPoint = this.application.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPointId);
			
			if(loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPoint == null) {
				return loadedData;
			}
			
			loadedData.priceCheckDocument.getPriceCheckDocumentModel().client = this.application.getObjectManager().getHelper().getClientDao().readClientBySalesPointId(loadedData.priceCheckDocument.getPriceCheckDocumentModel().salesPointId);
			
			if(loadedData.priceCheckDocument.getPriceCheckDocumentModel().client == null) {
				return loadedData;
			}
			
			return loadedData;
		}
		
		@Override
		protected void onPostExecute(LoadedData loadedData) {
			super.onPostExecute(loadedData);
			
			// The fragment was detached while loading, so the result is dropped.
			if(getActivity() == null) {
				return;
			}
			
			onDataLoaded(loadedData);
		}
	}

	private static class DocumentCreatorResult {
		PriceCheckDocument priceCheckDocument;
	}

	/**
	 * Builds the document in a fixed order: reuse an open draft, otherwise build a new model,
	 * attach the sales point and client, copy usable lines from the previous document, and save.
	 */
	private class DocumentCreator extends AsyncTask<Void, Void, DocumentCreatorResult> {
		private final SalesApplication application = getSalesApplication();
		private final Bundle args = getArguments();
		
		@Override
		protected DocumentCreatorResult doInBackground(Void... params) {
			DocumentCreatorResult result = new DocumentCreatorResult();
			
			// Looks for the latest NEW price check for this sales point and division; if one is
			// stored, it is reused with the current visit id and no new draft is made.
			DocumentDetails lastDocumentDetails = this.application.getObjectManager().getHelper().getDocumentDetailsDao().getLastDocument(this.args.getString(EXTRA_SALES_POINT_ID), this.args.getString(EXTRA_DIVISION_ID), DocumentType.PRICE_CHECK_DOCUMENT, Order.State.NEW);
			
			PriceCheckDocument priceCheckDocument = null;
			
			if(lastDocumentDetails != null) {
				priceCheckDocument = this.application.getObjectManager().getHelper().getPriceCheckDocumentDao().readPriceCheckDocument(lastDocumentDetails.getDocumentId(), Order.State.NEW);
			}
			
			if(priceCheckDocument != null) {
				priceCheckDocument.getPriceCheckDocumentModel().visitId = this.args.getString(EXTRA_VISIT_ID);

				result.priceCheckDocument = priceCheckDocument;

				return result;
			}

			final PriceCheckDocumentModel model = new PriceCheckDocumentModel();

			model.divisionId = this.args.getString(EXTRA_DIVISION_ID);
			model.priceListId = this.args.getString(EXTRA_PRICE_LIST_ID);
			model.salesPointId = this.args.getString(EXTRA_SALES_POINT_ID);
			model.visitId = this.args.getString(EXTRA_VISIT_ID);
			// The new id is derived from the logged-in user's id.
			model.priceCheckDocumentId = UUIDGenerator.generatePriceCheckDocumentId(this.application.getLogInPreferences().getUserId());
			model.start = new Date();
			model.lines = new ArrayList<>(0);
			model.updated = new Date();
			model.userId = "" + this.application.getLogInPreferences().getUserId();
			
			result.priceCheckDocument = new PriceCheckDocument();
			result.priceCheckDocument.setPriceCheckDocumentModel(model);
			result.priceCheckDocument.setState(Order.State.NEW);
			
			// A missing sales point or client returns the draft unsaved, and onDataLoaded then
			// rejects it.
			result.priceCheckDocument.getPriceCheckDocumentModel().salesPoint = this.application.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(model.salesPointId);
			
			if(result.priceCheckDocument.getPriceCheckDocumentModel().salesPoint == null) {
				return result;
			}
			
			result.priceCheckDocument.getPriceCheckDocumentModel().client = this.application.getObjectManager().getHelper().getClientDao().readClientBySalesPointId(model.salesPointId);
			
			if(result.priceCheckDocument.getPriceCheckDocumentModel().client == null) {
				return result;
			}

			// Manufacturer users limit the product lookup to their manufacturer codes; other users
			// pass null.
			final boolean isManufacturer = this.application.getSettingsPreferences().getSettings().isManufacturerUser;
			List<String> treeIds = isManufacturer ? this.application.getSettingsPreferences().getSettings().manufacturerCodes : null;

			// Same sales point and division, but this lookup is made without the NEW state filter.
			DocumentDetails previousDocumentDetails = this.application.getObjectManager().getHelper().getDocumentDetailsDao().getLastDocument(model.salesPointId, model.divisionId, DocumentType.PRICE_CHECK_DOCUMENT);
			
			if(previousDocumentDetails != null) {
				PriceCheckDocument previousPriceCheckDocument = this.application.getObjectManager().getHelper().getPriceCheckDocumentDao().readPriceCheckDocument(previousDocumentDetails.getDocumentId());
				
				// When the previous document is not stored locally, it is fetched over REST,
				// converted and stored. A RequestException is only printed, and the draft then
				// starts with no lines.
				if(previousPriceCheckDocument == null) {
					try {
						PriceCheckDocumentModel priceCheckDocumentModel = this.application.getObjectManager().getEorderREST().getPriceCheckDocument(previousDocumentDetails.getDocumentId());
						
						previousPriceCheckDocument = PriceCheckDocumentModelUtils.createPriceCheckDocumentFromModel(priceCheckDocumentModel);
						
						this.application.getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplace(previousPriceCheckDocument);
					} catch (RequestException e) {
						e.printStackTrace();
					}
				}
				
				if(previousPriceCheckDocument != null) {
					List<String> productIds = new ArrayList<>(previousPriceCheckDocument.getPriceCheckDocumentModel().lines.size());
					
					for(PriceCheckDocumentProductModel priceCheckDocumentProduct : previousPriceCheckDocument.getPriceCheckDocumentModel().lines) {
						productIds.add(priceCheckDocumentProduct.productId);
					}
					
					if(!CollectionUtils.isEmpty(productIds)) {
						// Reads the previous documents' products for this price list and sales
						// point, restricted to the collected ids and the manufacturer codes.
						List<Product> products = this.application.getObjectManager().getHelper().getProductDao().readProducts(null, null, null, null, model.priceListId, null, model.salesPointId, false, 0L, 2147483647L, null, productIds, 0, treeIds);
						
						if(!CollectionUtils.isEmpty(products)) {
							// Indexed by product id, so each previous line finds its product in
							// one lookup.
							Map<String, Product> productsMap = new HashMap<>(products.size());
							
							for(Product product : products) {
								productsMap.put(product.getProductId(), product);
							}
							
							for(PriceCheckDocumentProductModel previousPriceCheckDocumentProduct : previousPriceCheckDocument.getPriceCheckDocumentModel().lines) {
								Product product = productsMap.get(previousPriceCheckDocumentProduct.productId);
								
								// A line whose product is not returned by the lookup is left out.
								if(product == null) {
									continue;
								}
								
								// Photos and the comment are cleared and the current product is
								// attached, so only the previous price carries over. The previous
								// line objects themselves are moved into the new model.
								previousPriceCheckDocumentProduct.imgUrls = null;
								previousPriceCheckDocumentProduct.product = product;
								previousPriceCheckDocumentProduct.comment = null;
								
								// Lines without a recorded price are not copied; for example, of
								// three lines with prices set on two of them, the draft gets two.
								if(previousPriceCheckDocumentProduct.priceCheckPrice == null) {
									continue;
								}

								model.lines.add(previousPriceCheckDocumentProduct);
							}
						}
					}
				}
			}
			
			// Saved before returning, so later loads by this id find the draft.
			this.application.getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplaceFull(result.priceCheckDocument);
			
			return result;
		}
		
		@Override
		protected void onPostExecute(DocumentCreatorResult result) {
			super.onPostExecute(result);
			// Reset before the activity check, so a detached fragment can start a creator again on
			// its next resume.
			documentCreatorRunning = false;
			
			if(getActivity() == null) {
				return;
			}
			
			LoadedData loadedData = new LoadedData();
			loadedData.priceCheckDocument = result.priceCheckDocument;

			onDataLoaded(loadedData);
			// onDataLoaded may have finished the activity; in that case no location is requested.
			if(getActivity().isFinishing()) {
				return;
			}

            LocationTracker tracker = new LocationTracker(getContext());
            // The request is keyed by the document id, which onEventMainThread checks, and asks
            // for a single location delivered through LocationReceiver.
            LocationPickInstructions instr = new LocationPickInstructions(loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceCheckDocumentId, 100);
            instr.setRequestGroup("pricecheckdocument");
            instr.setSingleLocation(true);
            instr.setIntentToFire(new Intent(getSalesApplication(), LocationReceiver.class));

            tracker.listenForLocations(instr);
		}
	}
}
