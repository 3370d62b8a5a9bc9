/*
 * Declares the server's JSON API as a Retrofit interface, where each method is one HTTP call and
 * its annotations give the verb, the path template and how each argument is sent: as a path
 * segment, a query parameter, a header or a serialized body. Methods that return a value block the
 * calling thread until the response is parsed into the return type, and throw a RetrofitError on
 * failure, so they must run off the main thread. Methods that take a trailing Callback return void
 * and deliver the result or the error to that callback instead. Most list reads share the
 * updatedinc and showDeleted query pair, and several endpoints are declared twice so a caller can
 * choose a typed or map body, or a blocking or callback form.
 */
package net.jalraro.eorder2.onlinedata.misc;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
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
import net.jalraro.eorder2.onlinedata.IPhoto;
import net.jalraro.eorder2.onlinedata.OrderDocumentRequest;
import net.jalraro.eorder2.onlinedata.RevaluationDocumentRequest;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.onlinedata.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * A Retrofit RestAdapter implements this interface at run time; each relative path here is
 * appended to that adapter's endpoint, which is configured outside this interface.
 */
public interface EorderService {

    /**
     * Adds no header of its own, so the request carries only what the adapter attaches to every
     * call.
     */
    @GET("/settings.json")
    SettingsModel getSettings();

    /**
     * Same path as the overload above, but it sends the token in a header for this call alone;
     * Retrofit 1 leaves out a header whose value is null, so a null token makes the two overloads
     * send the same request.
     */
    @GET("/settings.json")
    SettingsModel getSettings(@Header("X-Sanitex-Token") String token);

    @GET("/account.json")
    AccountModel getAccount();

    @GET("/account.json")
    AccountModel getAccount(@Header("X-Sanitex-Token") String token);

    @GET("/cashreceipts/{cashreceiptid}.json")
    CashReceiptModel getCashReceipt(@Path("cashreceiptid") String cashReceiptId);

    @POST("/cashreceipts.json")
    CashReceiptModel postCashReceipt(@Body CashReceiptModel cashReceipt);

    /**
     * updatedinc is a primitive int, so it is always sent, 0 included. The two id filters are
     * objects, and Retrofit drops a null query value from the URL instead of sending it empty.
     */
    @GET("/catalogs.json")
    List<Catalog> getCatalogs(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("salespointid") String salesPointId, @Query("pricelistid") String priceListId);

