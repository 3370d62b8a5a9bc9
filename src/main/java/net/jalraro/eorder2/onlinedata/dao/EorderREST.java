/*
 * Wraps the app's REST API in blocking methods and callback-style methods that fetch and upload
 * clients, products, prices, forms, tasks, documents and account data. The constructor builds two
 * Retrofit adapters that share one header interceptor: the main adapter talks to the server URL
 * read from settings, with a Jackson converter and a 60-second OkHttp client, and the second
 * adapter reads client invoices from a URL that settings supply through an Endpoint. Each method
 * that issues a request first checks connectivity through assertOnline, then turns id lists into
 * comma-joined strings and dates into ISO strings before calling the generated service. Blocking
 * methods turn every RetrofitError into a RequestException through handleRetrofitError, while
 * callback methods report both offline errors and transport failures to an
 * OnLoadingFinishedListener instead of throwing. getResources routes a generic paged download to
 * the matching typed method by entity class.
 */
package net.jalraro.eorder2.onlinedata.dao;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jakewharton.retrofit.Ok3Client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.ClientInvoice;
import net.jalraro.eorder2.entity.data.Credentials;
import net.jalraro.eorder2.entity.data.CustomKpiHead;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormFillingModel;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.History;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.entity.data.HistorySalesDB;
import net.jalraro.eorder2.entity.data.KpiModel;
import net.jalraro.eorder2.entity.data.OOSDocumentModel;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.OrderModel;
import net.jalraro.eorder2.entity.data.PosList;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentModel;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductImage;
import net.jalraro.eorder2.entity.data.ProductSuperPosition;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.ReturnModel;
import net.jalraro.eorder2.entity.data.RevaluationModel;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.entity.data.VisitDocument;
import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SanitexClientInvoiceConverter;
import net.jalraro.eorder2.misc.SmartJacksonConverter;
import net.jalraro.eorder2.onlinedata.IPhoto;
import net.jalraro.eorder2.onlinedata.OrderDocumentRequest;
import net.jalraro.eorder2.onlinedata.RevaluationDocumentRequest;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.onlinedata.misc.EorderService;
import net.jalraro.eorder2.onlinedata.misc.SanitexService;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

import okhttp3.OkHttpClient;

