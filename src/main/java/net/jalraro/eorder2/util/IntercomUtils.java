/*
 * Turns user actions in the sales app into analytics events. Each method of the nested Event class
 * pairs one fixed event name with attributes read from the entities it is given, then passes both
 * to one of the logEvent overloads. Most of these methods add a "date" attribute from a formatter
 * built during that call. Many replace a missing identifier with the text "N/A", so the key is
 * still recorded. The outer class also holds the attribute key strings for users and companies.
 */
package net.jalraro.eorder2.util;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.data.preferences.LogInPreferences;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.entity.data.TaskDocument;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.entity.data.TaskResultDocument;
import net.jalraro.eorder2.entity.data.VisitDocument;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.onlinedata.BasicPhoto;

public class IntercomUtils {
    private static final String LOG_TAG = IntercomUtils.class.getSimpleName();
    /**
     * Pattern for every "date" attribute: a four-digit year, then month and day, then hours on a
     * 24-hour clock, minutes and seconds. The SimpleDateFormat(String) constructor renders it in
     * the device's default locale and time zone.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static String PRICING_PLAN_DEMO = "demo";

    public static String API_KEY_STAGING = "YOUR_INTERCOM_API_KEY";
    public static String APP_ID_STAGING = "YOUR_INTERCOM_APP_ID";

    /**
     * Keys for user-level attributes. Several values repeat among the company keys below ("name",
     * "created_at", "updated_at", "phone", "is_deleted"), so a key string alone does not tell a
     * user attribute from a company attribute.
     */
    public static String USER_ATTRIBUTE_NAME = "name";
    public static String USER_ATTRIBUTE_CREATED_AT = "created_at";
    public static String USER_ATTRIBUTE_UPDATED_AT = "updated_at";
    public static String USER_ATTRIBUTE_COMPANIES = "companies";
    public static String USER_ATTRIBUTE_USER_NAME = "user_name";
    public static String USER_ATTRIBUTE_SERVER = "server";
    public static String USER_ATTRIBUTE_PHONE = "phone";
    public static String USER_ATTRIBUTE_IS_ADMIN = "is_admin";
    public static String USER_ATTRIBUTE_DELETED = "is_deleted";
    public static String USER_ATTRIBUTE_IS_ACCOUNT_OWNER = "accountowner";

    public static String COMPANY_ATTRIBUTE_ID = "id";
    public static String COMPANY_ATTRIBUTE_NAME = "name";
    public static String COMPANY_ATTRIBUTE_CREATED_AT = "created_at";
    public static String COMPANY_ATTRIBUTE_UPDATED_AT = "updated_at";
    public static String COMPANY_ATTRIBUTE_PLAN = "plan";
    public static String COMPANY_ATTRIBUTE_EMAIL = "email";
    public static String COMPANY_ATTRIBUTE_PHONE = "phone";
    public static String COMPANY_ATTRIBUTE_ADDRESS = "address";
    public static String COMPANY_ATTRIBUTE_SOURCE = "source";
    public static String COMPANY_ATTRIBUTE_DELETED = "is_deleted";

    public static String COMPANY_ATTRIBUTE_TRIAL_ENDS = "trial_ends_at";
    public static String COMPANY_ATTRIBUTE_PAY_FOR_USERS = "pay_for_users";
    public static String COMPANY_ATTRIBUTE_REGISTERED_USERS = "registered_users";

    public static void initializeUser(final SalesApplication salesApplication)
    {

    }

    private static Map<String, Object> getUserAttributes(SalesApplication salesApplication) {

        LogInPreferences prefs = salesApplication.getSettings().getLogInPrefs();

        Map<String, Object> userKeys = new HashMap<>();

        prefs.getUser();
        prefs.getAccount();

        return userKeys;
    }

    public static void resetClient()
    {

    }

    public static void openGCMMessage()
    {

    }

    public static void initializeIntercom(SalesApplication salesApplication) {

    }

    /**
     * The three overloads take the attributes as nothing, as a map, or as Pair varargs. Event
     * methods use the map form when keys are added conditionally or in a loop, and the Pair form
     * for a short fixed list.
     */
    public static void logEvent(String eventName) {

    }

    public static void logEvent(String eventName, Map<String, Object> data) {

    }

    public static void logEvent(String eventName, Pair<String, Object>... attributes) {

    }

    public static void displayConversationList()
    {

    }