    // /categories
    @GET("/categories.json")
    List<Category> getCategories(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    @GET("/clients.json")
    List<Client> getClients(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("salespointid") String salesPointId);

    @POST("/clients.json")
    Client postClient(@Body Client client);

    /**
     * Partial update: only the entries put into the map are serialized, whereas postClient sends a
     * whole Client object.
     */
    @PUT("/clients/{clientid}.json")
    Client putClient(@Path("clientid") String clientId, @Body Map<String, Object> param);

    @GET("/divisions.json")
    List<Division> getDivisions(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    @GET("/divisionclients.json")
    List<DivisionClient> getDivisionClients(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("salespointid") String salesPointId);

    /**
     * Blocking form with no upper bound, paging or callback; the overload below adds all three.
     */
    @GET("/history.json")
    List<History> getHistory(@Query("from") String from, @Query("updatedinc") int updatedInc, @Query("salespointid") String salesPointId, @Query("userid") String userId);

    /**
     * Paged asynchronous variant that adds a to bound plus limit and offset. Because those are
     * ints, they always appear in the URL. The list arrives through the callback, which runs on
     * the main thread under Retrofit's Android defaults.
     */
    @GET("/history.json")
    void getHistory(@Query("from") String from, @Query("to") String to, @Query("updatedinc") int updatedInc, @Query("salespointid") String salesPointId, @Query("userid") String userId, @Query("limit") int limit, @Query("offset") int offset, Callback<List<History>> callback);

    @GET("/historysalesdb.json")
    HistorySalesDB getHistorySalesDb();

    // /locations
    @PUT("/locations.json")
    Object putLocations(@Body Collection<SmartLocation> locations);

    /**
     * A null orderId fails before any request is sent, because Retrofit 1 rejects null path
     * values; the same holds for every path-based call below.
     */
    @GET("/orders/{orderid}.json")
    OrderModel getOrder(@Path("orderid") String orderId);

    // /poslists
    @GET("/poslists.json")
    List<PosList> getPosLists(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    // /photos
    @POST("/photos.json")
    Object postPhoto(@Body IPhoto photo);

    /**
     * Map body, so only the supplied keys are sent. The Object return lets the converter parse
     * whatever JSON comes back without a dedicated model.
     */
    @PUT("/photos/{photoid}.json")
    Object putPhoto(@Path("photoid") String photoId, @Body Map<String, Object> params);

    @GET("/prices.json")
    List<Price> getPrices(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    /**
     * Unlike the list read above, creation takes a loose map but still parses the reply into a
     * typed Price.
     */
    @POST("/prices.json")
    Price postPrice(@Body Map<String, Object> price);

    @GET("/pricelists.json")
    List<PriceList> getPriceLists(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @GET("/products.json")
    List<Product> getProducts(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    @POST("/products.json")
    Product postProduct(@Body Map<String, Object> product);

    @PUT("/products/{productid}.json")
    Product putProduct(@Path("productid") String productId, @Body Map<String, Object> product);

    // /salespoints
    @GET("/salespoints.json")
    List<SalesPoint> getSalesPoints(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @POST("/salespoints.json")
    SalesPoint postSalesPoint(@Body SalesPoint salesPoint);

    @PUT("/salespoints/{salespointid}.json")
    SalesPoint putSalesPoint(@Path("salespointid") String salesPointId, @Body Map<String, Object> param);

    @GET("/stock.json")
    List<Stock> getStock(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    @POST("/stock.json")
    Stock postStock(@Body Map<String, Object> stock);

    /**
     * Stock rows are addressed by product id under the stock path, not by an id of their own.
     */
    @PUT("/stock/{productid}.json")
    Stock putStock(@Path("productid") String productId, @Body Map<String, Object> stock);

    @GET("/tags.json")
    List<Tag> getTags(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    /**
     * Despite its name this is a POST to the login path: the credentials travel in the JSON body
     * built from the map, not in the URL.
     */
    @POST("/users/login.json")
    User getUser(@Body Map<String, Object> params);

    /**
     * Takes an int id, whereas putUser below takes the id as a String; both fill the same path
     * segment.
     */
    @GET("/users/{userid}.json")
    User getUser(@Path("userid") int userId);

    @PUT("/users/{userid}.json")
    Object putUser(@Path("userid") String userId, @Body Map<String, Object> param);

    /**
     * Callback twin of the blocking putUser above; same request, but the result comes back
     * asynchronously.
     */
    @PUT("/users/{userid}.json")
    void putUser(@Path("userid") String userId, @Body Map<String, Object> param, Callback<Object> callback);

    /**
     * published is a boxed Boolean: null omits the filter, while true or false is sent literally.
     */
    @GET("/forms.json")
    List<Form> getForms(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("published") Boolean published);

    @GET("/forms/{formid}.json")
    Form getForm(@Path("formid") String formId);

    @GET("/forms/{formid}.json")
    void getForm(@Path("formid") String formId, Callback<Form> callback);

    /**
     * Two path segments select the latest filling for a sales point and form. The one-segment path
     * further down addresses a single filling by its own id.
     */
    @GET("/formfillings/{salespointid}/{formid}.json")
    FormFillingModel getLastFormFilling(@Path("salespointid") String salesPointId, @Path("formid") String formId);

    /**
     * types is a single string sent as given; any list format inside it is up to the caller.
     */
    @GET("/keyperformanceindicators.json")
    KpiModel getKeyPerformanceIndicators(@Query("divisionid") String divisionId, @Query("date") String date, @Query("userid") String userId, @Query("types") String types);

    @GET("/keyperformanceindicators.json")
    void getKeyPerformanceIndicators(@Query("divisionid") String divisionId, @Query("date") String date, @Query("userid") String userId, @Query("types") String types, Callback<KpiModel> callback);

    /**
     * Same URL as getFormFilling below; the converter maps the same JSON into whichever return
     * type the caller picks, FormFilling here and FormFillingModel there.
     */
    @GET("/formfillings/{formfillingid}.json")
    FormFilling getFormFilling2(@Path("formfillingid") String formFillingId);

    @GET("/formfillings/{formfillingid}.json")
    FormFillingModel getFormFilling(@Path("formfillingid") String formFillingId);

    @GET("/formfillings/{formfillingid}.json")
    void getFormFilling(@Path("formfillingid") String formFillingId, Callback<FormFillingModel> callback);

    @POST("/formfillings.json")
    FormFilling postFormFilling(@Body FormFilling formFilling);

    @GET("/formlistitems.json")
    List<FormListItem> getFormListItems(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @POST("/formlistitems.json")
    FormListItem postFormListItem(@Body FormListItem formListItem);

    // /promotions

    @GET("/promotions/{promotionid}.json")
    Promotion getPromotion(@Path("promotionid") String promotionId);

    @GET("/promotions.json")
    List<Promotion> getPromotions(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("salespointid") String salesPointId, @Query("pricelistid") String priceListId);

    /**
     * The body is declared as Object, so any value the converter can serialize is accepted.
     */
    @PUT("/promotions/{promotionid}.json")
    Object putPromotion(@Path("promotionid") String promotionId, @Body Object param);

    @POST("/productimages.json")
    Object postProductImage(@Body ProductImage productImage);

    @PUT("/productimages/{productid}.json")
    Object putProductImage(@Path("productid") String productId, @Body Map<String, Object> productImage);

    /**
     * The image is addressed by product id, matching putProductImage above.
     */
    @DELETE("/productimages/{productid}.json")
    Object deleteProductImage(@Path("productid") String productId);

    /**
     * The query flag is fixed inside the path literal, so every call sends
     * generatesampledata=false and callers cannot change it.
     */
    @POST("/account.json?generatesampledata=false")
    User postAccount(@Body Map<String, Object> account);

    /**
     * The order goes out wrapped in a request object, and the reply is a DocumentResponse rather
     * than the OrderModel that getOrder returns.
     */
    @POST("/orders.json")
    DocumentResponse postOrderDocument(@Body OrderDocumentRequest orderDocumentRequest);

    @GET("/returns/{returnid}.json")
    ReturnModel getReturn(@Path("returnid") String returnId);

    @GET("/oosreasons.json")
    List<OOSReason> getOOSReasons();

    @GET("/oosproblems.json")
    List<OOSProblem> getOOSProblems();

    @GET("/oosdocuments/{oosdocumentid}.json")
    OOSDocumentModel getOOSDocument(@Path("oosdocumentid") String oosDocumentId);

    @POST("/oosdocuments.json")
    OOSDocumentModel postOOSDocument(@Body OOSDocumentModel oosDocument);

    @POST("/pricecheckdocuments.json")
    PriceCheckDocumentModel postPriceCheckDocument(@Body PriceCheckDocumentModel pricecheckDocument);

    @GET("/pricecheckdocuments/{pricecheckdocumentid}.json")
    PriceCheckDocumentModel getPriceCheckDocument(@Path("pricecheckdocumentid") String pricecheckDocumentId);

    @GET("/taskresults/{taskresultid}.json")
    TaskResult getTaskResult(@Path("taskresultid") String taskResultId);

    @POST("/taskresults.json")
    Object postTaskResult(@Body TaskResult taskResult);

    @PUT("/taskresults/{taskresultid}.json")
    Object putTaskResult(@Path("taskresultid") String taskResultId, @Body Map<String, Object> params);

    @GET("/tasks/{taskid}.json")
    TaskModel getTask(@Path("taskid") String taskId);

    @DELETE("/tasks/{taskid}.json")
    Object deleteTask(@Path("taskid") String taskId);

    @GET("/revaluations/{revaluationid}.json")
    RevaluationModel getRevaluation(@Path("revaluationid") String revaluationId);

    /**
     * Map-body form of the PUT below. send, sendforapproval and reject are boxed, so only the
     * non-null flags are added to the query string.
     */
    @PUT("/revaluationsv2/{revaluationid}.json")
    DocumentResponse putRevaluation(@Path("revaluationid") String revaluationId, @Body Map<String, Object> revaluationDocument, @Query("send") Boolean send, @Query("sendforapproval") Boolean sendforapproval, @Query("reject") Boolean reject);

    /**
     * Same endpoint with a typed request body. Choosing between the two overloads only changes how
     * the body is built.
     */
    @PUT("/revaluationsv2/{revaluationid}.json")
    DocumentResponse putRevaluation(@Path("revaluationid") String revaluationId, @Body RevaluationDocumentRequest revaluationDocumentRequest, @Query("send") Boolean send, @Query("sendforapproval") Boolean sendforapproval, @Query("reject") Boolean reject);

    /**
     * The caller supplies the Idempotency-Key header. Sending the same key when a create is
     * retried lets the server see the retry as the same request, so this call should not generate
     * a fresh key on each attempt.
     */
    @POST("/revaluationsv2.json")
    DocumentResponse postRevaluation(@Body RevaluationDocumentRequest revaluationDocumentRequest, @Query("sendforapproval") Boolean sendforapproval, @Header("Idempotency-Key") String key);

    @DELETE("/revaluationsv2/{revaluationid}.json")
    Object deleteRevaluation(@Path("revaluationid") String revaluationId);

    /**
     * Uses updatedinc without the showDeleted flag, and filters by fromdate and agent code
     * instead.
     */
    @GET("/userturnover.json")
    List<UserTurnover> getUserTurnovers(@Query("fromdate") String fromDate, @Query("agentcode") String agentCode, @Query("updatedinc") int updatedInc);

    @GET("/users.json")
    List<User> getUsers(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @GET("/agentpricelists.json")
    List<AgentPriceList> getAgentPriceLists(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @GET("/pricelistproducts.json")
    List<PriceListProduct> getPriceListProducts(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    /**
     * Both ids are substituted by name into the path, so their order in the argument list does not
     * matter, but a null for either fails the call.
     */
    @PUT("/pricelistproducts/{productid}/{pricelistid}.json")
    PriceListProduct putPriceListProduct(@Path("productid") String productId, @Path("pricelistid") String priceListId, @Body Map<String, Object> param);

    @POST("/pricelistproducts.json")
    PriceListProduct postPriceListProduct(@Body Map<String, Object> param);

    @GET("/customkpiheads.json")
    List<CustomKpiHead> getCustomKpiHeads(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @GET("/customkpis.json")
    List<CustomKpiModel> getCustomKpis(@Query("updatedinc") int updatedInc, @Query("fromdate") String fromDate, @Query("showDeleted") boolean showDeleted, @Query("divisionid") String divisionId);

    /**
     * closed is boxed, so passing null leaves the closed filter out and lets open and closed tasks
     * alike be returned.
     */
    @GET("/tasks.json")
    List<TaskModel> getTasks(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("divisionid") String divisionId, @Query("salespointid") String salesPointId, @Query("closed") Boolean closed);

    @POST("/tasks.json")
    Object postTask(@Body TaskModel task);

    // POST SHARED PRICE LISTS
    @POST("/sharedpricelists.json")
    Object postSharedPriceList(@Body SharedPriceList sharedPriceList);

    // GET AND POST PRICE LIST TEMPLATES
    @GET("/sharedpricelisttemplates.json")
    List<PriceListTemplate> getPriceListTemplates(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);

    /**
     * The create is a POST to the same path that getPriceListTemplates reads.
     */
    @POST("/sharedpricelisttemplates.json")
    Object postPriceListTemplate(@Body PriceListTemplate priceListTemplate);

    // DELETE PRICE LIST TEMPLATE
    @DELETE("/sharedpricelisttemplates/{templateid}.json")
    Object deletePriceListTemplate(@Path("templateid") String templateId);

    // POST SAMPLE DATA
    @POST("/account/sampledata.json")
    Object postSampleData(@Body Map params);

    // DELETE ALL DATA IN ACCOUNT
    @DELETE("/account/deletealldata.json")
    Object deleteAllData(@Query("passwordencoded") String passwordencoded);

    /**
     * Takes the same updatedinc and showDeleted pair as the other list reads.
     */
    @GET("/teams.json")
    List<Team> getTeams(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted);

    @POST("/visits.json")
    VisitDocument postVisitDocument(@Body VisitDocument visitDocument);

    /**
     * The whole VisitDocument is sent as the body, with its id repeated in the path;
     * postVisitDocument above creates one without an id.
     */
    @PUT("/visits/{visitid}.json")
    VisitDocument putVisitDocument(@Path("visitid") String visitId, @Body VisitDocument visitDocument);

    /**
     * deleted is a boxed Boolean standing where other reads use showDeleted; a null value omits
     * it.
     */
    @GET("/historyphotos.json")
    List<HistoryPhoto> getHistoryPhotos(@Query("from") String from, @Query("updatedinc") int updatedInc, @Query("deleted") Boolean deleted);

    /**
     * Filtered by price list like getProducts and getPrices; a null priceListId is dropped from
     * the query.
     */
    @GET("/productsuperpositions.json")
    List<ProductSuperPosition> getProductSuperPositions(@Query("updatedinc") int updatedInc, @Query("showDeleted") boolean showDeleted, @Query("pricelistid") String priceListId);
}