import retrofit.Callback;
import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class EorderREST {

	private static final String LOG_TAG = EorderREST.class.getSimpleName();
	/**
	 * Obtained by casting the application context, so the constructor throws ClassCastException
	 * unless the app's Application class is SalesApplication; every settings lookup in this class
	 * goes through it.
	 */
	private final SalesApplication application;
	/**
	 * Generated from the main adapter; all calls except the invoice download go through it, so
	 * they all get the interceptor headers, the Jackson converter and the 60-second timeouts.
	 */
	private final EorderService service;
	/**
	 * Generated from the second adapter, which shares the interceptor but has its own converter
	 * and no custom OkHttp client, so the 60-second timeouts do not apply to it.
	 */
	private final SanitexService sanitexInvoicesService;
	/**
	 * Also handed to SmartJacksonConverter in the constructor, so request and response bodies of
	 * the main service are mapped with this same instance.
	 */
	private final ObjectMapper objectMapper;
	/**
	 * Read once at construction, so the User-Agent header keeps the version the app had when this
	 * object was created.
	 */
	private final String appVersion;

	/**
	 * appVersion and objectMapper are assigned before the interceptor and converter are built
	 * because the interceptor reads appVersion on each request and the converter is given
	 * objectMapper directly.
	 */
	public EorderREST(Context context) {
		this.application = (SalesApplication) context.getApplicationContext();
		this.appVersion = Utils.getAppVersionName(application);
		this.objectMapper = Utils.getObjectMapper();
		// Runs before every request on both adapters and reads settings afresh each time, so a
		// token or user id saved after login is sent without rebuilding this object.
		RequestInterceptor interceptor = new RequestInterceptor() {
			public void intercept(RequestFacade request) {
				request.addHeader("Device-ID", getApplicationSettings().getDeviceId());
				request.addHeader("User-Agent", "eOrderSalesApp/" + appVersion);
				String userToken = getApplicationSettings().getLogInPrefs().getUserToken();
				// The token header is added only when a token is stored; before login the request
				// goes out with just the device and agent headers.
				if (!Utils.isStringEmpty(userToken)) {
					request.addHeader("X-Sanitex-Token", userToken);
				}
				
				// A user id of 0 is treated as no logged-in user, and the User-ID header is then
				// left out.
				final int userId = application.getLogInPreferences().getUserId();
				if (userId != 0) {
					request.addHeader("User-ID", String.valueOf(userId));
				}
			}
		};
		SmartJacksonConverter converter = new SmartJacksonConverter(objectMapper);
		// setEndpoint with a String fixes the base URL when the adapter is built, so a server URL
		// changed in settings later only takes effect in a new EorderREST instance.
		RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(getCurrentServer())
				.setRequestInterceptor(interceptor)
				.setConverter(converter);
		// Both connect and read time out after 60 seconds; a timeout surfaces as a RetrofitError
		// with an IOException cause and ends in handleRetrofitError's last branch with code 1.
		final OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		Ok3Client okClient = new Ok3Client(client);
		builder.setClient(okClient);
		// BASIC logging writes one line per request and per response, and the custom Log routes
		// those lines to MLog.d under this class's tag.
		builder.setLogLevel(RestAdapter.LogLevel.BASIC);
		builder.setLog(new RestAdapter.Log() {
			@Override
			public void log(final String s) {
				MLog.d(LOG_TAG, s);
			}
		});
		RestAdapter restAdapter = builder.build();
		service = restAdapter.create(EorderService.class);
		
		// The invoice responses are decoded by their own converter instead of
		// SmartJacksonConverter, which is why they need a separate adapter.
		final SanitexClientInvoiceConverter converterInvoices = new SanitexClientInvoiceConverter(Utils.getObjectMapper());
		RestAdapter.Builder builderInvoices = new RestAdapter.Builder()
				.setRequestInterceptor(interceptor)
				.setConverter(converterInvoices).setEndpoint(new Endpoint() {
					@Override
					public String getUrl() {
						return getApplicationSettings().getInvoicesUrl();
					}
					
					@Override
					public String getName() {
						return "default";
					}
				});
		builderInvoices.setLogLevel(RestAdapter.LogLevel.BASIC);
		builderInvoices.setLog(new RestAdapter.Log() {
			@Override
			public void log(final String s) {
				MLog.d(LOG_TAG, s);
			}
		});
		RestAdapter sanitexInvoicesServiceAdapter = builderInvoices.build();
		sanitexInvoicesService = sanitexInvoicesServiceAdapter.create(SanitexService.class);
	}

	/**
	 * Convenience form of the dispatcher with no client or division filter; both lists reach the
	 * typed methods as null.
	 */
	public <T> List<T> getResources(Class<T> type, int skip, boolean deleteOld)
						throws RequestException {
		return getResources(type, skip, deleteOld, null, null);
	}
	
	/**
	 * Chooses the typed download by exact class equality and casts the typed result to List<T>.
	 * For example getResources(Product.class, 200, true, null, ids) calls getProducts(200, true,
	 * ids). Types that use no filters, such as Tag or Team, ignore both lists.
	 */
	public <T> List<T> getResources(Class<T> type, int skip, boolean deleteOld, List<String> clientIds, List<String> divisionIds) throws RequestException {
		if (type.equals(Client.class)) {
			return (List<T>) getClients(skip, deleteOld, clientIds);
		} else if (type.equals(SalesPoint.class)) {
			return (List<T>) getSalesPoints(skip, deleteOld);
		} else if (type.equals(Category.class)) {
			return (List<T>) getCategories(skip, deleteOld, divisionIds);
		} else if (type.equals(Product.class)) {
			return (List<T>) getProducts(skip, deleteOld, divisionIds);
		} else if (type.equals(Price.class)) {
			return (List<T>) getPrices(skip, deleteOld, divisionIds);
		} else if (type.equals(Stock.class)) {
			return (List<T>) getStock(skip, deleteOld, divisionIds);
		} else if (type.equals(Promotion.class)) {
			return (List<T>) getPromotions(skip, deleteOld, clientIds, divisionIds);
		} else if (type.equals(Catalog.class)) {
			return (List<T>) getCatalogs(skip, deleteOld, clientIds, divisionIds);
		} else if (type.equals(ProductSuperPosition.class)) {
			return (List<T>) getProductSuperPositions(skip, deleteOld, divisionIds);
		} else if (type.equals(PriceList.class)) {
			return (List<T>) getPriceLists(skip, deleteOld);
		} else if (type.equals(PriceListProduct.class)) {
			return (List<T>) getPriceListProducts(skip, deleteOld, divisionIds);
		} else if (type.equals(DivisionClient.class)) {
			return (List<T>) getDivisionClients(skip, deleteOld, clientIds);
		} else if (type.equals(Division.class)) {
			return (List<T>) getDivisions(skip, deleteOld, divisionIds);
		} else if (type.equals(Form.class)) {
			return (List<T>) getForms(skip, deleteOld);
		} else if (type.equals(CustomKpiHead.class)) {
			return (List<T>) getCustomKpiHeads(skip, deleteOld);
		} else if (type.equals(PriceListTemplate.class)) {
			return (List<T>) getPriceListTemplates(skip, deleteOld, divisionIds);
		} else if (type.equals(AgentPriceList.class)) {
			return (List<T>) getAgentPriceLists(skip, deleteOld);
		} else if (type.equals(Tag.class)) {
			return (List<T>) getTags(skip, deleteOld);
		} else if (type.equals(Team.class)) {
			return (List<T>) getTeams(skip, deleteOld);
		} else if (type.equals(User.class)) {
			return (List<T>) getUsers(skip, deleteOld);
		} else if (type.equals(PosList.class)) {
			return (List<T>) getPosLists(skip, deleteOld);
		} else if (type.equals(FormListItem.class)) {
			return (List<T>) getFormListItems(skip, deleteOld);
		} else {
			// An unknown type fails with an unchecked RuntimeException before any network check,
			// unlike network failures, which arrive as RequestException.
			throw new RuntimeException(type.getSimpleName() + " is not Supported");
		}
	}

	/**
	 * Wraps a single warehouse id into a one-element list, or null when it is empty, and delegates
	 * to the list overload so both share one request path.
	 */
	public List<net.jalraro.eorder2.entity.data.History> getHistory(Date date, int skip, List<String> clientIds, String warehouseId) throws RequestException {
		final List<String> wh;
		if (!Utils.isStringEmpty(warehouseId)) {
			wh = new ArrayList<>(1);
			wh.add(warehouseId);
		} else {
			wh = null;
		}
		return getHistory(date, skip, clientIds, wh);
	}
	
	/**
	 * Blocking history download. An empty id list becomes null rather than an empty string, and a
	 * non-empty one is joined, so ["C1","C2"] is sent as "C1,C2". A null date is passed on as
	 * null.
	 */
	public List<net.jalraro.eorder2.entity.data.History> getHistory(Date date, int skip, List<String> clientIds, List<String> warehousesIds) throws RequestException {
		assertOnline();
		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			final String warehouses = !Utils.isCollectionEmpty(warehousesIds) ? TextUtils.join(",", warehousesIds) : null;
			// The date is rendered with DateUtils.getNewIsoDateFormat, the same formatter used by
			// the other history and KPI-by-client requests, except getKeyPerformanceIndicators,
			// which uses the UTC variant.
			final String minDate = date != null ? DateUtils.getNewIsoDateFormat().format(date) : null;
			return service.getHistory(minDate, skip, clients, warehouses);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			// Never reached, because handleRetrofitError throws on every branch; the same holds
			// for the return null after that call in every other method, which exists only because
			// Java needs a return on that path.
			return null;
		}
	}
	
	/**
	 * Async counterpart of the single-warehouse overload; it normalizes the warehouse id the same
	 * way and then delegates to the list form.
	 */
	public void getHistory(Date min, Date max, int skip, List<String> clientIds, String warehouseId, int pageSize, 
		OnLoadingFinishedListener<List<History>> callback) {
		final List<String> wh;
		if (!Utils.isStringEmpty(warehouseId)) {
			wh = new ArrayList<>(1);
			wh.add(warehouseId);
		} else {
			wh = null;
		}
		getHistory(min, max, skip, clientIds, wh, pageSize, callback);
	}
	
	/**
	 * Async history download bounded by both dates, either of which may be null. Nothing is
	 * thrown: an offline state is reported through the callback and the method returns before
	 * building any query.
	 */
	public void getHistory(Date min, Date max, int skip, List<String> clientIds, List<String> warehousesIds, int pageSize, 
		OnLoadingFinishedListener<List<History>> callback) {
		if (!assertOnline(callback)) {
			return;
		}
		final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
		final String warehouses = !Utils.isCollectionEmpty(warehousesIds) ? TextUtils.join(",", warehousesIds) : null;
		final String minDate = min != null ? DateUtils.getNewIsoDateFormat().format(min) : null;
		final String maxDate = max != null ? DateUtils.getNewIsoDateFormat().format(max) : null;
		// The service call takes an extra fixed 0 before pageSize; the result or failure arrives
		// later through makeRetrofitCallBack.
		service.getHistory(minDate, maxDate, skip, clients, warehouses, 0, pageSize, makeRetrofitCallBack(callback));
	}
	
	/**
	 * allDocs is a Boolean, so callers can pass null as well as true or false; a null date is
	 * likewise passed on as null.
	 */
	public List<HistoryPhoto> getHistoryPhotos(Date date, int skip, Boolean allDocs) throws RequestException {
		assertOnline();
		try {
			final String minDate = date != null ? DateUtils.getNewIsoDateFormat().format(date) : null;
			return service.getHistoryPhotos(minDate, skip, allDocs);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Called by getResources for Client; the optional client id list narrows the download and is
	 * sent comma-joined.
	 */
	public List<Client> getClients(int skip, boolean deleteOld, List<String> clientIds) throws RequestException {
		assertOnline();
		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			return service.getClients(skip, deleteOld, clients);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Returns the client object the server answers with, so callers can pick up fields the server
	 * fills in.
	 */
	public Client postClient(Client client) throws RequestException {
		assertOnline();
		try {
			return service.postClient(client);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Sends only the given field map for the client id, not a whole Client, and returns the
	 * server's resulting Client.
	 */
	public Client putClient(String clientId, Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.putClient(clientId, fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * No filter lists; only the skip count and deleteOld flag are sent.
	 */
	public List<SalesPoint> getSalesPoints(int skip, boolean deleteOld) throws RequestException {
		assertOnline();

		try {
			return service.getSalesPoints(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Partial update by id with a field map, mirroring putClient.
	 */
	public SalesPoint putSalesPoint(String pointId, Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.putSalesPoint(pointId, fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public SalesPoint postSalesPoint(SalesPoint point) throws RequestException {
		assertOnline();
		try {
			return service.postSalesPoint(point);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Division ids, when present, are comma-joined the same way as client ids elsewhere.
	 */
	public List<Category> getCategories(int skip, boolean deleteOld, List<String> divisionIds) throws RequestException {
		
		assertOnline();

		try {
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getCategories(skip, deleteOld, divisions);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Used by getResources for Product with the division filter passed through unchanged.
	 */
	public List<Product> getProducts(int skip, boolean deleteOld, List<String> divisionIds) throws RequestException {
		assertOnline();
		try {
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getProducts(skip, deleteOld, divisions);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Creates a product from a raw field map rather than a Product object and returns the server's
	 * Product.
	 */
	public Product postProduct(Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.postProduct(fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public Product putProduct(String productId, Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.putProduct(productId, fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Price download filtered by divisions; the shape matches getProducts.
	 */
	public List<Price> getPrices(int skip, boolean deleteOld, List<String> divisionIds) throws RequestException {
		assertOnline();

		try {
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getPrices(skip, deleteOld, divisions);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Creates a price from a field map and returns the created Price.
	 */
	public Price postPrice(Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.postPrice(fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Stock download filtered by divisions.
	 */
	public List<Stock> getStock(int skip, boolean deleteOld, List<String> divisionIds) throws RequestException {

		assertOnline();

		try {
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getStock(skip, deleteOld, divisions);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public Stock postStock(Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.postStock(fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public Stock putStock(String stockId, Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.putStock(stockId, fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Takes both filters; each is independently turned into a comma-joined string or null.
	 */
	public List<Promotion> getPromotions(int skip, boolean deleteOld, List<String> clientIds,
			List<String> divisionIds) throws RequestException {
		assertOnline();
		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getPromotions(skip, deleteOld, clients, divisions);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Fetches one promotion by id; an HTTP error such as 404 is turned into a RequestException
	 * with code 1.
	 */
	public Promotion getPromotion(String promotionId) throws RequestException {
		assertOnline();
		try {
			return service.getPromotion(promotionId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * The body is typed Object, so any value the converter can serialize is accepted; the server's
	 * reply is not returned.
	 */
	public void putPromotion(String promotionId, Object promotion) throws RequestException {
		assertOnline();
		try {
			service.putPromotion(promotionId, promotion);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	/**
	 * Catalogs take the same client and division filters as promotions.
	 */
	public List<Catalog> getCatalogs(int skip, boolean deleteOld, List<String> clientIds,
			List<String> divisionIds) throws RequestException {

		assertOnline();

		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getCatalogs(skip, deleteOld, clients, divisions);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Joins the given id list into one comma-separated string before the call.
	 */
	public List<ProductSuperPosition> getProductSuperPositions(int skip, boolean deleteOld, List<String> clientIds) throws RequestException {
		
		assertOnline();

		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			return service.getProductSuperPositions(skip, deleteOld, clients);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public List<PriceList> getPriceLists(int skip, boolean deleteOld) throws RequestException {

		assertOnline();

		try {
			return service.getPriceLists(skip, deleteOld);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Price list products are filtered by divisions only.
	 */
	public List<PriceListProduct> getPriceListProducts(int skip, boolean deleteOld, List<String> divisionIds) throws RequestException {
		assertOnline();
		try {
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getPriceListProducts(skip, deleteOld, divisions);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public PriceListProduct postPriceListProduct(Map<String, Object> priceListProduct) throws RequestException {
		assertOnline();
		try {
			return service.postPriceListProduct(priceListProduct);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * The product is addressed by two ids together, productId and priceListId, and only the given
	 * fields are sent.
	 */
	public PriceListProduct putPriceListProduct(String productId, String priceListId, Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			return service.putPriceListProduct(productId, priceListId, fields);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Division-client links are filtered by client ids.
	 */
	public List<DivisionClient> getDivisionClients(int skip, boolean deleteOld, List<String> clientIds) throws RequestException {

		assertOnline();

		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			return service.getDivisionClients(skip, deleteOld, clients);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Same as the three-argument overload with filledUpOnly set to null.
	 */
	public List<Form> getForms(int skip, boolean deleteOld) throws RequestException {
		assertOnline();

		try {
			return service.getForms(skip, deleteOld, null);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * filledUpOnly is a Boolean and is passed through as given, null included.
	 */
	public List<Form> getForms(int skip, boolean deleteOld, Boolean filledUpOnly) throws RequestException {
		assertOnline();

		try {
			return service.getForms(skip, deleteOld, filledUpOnly);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public Form getForm(String formId) throws RequestException {
		assertOnline();

		try {
			return service.getForm(formId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Async single-form fetch; an offline state goes to the callback immediately and no request is
	 * made.
	 */
	public void getForm(String formId, OnLoadingFinishedListener<Form> callback) {
		if (!assertOnline(callback)) {
			return;
		}
		service.getForm(formId, makeRetrofitCallBack(callback));
	}
	
	/**
	 * Returns the filling as FormFillingModel; getFormFilling2 fetches by the same kind of id but
	 * returns a FormFilling.
	 */
	public FormFillingModel getFormFilling(String id) throws RequestException {
		assertOnline();

		try {
			return service.getFormFilling(id);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	public FormFilling getFormFilling2(String id) throws RequestException {
		assertOnline();

		try {
			return service.getFormFilling2(id);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Asks for the most recent filling of one form for one client.
	 */
	public FormFillingModel getLastFormFilling(String formId, String clientId) throws RequestException {
		assertOnline();

		try {
			return service.getLastFormFilling(formId, clientId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	public List<FormListItem> getFormListItems(int skip, boolean deleteOld) throws RequestException {
		assertOnline();

		try {
			return service.getFormListItems(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Returns the FormListItem the server answers with after creating it.
	 */
	public FormListItem postFormListItem(FormListItem formListItem) throws RequestException {
		assertOnline();

		try {
			return service.postFormListItem(formListItem);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Async counterpart of getFormFilling(String), delivering a FormFillingModel.
	 */
	public void getFormFilling(String id, OnLoadingFinishedListener<FormFillingModel> callback) {
		if (!assertOnline(callback)) {
			return;
		}
		service.getFormFilling(id, makeRetrofitCallBack(callback));
	}
	
	/**
	 * The server's reply is not returned; success is signalled only by the absence of a
	 * RequestException.
	 */
	public void postFormFilling(FormFilling filling) throws RequestException {
		assertOnline();
		
		try {
			service.postFormFilling(filling);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public List<Division> getDivisions(int skip, boolean deleteOld, List<String> divisionIds) throws RequestException {
		assertOnline();

		try {
			final String divisions = !Utils.isCollectionEmpty(divisionIds) ? TextUtils.join(",", divisionIds) : null;
			return service.getDivisions(skip, deleteOld, divisions);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * reportingDate is optional here, unlike the KPI methods, because a null date is checked
	 * before formatting.
	 */
	public List<CustomKpiModel> getCustomKpis(int skip, Date reportingDate, boolean deleteOld, List<String> clientIds) throws RequestException {
		assertOnline();
		try {
			final String clients = !Utils.isCollectionEmpty(clientIds) ? TextUtils.join(",", clientIds) : null;
			final String reportingDateStr = reportingDate != null ? DateUtils.getNewIsoDateFormat().format(reportingDate) : null;
			return service.getCustomKpis(skip, reportingDateStr, deleteOld, clients);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public List<CustomKpiHead> getCustomKpiHeads(int skip, boolean deleteOld) throws RequestException {
		assertOnline();
		
		try {
			return service.getCustomKpiHeads(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * The date is formatted without a null check, so callers must pass a date; the agent code is
	 * read from the stored login preferences on every call.
	 */
	public List<UserTurnover> getUserTurnovers(Date date, int skip) throws RequestException {
		assertOnline();
		
		try {
			return service.getUserTurnovers(
					DateUtils.getNewIsoDateFormat().format(date),
					getApplicationSettings().getLogInPrefs().getUserAgentCode(), skip);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	public List<Tag> getTags(int skip, boolean deleteOld) throws RequestException {
		assertOnline();
		
		try {
			return service.getTags(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public List<Team> getTeams(int skip, boolean deleteOld) throws RequestException {
		assertOnline();
		
		try {
			return service.getTeams(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public List<User> getUsers(int skip, boolean deleteOld) throws RequestException {
		assertOnline();
		
		try {
			return service.getUsers(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public List<PosList> getPosLists(int skip, boolean deleteOld) throws RequestException {
		assertOnline();
		
		try {
			return service.getPosLists(skip, deleteOld);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Fetches settings without naming a device; the overload below sends an explicit device id.
	 */
	public SettingsModel getSettings() throws RequestException {
		assertOnline();
		
		try {
			return service.getSettings();
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public SettingsModel getSettings(String deviceId) throws RequestException {
		assertOnline();
		
		try {
			return service.getSettings(deviceId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Asks for the user whose id is stored in login preferences; no check stops an id of 0 from
	 * being sent.
	 */
	public User getUser() throws RequestException {
		assertOnline();
		
		try {
			return service.getUser(getApplicationSettings().getLogInPrefs().getUserId());
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * An empty response body is treated as no data: the converter fails with Jackson's
	 * end-of-input mapping error, and that one case returns null instead of throwing.
	 */
	public HistorySalesDB getHistorySalesDB() throws RequestException {
		assertOnline();

		try {
			return service.getHistorySalesDb();
		} catch(RetrofitError error) {
			// Checks that the failure is a ConversionException wrapping a JsonMappingException;
			// any other error, including HTTP errors, falls through to handleRetrofitError.
			if (error.getCause() != null && error.getCause() instanceof ConversionException && error.getCause().getCause() != null &&
					error.getCause().getCause() instanceof JsonMappingException) {
				String causeMessage = error.getCause().getCause().getMessage();
				// The match is on Jackson's message text, so a changed message would make an empty
				// body throw a RequestException again.
				if (causeMessage != null && causeMessage.contains("No content to map due to end-of-input")) {
					return null;
				}
			}
			handleRetrofitError(error);
			return null;
		}
	}

	public OrderModel getOrder(String orderId) throws RequestException {
		assertOnline();

		try {
			return service.getOrder(orderId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	public RevaluationModel getRevaluation(String revaluationId) throws RequestException {
		assertOnline();

		try {
			return service.getRevaluation(revaluationId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	public ReturnModel getReturn(String returnId) throws RequestException {
		assertOnline();

		try {
			return service.getReturn(returnId);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * The error message is logged before the usual mapping, so the failure is traceable even
	 * though the caller gets a RequestException.
	 */
	public void putLocations(Collection<SmartLocation> locations) throws RequestException {
		assertOnline();
		try {
			service.putLocations(locations);
		} catch(RetrofitError error) {
			MLog.d("bug", error.getMessage());
			handleRetrofitError(error);
		}
	}
	
	/**
	 * Account for current user's account
	 * @throws RequestException 
	 */
	public AccountModel getAccount() throws RequestException {
		assertOnline();
		
		try {
			return service.getAccount();
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Fetches an account by explicit id, unlike the no-argument overload.
	 */
	public AccountModel getAccount(String id) throws RequestException {
		assertOnline();
		
		try {
			return service.getAccount(id);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Sends an empty map as the request body; the operation is driven entirely by the endpoint.
	 */
	public void postSampleData() throws RequestException {
		assertOnline();
		
		try {
			service.postSampleData(new HashMap<String, Object>(0));
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	/**
	 * The password is passed through Utils.md5Encode and only the encoded value is sent.
	 */
	public void deleteSampleData(String password) throws RequestException {
		assertOnline();
		
		try {
			final String encPassword = Utils.md5Encode(password);
			service.deleteAllData(encPassword);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	/**
	 * Builds the login body: email and password always, deviceid and project only when non-empty,
	 * so a blank device id or project is left out of the JSON.
	 */
	public User getUser(String login, String deviceId, String password, String accountIdentifier) throws RequestException {
		assertOnline();
		
		try {
			Map<String, Object> credentials = new HashMap<String, Object>(3);
			credentials.put("email", login);
			credentials.put("password", password);
			if (!StringUtils.isEmpty(deviceId)) {
				credentials.put("deviceid", deviceId);
			}
			if(!StringUtils.isEmpty(accountIdentifier)) {
				credentials.put("project", accountIdentifier);
			}
			return service.getUser(credentials);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Maps Credentials fields onto the body keys the server expects, with userName sent as email
	 * and companyName as accountname.
	 */
	public User createAccount(Credentials credentials) throws RequestException {
		assertOnline();

		try {
			HashMap<String, Object> data = new HashMap<String, Object>(5);
			data.put("email", credentials.userName);
			data.put("password", credentials.password);
			data.put("fullname", credentials.fullPersonName);
			data.put("phone", credentials.phone);

			data.put("accountname", credentials.companyName);
			return service.postAccount(data);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * A stored user id of 0 means no logged-in user, and the request is refused with code 1 and no
	 * network call.
	 */
	public void putGcmRegistrationId(final String id) throws RequestException {
		assertOnline();
		
		try {
			final int userId = application.getSettings().getLogInPrefs().getUserId();
			if (userId == 0) {
				// This RequestException is not a RetrofitError, so the catch below lets it
				// propagate to the caller unchanged.
				throw new RequestException(new NullPointerException("User id not given"), 1);
			}
			Map<String, Object> fields = new HashMap<String, Object>(1);
			fields.put("gcmregistrationid", id);
			// Only the registration id field is sent, as a partial update of the user record.
			service.putUser(String.valueOf(userId), fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	/**
	 * Async form of the same update; the missing-user case is reported through the callback, so
	 * each call ends in exactly one callback method or none pending.
	 */
	public void putGcmRegistrationId(String id, OnLoadingFinishedListener<Object> callback) {
		if (!assertOnline(callback)) {
			return;
		}
		
		final int userId = application.getSettings().getLogInPrefs().getUserId();
		// Mirrors the blocking version's check, but reports through the callback and returns
		// instead of throwing.
		if (userId == 0) {
			callback.onErrorWhileLoading(new RequestException(new NullPointerException(
							"User id not given"), 1));
			return;
		}
		Map<String, Object> fields = new HashMap<String, Object>(1);
		fields.put("gcmregistrationid", id);
		service.putUser(String.valueOf(userId), fields, makeRetrofitCallBack(callback));
	}
	
	public DocumentResponse postOrderDocument(OrderDocumentRequest document) throws RequestException {
		assertOnline();

		try {
			return service.postOrderDocument(document);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Sends the document with preview set to false; use the three-argument overload for a preview.
	 */
	public DocumentResponse postRevaluationDocument(RevaluationDocumentRequest document, String key) throws RequestException {
		return postRevaluationDocument(document, Boolean.valueOf(false), key);
	}
	
	public DocumentResponse postRevaluationDocument(RevaluationDocumentRequest document, Boolean preview, String key) throws RequestException {
		assertOnline();

		try {
			return service.postRevaluation(document, preview, key);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * The document's own documentId is used as the id of the updated resource; the three flags are
	 * passed through as given, null included.
	 */
	public DocumentResponse putRevaluationDocument(RevaluationDocumentRequest document, 
			Boolean approve, Boolean reject, Boolean cancel) throws RequestException {
		assertOnline();
		try {
			return service.putRevaluation(document.documentId, document, approve, reject, cancel);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	/**
	 * Sends only the rejectreason field rather than the full document, with the first two flags
	 * null and the last one true.
	 */
	public DocumentResponse rejectRevaluationDocument(String documentId, String reason) throws RequestException {
		assertOnline();
		try {
			Map<String, Object> fields = new HashMap<String, Object>(1);
			fields.put("rejectreason", reason);
			return service.putRevaluation(documentId, fields, null, null, Boolean.valueOf(true));
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public void postPhoto(IPhoto photo) throws RequestException {
		assertOnline();

		try {
			service.postPhoto(photo);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}

	public void putPhoto(String photoId, Map<String, Object> fields) throws RequestException {
		assertOnline();
		try {
			service.putPhoto(photoId, fields);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public void postProductImage(String productId, String sourceUrl) throws RequestException {
		assertOnline();
		try {
			// The image is created from the product id and the source URL alone.
			ProductImage image = new ProductImage(productId, sourceUrl);
			service.postProductImage(image);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public void putProductImage(String imageId, String sourceUrl) throws RequestException {
		assertOnline();
		try {
			// Only sourceurl is changed on the existing image.
			Map<String, Object> fields = new HashMap<String, Object>(1);
			fields.put("sourceurl", sourceUrl);
			service.putProductImage(imageId, fields);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public void deleteProductImage(String imageId) throws RequestException {
		assertOnline();
		try {
			service.deleteProductImage(imageId);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}

	public TaskModel getTask(String id) throws RequestException {
		assertOnline();

		try {
			return service.getTask(id);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public void postTask(TaskModel task) throws RequestException {
		assertOnline();
		
		try {
			service.postTask(task);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public void deleteTask(String taskId) throws RequestException {
		assertOnline();

		try {
			service.deleteTask(taskId);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public void deleteRevaluation(String parentTaskId) throws RequestException {
		assertOnline();
		try {
			service.deleteRevaluation(parentTaskId);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}

	/**
	 * Note that the service takes divisions before clients, the opposite of this method's
	 * parameter order.
	 */
	public List<TaskModel> getTasks(int skip, boolean isFullGet, List<String> clients,
			List<String> divisions, Boolean grouped) throws RequestException {
		assertOnline();
		
		// Joining happens outside the try, but it raises no RetrofitError, so this placement
		// changes nothing about error handling.
		final String clientsStr = !Utils.isCollectionEmpty(clients) ?
				TextUtils.join(",", clients) : null;
		final String divisionsStr = !Utils.isCollectionEmpty(divisions) ?
						TextUtils.join(",", divisions) : null;
						
		try {				
			return service.getTasks(skip, isFullGet, divisionsStr, clientsStr, grouped);
		} catch(RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}
	
	public TaskResult getTaskResult(String id) throws RequestException {
		assertOnline();
		
		try {
			return service.getTaskResult(id);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	public void postTaskResult(TaskResult result) throws RequestException {
		assertOnline();
		
		try {
			service.postTaskResult(result);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public void closeTaskResult(String id) throws RequestException {
		assertOnline();
		
		try {
			Map<String, Object> fields = new HashMap<String, Object>(1);
			// Marks the task result closed by sending closed = 1 as a partial update.
			fields.put("closed", 1);
			service.putTaskResult(id, fields);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}

	public void postCashReceipt(CashReceiptModel model) throws RequestException {
		assertOnline();

		try {
			service.postCashReceipt(model);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}

	public void postVisitDocument(VisitDocument model) throws RequestException {
		assertOnline();

		try {
			service.postVisitDocument(model);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}

	public void putVisitDocument(VisitDocument model) throws RequestException {
		assertOnline();

		try {
			// The visit id inside the model selects the resource, and the whole model is sent as
			// the body.
			service.putVisitDocument(model.visitId, model);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
		}
	}
	
	public CashReceiptModel getCashReceipt(String id) throws RequestException {
		assertOnline();
		try {
			return service.getCashReceipt(id);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}
	
	public void postPriceCheckDocument(PriceCheckDocumentModel document) throws RequestException {
		assertOnline();
		try {
			service.postPriceCheckDocument(document);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
		}
	}
	
	public void postOOSDocument(OOSDocumentModel document) throws RequestException {
		assertOnline();
		try {
			service.postOOSDocument(document);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
		}
	}
	
	public OOSDocumentModel getOOSDocument(String documentId) throws RequestException {
		assertOnline();
		try {
			return service.getOOSDocument(documentId);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}
	
	public PriceCheckDocumentModel getPriceCheckDocument(String documentId) throws RequestException {
		assertOnline();
		try {
			return service.getPriceCheckDocument(documentId);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}
	
	public List<OOSReason> getOOSReasons() throws RequestException {
		assertOnline();
		try {
			return service.getOOSReasons();
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}
	
	public List<OOSProblem> getOOSProblems() throws RequestException {
		assertOnline();
		try {
			return service.getOOSProblems();
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}
	
	/**
	 * Uses the separate invoice adapter. A null body from the service is replaced with an empty
	 * list, so a successful call never returns null.
	 */
	public List<ClientInvoice> getInvoicesFromSanitex(String sanitexClientId) throws RequestException {
		assertOnline();
		try {
			List<ClientInvoice> data = sanitexInvoicesService.getInvoices(sanitexClientId);
			return data == null ? new ArrayList<ClientInvoice>(0) : data; 
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}
	
	/**
	 * Same filter handling as the other division-filtered downloads; skipAmount and isFullGet are
	 * passed as the skip and full-download flags.
	 */
	public List<PriceListTemplate> getPriceListTemplates(int skipAmount, boolean isFullGet, List<String> divisionIds) throws RequestException {
		assertOnline();
		
		final String divisions = !Utils.isCollectionEmpty(divisionIds) ? 
				TextUtils.join(",", divisionIds) : null;
				
		try {
			 return service.getPriceListTemplates(skipAmount, isFullGet, divisions);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;	
		}
	}
	
	public void postPriceListTemplate(PriceListTemplate template) throws RequestException {
		assertOnline();
		
		try {
			service.postPriceListTemplate(template);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
		}
	}
	
	public void deletePriceListTemplate(String templateId) throws RequestException {
		assertOnline();
		
		try {
			service.deletePriceListTemplate(templateId);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
		}
	}
	
	public void postSharedPriceList(SharedPriceList list) throws RequestException {
		assertOnline();
	
		try {
			service.postSharedPriceList(list);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
		}
	}
	
	public List<AgentPriceList> getAgentPriceLists(int skipAmount, boolean isFullGet) throws RequestException {
		assertOnline();

		try {
			return service.getAgentPriceLists(skipAmount, isFullGet);
		} catch (RetrofitError e) {
			handleRetrofitError(e);
			return null;
		}
	}

	/**
	 * reportingDate must not be null because it is formatted without a check, and it is rendered
	 * with the UTC ISO formatter rather than the one used by the other methods.
	 */
	public KpiModel getKeyPerformanceIndicators(final String period,
																							final Date reportingDate,
																							final String divisionId,
																							final Collection<String> clientIds)
					throws RequestException {
		assertOnline();
		try {
			final String reportingDateStr =
					DateUtils.getNewUtcIsoDateFormat().format(reportingDate);
			// Client ids come as any Collection; an empty one is sent as null, and ["A","B"]
			// becomes "A,B".
			final String commaSeparatedClientIds =
					!Utils.isCollectionEmpty(clientIds)
							? TextUtils.join(",", clientIds)
							: null;
			return service.getKeyPerformanceIndicators(period, reportingDateStr, divisionId,
							commaSeparatedClientIds);
		} catch (RetrofitError error) {
			handleRetrofitError(error);
			return null;
		}
	}

	/**
	 * Async KPI request with the same date and client formatting; reportingDate must again be
	 * non-null.
	 */
	public void getKeyPerformanceIndicators(final String period,
																					final Date reportingDate,
																					final String divisionId,
																					final Collection<String> clientIds,
																					final OnLoadingFinishedListener<KpiModel> callback) {
		if (!assertOnline(callback)) {
			return;
		}
		final String reportingDateStr =
				DateUtils.getNewUtcIsoDateFormat().format(reportingDate);
		final String commaSeparatedClientIds =
				!Utils.isCollectionEmpty(clientIds)
						? TextUtils.join(",", clientIds)
						: null;
		service.getKeyPerformanceIndicators(period, reportingDateStr, divisionId,
						commaSeparatedClientIds,
						makeRetrofitCallBack(callback));
	}

	/**
	 * Called once from the constructor, so only the URL stored at that moment is used by the main
	 * service.
	 */
	private String getCurrentServer() {
		String serverUrl = getApplicationSettings().getServerUrl();
		return serverUrl;
	}
	
	private Settings getApplicationSettings() {
		return application.getSettings();
	}
	
	/**
	 * Turns a RetrofitError into the exception handleRetrofitError would throw, for callback paths
	 * that must hand the error over instead of throwing it. Because that method always throws, the
	 * catch always supplies the result.
	 */
	private static RequestException makeRequestException(RetrofitError error) {
		try {
			handleRetrofitError(error);
			return null;
		} catch(RequestException e) {
			return e;
		}
	}
	
	/**
	 * Converts a RetrofitError into a RequestException and always throws. For example, a 401
	 * response with body {"error":{"Message":"Token expired"}} becomes RequestException(error,
	 * "Token expired", 2), a 402 gets code 4 and any other status code 1.
	 */
	private static void handleRetrofitError(RetrofitError error) throws RequestException {
		final Throwable cause = error.getCause();
		// A response means the server answered with an HTTP status, so its body is read for a
		// message before the status is mapped.
		if (error.getResponse() != null) {
			final int status = error.getResponse().getStatus();
			final String errorMessage = parseErrorMessage(error.getResponse().getBody());
			switch (status) {
			case 401:
				throw new RequestException(error, errorMessage, 2);
			case 402:
				throw new RequestException(error, errorMessage, 4);
			default:
				throw new RequestException(error, errorMessage, 1);
			}
		} else if (cause == null) {
			throw new RequestException(error, 1);
		} else if (cause instanceof IOException && 
						cause.getMessage() != null &&
						cause.getMessage().equals("Received authentication challenge is null")) {
			throw new RequestException(error, 2);
		} else {
			// Other failures, such as timeouts or conversion errors, are wrapped by their cause
			// rather than by the RetrofitError itself.
			throw new RequestException(error.getCause(), 1);
		}
	}

	/**
	 * A missing body yields no message, and an IOException while opening the stream is printed and
	 * also yields null.
	 */
	private static String parseErrorMessage(TypedInput body) {
		if (body == null) {
			return null;
		}
		
		try {
			return parseErrorMessage(body.in());
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Expects a body shaped like {"error":{"Message":"text"}} and returns "text". A body without
	 * error or Message, or one that fails to parse, yields null, so the RequestException then
	 * carries no server message.
	 */
	private static String parseErrorMessage(InputStream in) {
		ObjectMapper mapper = Utils.getObjectMapper();
		try {
			JsonNode node = mapper.readTree(in);
			if (node.has("error")) {
				JsonNode errNode = node.get("error");
				if (errNode.has("Message")) {
					return errNode.get("Message").asText();
				}
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adapts an OnLoadingFinishedListener to Retrofit's Callback: success passes the decoded body
	 * on, failure passes the RequestException from makeRequestException, so listeners see the same
	 * codes as blocking callers.
	 */
	private static <D> Callback<D> makeRetrofitCallBack(final OnLoadingFinishedListener<D> callback) {
		return new Callback<D>() {
			@Override
			public void success(D data, Response response) {
				callback.onDataLoaded(data);
			}

			@Override
			public void failure(RetrofitError error) {
				callback.onErrorWhileLoading(makeRequestException(error));
			}
		};
	}
	
	/**
	 * Lets async methods reuse the blocking connectivity check: an offline RequestException goes
	 * to the callback and false tells the caller to return without requesting. The callback must
	 * be non-null.
	 */
	private boolean assertOnline(final OnLoadingFinishedListener callback) {
		try {
			assertOnline();
			return true;
		} catch(RequestException e) {
			callback.onErrorWhileLoading(e);
			return false;
		}
	}
	
	/**
	 * Delegates to OnlineUtils.assertOnline; blocking methods call it before their try block, so
	 * its RequestException reaches the caller directly and never passes through
	 * handleRetrofitError.
	 */
	private void assertOnline() throws RequestException {
		OnlineUtils.assertOnline(application);
	}

	/**
	 * Result sink for the async methods; onErrorWhileLoading receives both connectivity failures
	 * and mapped HTTP or transport failures.
	 */
	public interface OnLoadingFinishedListener<T> {
		void onDataLoaded(T data);
		void onErrorWhileLoading(RequestException error);
	}
}