    /**
     * Each method maps one action to a fixed event name. The recorded strings sometimes differ
     * from the method names: updatedClient sends "edited client", foundClientOnMap sends "find
     * client on map", and sentOrder sends "created order". Match recorded events by the string,
     * not the method name.
     */
    public static class Event {
        public static void startedEmpty() {
            logEvent("started empty");
        }

        public static void startedWithSampleData() {
            logEvent("started with sample data");
        }

        public static void deletedSampleData() {
            logEvent("deleted sample data");
        }

        public static void viewedTour() {
            logEvent("viewed tour");
        }

        public static void openedAdvancedSettingsWindow() {
            logEvent("opened advanced settings");
        }

        public static void clickedSyncRetry() {
            // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
            // thread-safe, is shared between threads. The methods below follow the same pattern.
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            // TreeMap keeps the keys sorted, so attributes iterate alphabetically whatever order
            // they are put in.
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));

            logEvent("clicked sync retry", attributesMap);
        }

        public static void startedFullResync() {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));

            logEvent("started full resync", attributesMap);
        }

        /**
         * A null exception means the sync succeeded. In that case successful is true, and
         * status_code and exception_type are both "N/A". With an exception, successful is false
         * and the code and type come from it, so the map's values mix a Boolean, Strings and
         * whatever getStatusCode and getType return.
         */
        public static void finishedSync(RequestException e) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("successful", e == null);
            attributesMap.put("status_code",  e != null ? e.getStatusCode() : "N/A");
            attributesMap.put("exception_type",  e != null ? e.getType() : "N/A");

            logEvent("finished sync", attributesMap);
        }

        public static void pressedFormFillingSend(FormFilling formFilling) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            // Both the filling and its id are checked. If either is null, formfillingid is
            // recorded as "N/A" rather than left out.
            if (formFilling != null && formFilling.getFormFillingId() != null) {
                attributesMap.put("formfillingid", formFilling.getFormFillingId());
            } else {
                attributesMap.put("formfillingid", "N/A");
            }

            logEvent("Pressed formfilling send", attributesMap);
        }

        public static void startedSendingFormfilling(FormFilling formFilling) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            if (formFilling != null && formFilling.getFormFillingId() != null) {
                attributesMap.put("formfillingid", formFilling.getFormFillingId());
            } else {
                attributesMap.put("formfillingid", "N/A");
            }

            logEvent("Started sending formfilling", attributesMap);
        }

        /**
         * e must be non-null, because its message is read without a check, while formFilling is
         * still guarded. Compared with the overload below, this one adds "message" and logs an
         * event name without "Retrying."
         */
        public static void failedToSendFormFilling(Exception e, FormFilling formFilling) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("message", e.getMessage());

            if (formFilling != null && formFilling.getFormFillingId() != null) {
                attributesMap.put("formfillingid", formFilling.getFormFillingId());
            } else {
                attributesMap.put("formfillingid", "N/A");
            }

            logEvent("Failed to send formfilling", attributesMap);
        }

        /**
         * Records only the date and formfillingid, with no exception details, under an event name
         * that announces a retry.
         */
        public static void failedToSendFormFilling(FormFilling formFilling) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            if (formFilling != null && formFilling.getFormFillingId() != null) {
                attributesMap.put("formfillingid", formFilling.getFormFillingId());
            } else {
                attributesMap.put("formfillingid", "N/A");
            }

            logEvent("Failed to send formfilling. Retrying.", attributesMap);
        }

        /**
         * Uses the same null-means-success convention as finishedSync and adds the exception
         * message. For example, a null e with a filling whose id is null gives successful=true and
         * "N/A" for status_code, exception_type, message and formfillingid.
         */
        public static void retrySendFormFilling(RequestException e, FormFilling formFilling) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("successful", e == null);
            attributesMap.put("status_code",  e != null ? e.getStatusCode() : "N/A");
            attributesMap.put("exception_type",  e != null ? e.getType() : "N/A");
            attributesMap.put("message",  e != null ? e.getMessage() : "N/A");
            if (formFilling != null && formFilling.getFormFillingId() != null) {
                attributesMap.put("formfillingid", formFilling.getFormFillingId());
            } else {
                attributesMap.put("formfillingid", "N/A");
            }

            logEvent("Retrying sending formfilling", attributesMap);
        }

        public static void startedSendingTaskResult(TaskResultDocument taskResultDocument) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            // The id sits in a nested TaskResult field, so the document, its TaskResult and
            // taskResultId are checked in that order. Any null among them records "N/A".
            if (taskResultDocument != null && taskResultDocument.getTaskResult() != null && taskResultDocument.getTaskResult().taskResultId != null) {
                attributesMap.put("taskresultid", taskResultDocument.getTaskResult().taskResultId);
            } else {
                attributesMap.put("taskresultid", "N/A");
            }

            logEvent("Started sending taskresult", attributesMap);
        }

        public static void pressedTaskResultSend(TaskResultDocument taskResultDocument) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            if (taskResultDocument != null && taskResultDocument.getTaskResult() != null && taskResultDocument.getTaskResult().taskResultId != null) {
                attributesMap.put("taskresultid", taskResultDocument.getTaskResult().taskResultId);
            } else {
                attributesMap.put("taskresultid", "N/A");
            }

            logEvent("Pressed taskresult send", attributesMap);
        }

        /**
         * As in the form-filling variant, e must be non-null and this overload adds "message". The
         * document chain is still null-guarded.
         */
        public static void failedToSendTaskResult(Exception e, TaskResultDocument taskResultDocument) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("message", e.getMessage());
            if (taskResultDocument != null && taskResultDocument.getTaskResult() != null && taskResultDocument.getTaskResult().taskResultId != null) {
                attributesMap.put("taskresultid", taskResultDocument.getTaskResult().taskResultId);
            } else {
                attributesMap.put("taskresultid", "N/A");
            }

            logEvent("Failed to send taskresult", attributesMap);
        }

        public static void failedToSendTaskResult(TaskResultDocument taskResultDocument) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            if (taskResultDocument != null && taskResultDocument.getTaskResult() != null && taskResultDocument.getTaskResult().taskResultId != null) {
                attributesMap.put("taskresultid", taskResultDocument.getTaskResult().taskResultId);
            } else {
                attributesMap.put("taskresultid", "N/A");
            }

            logEvent("Failed to send taskresult. Retrying.", attributesMap);
        }

        /**
         * Task-result counterpart of retrySendFormFilling. It records the same attributes, with
         * taskresultid in place of formfillingid.
         */
        public static void retrySendTaskResult(RequestException e, TaskResultDocument taskResultDocument) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("successful", e == null);
            attributesMap.put("status_code",  e != null ? e.getStatusCode() : "N/A");
            attributesMap.put("exception_type",  e != null ? e.getType() : "N/A");
            attributesMap.put("message",  e != null ? e.getMessage() : "N/A");
            if (taskResultDocument != null && taskResultDocument.getTaskResult() != null && taskResultDocument.getTaskResult().taskResultId != null) {
                attributesMap.put("taskresultid", taskResultDocument.getTaskResult().taskResultId);
            } else {
                attributesMap.put("taskresultid", "N/A");
            }

            logEvent("Retrying sending taskresult", attributesMap);
        }

        public static void clearedData() {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));

            logEvent("cleared data", attributesMap);
        }

        /**
         * Logs the event name "started sync", not a name derived from the method.
         */
        public static void syncedDataManually() {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));

            logEvent("started sync", attributesMap);
        }

        public static void openedBillingPage() {
            logEvent("opened billing page");
        }

        public static void changedProductsListView() {
            logEvent("changed products list view");
        }

        public static void foundClientOnMap() {
            logEvent("find client on map");
        }

        public static void mailedToClient() {
            logEvent("mailed to client");
        }

        public static void calledToClient() {
            logEvent("called to client");
        }

        public static void updatedClient() {
            logEvent("edited client");
        }

        public static void createdClient() {
            logEvent("created client");
        }

        public static void searchedClient() {
            logEvent("searched client");
        }

        public static void sortedClients() {
            logEvent("sorted clients");
        }

        public static void filteredSalesPointsByVisits() {
            logEvent("filtered salespoins by visits");
        }

        public static void pinnedGpsToSalesPoint() {
            logEvent("pinned gps");
        }

        /**
         * Passes a single pair through the varargs overload. A null id goes through as the pair's
         * value.
         */
        public static void sentOrder(String id) {
            logEvent("created order",
                new Pair<String, Object>("order id", id));
        }

        /**
         * salesPoint and client must be non-null, since their ids are read without a check.
         * Address and name are added only when present, so the map holds three to five entries. No
         * date is recorded here, unlike createdDraftOOS.
         */
        public static void createdDraftOrder(String orderId, SalesPoint salesPoint, Client client) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("order id", orderId);
            attributesMap.put("salespoint id", salesPoint.getSalesPointId());
            attributesMap.put("client id", client.getClientId());
            if (salesPoint.getAddress() != null) {
                attributesMap.put("address", salesPoint.getAddress());
            }
            if (client.getName() != null) {
                attributesMap.put("name", client.getName());
            }

            logEvent("created draft order", attributesMap);
        }

        /**
         * Unlike createdDraftOrder, a missing address or name is recorded as "N/A", so each call
         * yields the same five keys.
         */
        public static void createdDraftOOS(SalesPoint salesPoint, Client client) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("salespoint id", salesPoint.getSalesPointId());
            attributesMap.put("client id", client.getClientId());
            attributesMap.put("address", salesPoint.getAddress() != null ? salesPoint.getAddress() : "N/A");
            attributesMap.put("name", client.getName() != null ? client.getName() : "N/A");

            logEvent("created draft oos", attributesMap);
        }

        /**
         * order and orderProduct must be non-null. The "product name" key appears only when the
         * name is non-null.
         */
        public static void addedProductToOrder(Order order, OrderProduct orderProduct) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("order id", order.getDocumentId());
            attributesMap.put("product id", orderProduct.getProductId());
            if (orderProduct.getName() != null) {
                attributesMap.put("product name", orderProduct.getName());
            }

            logEvent("added product to order", attributesMap);
        }

        public static void tookOrderSignature(String id) {
            logEvent("took order signature",
                new Pair<String, Object>("order id", id));
        }

        public static void changedOrderDeliveryDate(String id) {
            logEvent("changed order delivery date",
                new Pair<String, Object>("order id", id));
        }

        public static void scannedBarcode() {
            logEvent("scanned barcode");
        }

        public static void sentFormFilling(FormFilling formFilling) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            // Passes four pairs through the varargs overload. formFilling itself must be non-null,
            // while each of its three ids falls back to "N/A".
            logEvent("sent form filling", 
                new Pair<String, Object>("date", formater.format(new Date())),
                new Pair<String, Object>("salespoint id", formFilling.getSalesPointId() != null ? formFilling.getSalesPointId() : "N/A"),
                new Pair<String, Object>("formfilling id", formFilling.getFormFillingId() != null ? formFilling.getFormFillingId() : "N/A"),
                new Pair<String, Object>("form id", formFilling.getFormId() != null ? formFilling.getFormId() : "N/A"));
        }

        /**
         * clientPhotoDocument, metaData and photo must all be non-null. Tags are joined with ", "
         * using each element's toString; for example, tags a and b give "a, b".
         */
        public static void sentPhoto(ClientPhotoDocument clientPhotoDocument, final PhotosMetaData metaData, final BasicPhoto photo) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("document id", clientPhotoDocument.getDocumentId());
            attributesMap.put("salespoint id", clientPhotoDocument.getSalesPointId());
            if (metaData.getNote() != null) {
                attributesMap.put("comment", metaData.getNote());
            }
            if (!Utils.isCollectionEmpty(metaData.getTags())) {
                attributesMap.put("tags", TextUtils.join(", ", metaData.getTags()));
            }
            // Each URL gets a numbered key starting at 1, so three URLs give image1, image2 and
            // image3. Because the map is a TreeMap, with ten or more URLs image10 sorts between
            // image1 and image2.
            if (Utils.isCollectionEmpty(photo.getUrls())) {
            } else {
                int i = 1;
                for (String photoUrl : photo.getUrls()) {
                    attributesMap.put("image" + i, photoUrl);
                    i++;
                }
            }

            logEvent("sent photo", attributesMap);
        }

        /**
         * The task's taskId is recorded under "document id". getTask() is called several times and
         * must return non-null each time.
         */
        public static void sentTask(TaskDocument taskDocument) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("document id", taskDocument.getTask().taskId);
            attributesMap.put("salespoint id", taskDocument.getSalesPointId());
            if (taskDocument.getTask().title != null) {
                attributesMap.put("title", taskDocument.getTask().title);
            }
            if (Utils.isCollectionEmpty(taskDocument.getTask().imageUrls)) {
            } else {
                int i = 1;
                for (String photoUrl : taskDocument.getTask().imageUrls) {
                    attributesMap.put("image" + i, photoUrl);
                    i++;
                }
            }

            logEvent("sent task", attributesMap);
        }

        public static void startedTakingTaskResultPicture() {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));

            logEvent("started taking taskresult picture", attributesMap);
        }

        /**
         * A null taskResult gives "N/A". A non-null one with a null taskResultId stores null under
         * taskresultid, which a TreeMap accepts as a value.
         */
        public static void tookTaskResultPicture(TaskResult taskResult, String imageLocation) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("taskresultid", taskResult != null ? taskResult.taskResultId : "N/A");
            attributesMap.put("imgurl", imageLocation != null ? imageLocation : "N/A");

            logEvent("took taskresult picture", attributesMap);
        }

        public static void sentTaskResultPicture(TaskResult taskResult, String imageURL) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("taskresultid", taskResult != null ? taskResult.taskResultId : "N/A");
            attributesMap.put("imgurl", imageURL != null ? imageURL : "N/A");

            logEvent("sent taskresult picture", attributesMap);
        }

        public static void startedTakingFormFillingPicture() {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));

            logEvent("started taking formfilling picture", attributesMap);
        }

        /**
         * The image location comes from the Intent extra "img_location". A non-null Intent without
         * that extra stores null, since getStringExtra returns null for a missing key.
         */
        public static void tookFormFillingPicture(FormFilling formFilling, Intent data) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("formfillingid", formFilling != null ? formFilling.getFormFillingId() : "N/A");
            attributesMap.put("imgurl", data != null ? data.getStringExtra("img_location") : "N/A");

            logEvent("took formfilling picture", attributesMap);
        }

        /**
         * Unlike tookFormFillingPicture, formFilling is not null-checked here and must be
         * non-null.
         */
        public static void sentFormFilingPicture(FormFilling formFilling, String imageURL) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("formfillingid", formFilling.getFormFillingId());
            attributesMap.put("imgurl", imageURL != null ? imageURL : "N/A");

            logEvent("sent formfilling picture", attributesMap);
        }

        /**
         * Requires a non-null document and TaskResult. value is recorded as "comment" when
         * non-null, tags are joined with ", ", and image URLs are numbered image1, image2 and so
         * on, as in sentPhoto.
         */
        public static void sentTaskResult(TaskResultDocument taskResultDocument) {
            final SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT);

            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("date", formater.format(new Date()));
            attributesMap.put("document id", taskResultDocument.getTaskResult().taskResultId);
            attributesMap.put("salespoint id", taskResultDocument.getSalesPointId());
            if (taskResultDocument.getTaskResult().value != null) {
                attributesMap.put("comment", taskResultDocument.getTaskResult().value);
            }
            if (!Utils.isCollectionEmpty(taskResultDocument.getTaskResult().tags)) {
                attributesMap.put("tags", TextUtils.join(", ", taskResultDocument.getTaskResult().tags));
            }
            if (Utils.isCollectionEmpty(taskResultDocument.getTaskResult().imageUrls)) {
            } else {
                int i = 1;
                for (String photoUrl : taskResultDocument.getTaskResult().imageUrls) {
                    attributesMap.put("image" + i, photoUrl);
                    i++;
                }
            }

            logEvent("sent taskresult", attributesMap);
        }

        /**
         * email is stored even when null. comment is added only when Utils.isStringEmpty returns
         * false for it.
         */
        public static void sharedPriceList(SharedPriceList list) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("email", list.email);
            if (!Utils.isStringEmpty(list.comment)) {
                attributesMap.put("comment", list.comment);
            }

            logEvent("shared pricelist", attributesMap);
        }

        /**
         * title and isPrivate are stored as read, with no "N/A" fallback.
         */
        public static void createdPriceListSharingTemplate(PriceListTemplate template) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("title", template.title);
            attributesMap.put("private", template.isPrivate);

            logEvent("created pricelist template", attributesMap);
        }

        public static void deletedPriceListSharingTemplate() {
            logEvent("deleted pricelist template");
        }

        /**
         * Reads public fields of visitDocument directly. startedVisit and finishedVisit record the
         * same two keys, so only the event name tells a start from a finish.
         */
        public static void startedVisit(VisitDocument visitDocument) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("visit id", visitDocument.visitId);
            attributesMap.put("salespoint id", visitDocument.salesPointId);

            logEvent("started visit", attributesMap);
        }

        public static void finishedVisit(VisitDocument visitDocument) {
            Map<String, Object> attributesMap = new TreeMap<>();
            attributesMap.put("visit id", visitDocument.visitId);
            attributesMap.put("salespoint id", visitDocument.salesPointId);

            logEvent("finished visit", attributesMap);
        }

        public static void createdProduct() {
            logEvent("created product");
        }

        public static void updatedProduct() {
            logEvent("edited product");
        }
    }
}
