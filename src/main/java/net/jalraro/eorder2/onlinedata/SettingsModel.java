/*
 * Holds one settings payload as a Jackson data object, with each public field bound by
 * @JsonProperty to a JSON key taken from the public string constants declared first. Because of
 * that binding, the key on the wire comes from the constant's string, not from the Java field
 * name. Unknown keys are skipped instead of making the read fail. Most flags are primitive
 * booleans read and written through the custom BooleanJsonDeserializer and BooleanJsonSerializer
 * pair, while a few are Boolean objects so that a missing key can stay null. There are no methods,
 * so callers read and set the fields directly.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.BooleanObjJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanObjJsonSerializer;

/**
 * Represents handled JSON data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsModel {
    /**
     * These strings are the exact JSON keys, and Jackson matches them exactly, case included, by
     * default. Changing one changes which key is read and written. Since the constants are public,
     * the string and any code that uses the same name must change together.
     */
    public static final String FIELD_JSON_ENABLE_EXPIRING_TASK_REPORT = "enableexpiringtaskreport";
    public static final String FIELD_JSON_MANDATORY_ANDROID_APP_VERSION = "mandatoryandroidappversion";
    /**
     * The constant is named for a red line but the key is creditbalancewarning. Only the key
     * string decides what is matched.
     */
    public static final String FIELD_JSON_CREDIT_BALANCE_RED_LINE = "creditbalancewarning";
    public static final String FIELD_JSON_IS_PUBLIC = "ispublicaccount";
    public static final String FIELD_JSON_IS_GPS_MANDATORY = "isgpsmandatory";
    public static final String FIELD_JSON_WEB_APP_DIRECT_LOGIN_URL = "webappdirectloginurl";
    public static final String FIELD_JSON_AGENT_CREDIT_WEB_PREVIEW_URL = "agentcreditwebpreviewurl";
    public static final String FIELD_JSON_PRODUCT_WEB_PREVIEW_URL = "productwebpreviewurl";
    public static final String FIELD_JSON_SALES_POINT_WEB_PREVIEW_URL = "salespointwebpreviewurl";
    /**
     * Keys with the FIELD_JSON_FUNCTION_ prefix do not all carry flags: the two Intercom keys hold
     * strings and manufacturercodes holds a list, so check the bound field for the value type.
     */
    public static final String FIELD_JSON_FUNCTION_INTERCOM_API_KEY = "intercomandroidapikey";
    public static final String FIELD_JSON_FUNCTION_INTERCOM_APP_ID = "intercomappid";
    public static final String FIELD_JSON_FUNCTION_TASKS = "enabletasks";
    public static final String FIELD_JSON_FUNCTION_VISIT = "enablevisit";
    public static final String FIELD_JSON_FUNCTION_WEB_INFO = "enablewebinfo";
    public static final String FIELD_JSON_FUNCTION_CASH_RECEIPT = "enablecashreceipt";
    public static final String FIELD_JSON_FUNCTION_RETURN_DOCUMENT = "enablereturndocument";
    public static final String FIELD_JSON_FUNCTION_REVALUATION_DOCUMENT = "enablerevaluationdocument";
    public static final String FIELD_JSON_SHOW_REVALUATION_WINDOW = "showrevaluationwindow";
    public static final String FIELD_JSON_FUNCTION_SURVEYS = "enablesurveys";
    public static final String FIELD_JSON_FUNCTION_ORDER_DOCUMENTS = "enableorders";
    public static final String FIELD_JSON_PURCHASED_CATALOG_NAME = "purchasedcatalogname";
    public static final String FIELD_JSON_PURCHASED_CATALOG_COLOR = "purchasedcatalogcolor";
    public static final String FIELD_JSON_FUNCTION_CLIENT_STOCK = "enableclientstockfunctionality";
    public static final String FIELD_JSON_FUNCTION_MANUFACTURER_USER = "manufactureruser";
    public static final String FIELD_JSON_FUNCTION_MANUFACTURER_CODES = "manufacturercodes";
    public static final String FIELD_JSON_FUNCTION_CLIENT_PROMOTIONS_WINDOW = "enableclientpromotionswindow";
    public static final String FIELD_JSON_FUNCTION_CLIENT_PHOTOS = "enableclientphotos";
    public static final String FIELD_JSON_DEFAULT_CHECK_STOCK = "defaultcheckstock";
    public static final String FIELD_JSON_FUNCTION_MANDATORY_VISIT = "mandatoryvisit";
    public static final String FIELD_JSON_AUTO_FILL_SURVEY = "autofillsurvey";
    public static final String FIELD_JSON_FUNCTION_FULFILMENT_WINDOW = "enablefulfilmentwindow";
    public static final String FIELD_JSON_SHOW_MISDELIVERED_CATALOG = "showmisdeliveredcatalog";
    public static final String FIELD_JSON_SHOW_FULFILMENT_CATEGORY_TREE = "showfulfilmentcategorytree";
    public static final String FIELD_JSON_FUNCTION_PROMOTIONS_WINDOW = "enablepromotionswindow";
    /**
     * This key uses underscores, unlike the others, and must be sent exactly like this to bind.
     */
    public static final String FIELD_JSON_GCM_PROJECT_NUMBER = "gcm_project_number";
    public static final String FIELD_JSON_FUNCTION_ADVANCED_LOGGING = "advancedlogging";
    public static final String FIELD_JSON_FUNCTION_AGENT_CREDIT = "enableagentcreditwindow";
    public static final String FIELD_JSON_FUNCTION_OOS_DOCUMENT = "enableoosdocument";
    public static final String FIELD_JSON_FUNCTION_PRICE_CHECK_DOCUMENT = "enablepricecheckdocument";
    public static final String FIELD_JSON_SUPPORTED_PRICE_LIST_REPORT_LANGUAGES = "supportedpricelistreportlanguages";
    public static final String FIELD_JSON_FUNCTION_ALLOW_PIN_PHOTO = "allowpinphoto";
    public static final String FIELD_JSON_FUNCTION_AUTO_UPDATE = "autoupdate";
    public static final String FIELD_JSON_FUNCTION_PRICE_LIST_SHARING = "allowpricelistsharing";
    public static final String FIELD_JSON_FUNCTION_SEND_ALL_DOCS_ON_VISIT_END= "sendalldocumentsonvisitend";
    public static final String FIELD_JSON_SHOW_PERSONAL_TASKS_WINDOW = "showpersonaltaskswindow";
    public static final String FIELD_JSON_FUNCTION_MANDATORY_TASKS = "mandatorytasks";
    public static final String FIELD_JSON_FUNCTION_SPECIAL_TASK_CREATOR = "specialtaskcreator";
    public static final String FIELD_JSON_IS_PHOTO_TAG_MANDATORY = "isphototagmandatory";
    public static final String FIELD_JSON_FUNCTION_ALLOW_CUSTOM_PHOTO_TAGS = "allowcustomphototags";
    public static final String FIELD_JSON_FUNCTION_LISTED_FORMS = "enablelistedforms";
    public static final String FIELD_JSON_FUNCTION_REVALUATION_REASONS = "enablerevaluationreasons";
    public static final String FIELD_JSON_MAX_PHOTO_TAGS = "maxphototags";
    public static final String FIELD_JSON_SHOW_MORE_SALES_POINT_INFO_IN_LIST = "showmoresalespointinfoinlist";
    public static final String FIELD_JSON_SHOW_TURNOVER_WITH_VAT = "showturnoverwithvat";
    public static final String FIELD_JSON_SHOW_OFFERS_CATALOG = "showofferscatalog";
    public static final String FIELD_JSON_SHOW_DASHBOARD_WINDOW = "showdashboardwindow";

    /**
     * A primitive int, so a missing key leaves 0 and a reader cannot tell a missing value from an
     * explicit zero.
     */
    @JsonProperty(FIELD_JSON_MANDATORY_ANDROID_APP_VERSION) public int mandatoryAndroidAppVersion;
    /**
     * Stored as BigDecimal so a decimal amount such as 150.50 is kept exactly with its scale. It
     * stays null when the key is missing, so readers must check for null before comparing.
     */
    @JsonProperty(FIELD_JSON_CREDIT_BALANCE_RED_LINE) public BigDecimal creditBalanceRedLine;
    /**
     * Primitive boolean flags start as false, so a feature missing from the payload reads as off.
     * The custom deserializer runs only for keys that are actually present.
     */
    @JsonProperty(FIELD_JSON_IS_PUBLIC) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isPublic;
    /**
     * The four URL strings are kept as given, with no format check, and stay null when their keys
     * are missing.
     */
    @JsonProperty(FIELD_JSON_WEB_APP_DIRECT_LOGIN_URL) public String webAppDirectLoginUrl;
    @JsonProperty(FIELD_JSON_AGENT_CREDIT_WEB_PREVIEW_URL) public String agentCreditWebPreviewUrl;
    @JsonProperty(FIELD_JSON_PRODUCT_WEB_PREVIEW_URL) public String productWebPreviewUrl;
    @JsonProperty(FIELD_JSON_SALES_POINT_WEB_PREVIEW_URL) public String salesPointWebPreviewUrl;
    /**
     * Uses the same specialtaskcreator key as the user record. Each class binds it on its own, so
     * the two values are independent copies.
     */
    @JsonProperty(FIELD_JSON_FUNCTION_SPECIAL_TASK_CREATOR) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isSpecialTaskCreator;

    @JsonProperty(FIELD_JSON_IS_GPS_MANDATORY) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isGpsMandatory;
    @JsonProperty(FIELD_JSON_IS_PHOTO_TAG_MANDATORY) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isPhotoTagMandatory;
    @JsonProperty(FIELD_JSON_FUNCTION_TASKS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isTaskFunctionEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_VISIT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isVisitEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_WEB_INFO) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isWebInfoFunctionEnabled ;
    @JsonProperty(FIELD_JSON_FUNCTION_CASH_RECEIPT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isCashReceiptEnabled ;
    @JsonProperty(FIELD_JSON_FUNCTION_RETURN_DOCUMENT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isReturnDocumentFunctionEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_REVALUATION_DOCUMENT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isRevaluationDocumentFunctionEnabled;
    /**
     * This window flag is stored separately from the revaluation document flag above, so one can
     * be true while the other is false.
     */
    @JsonProperty(FIELD_JSON_SHOW_REVALUATION_WINDOW) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowRevaluationWindow;
    @JsonProperty(FIELD_JSON_FUNCTION_ORDER_DOCUMENTS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isOrderDocumentFunctionEnabled ;
    /**
     * Catalog name and color are free strings. No format is checked for the color.
     */
    @JsonProperty(FIELD_JSON_PURCHASED_CATALOG_NAME) public String purchasedCatalogName;
    @JsonProperty(FIELD_JSON_PURCHASED_CATALOG_COLOR) public String purchasedCatalogColor ;
    @JsonProperty(FIELD_JSON_FUNCTION_CLIENT_STOCK) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isClientStockFunctionEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_MANUFACTURER_USER) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isManufacturerUser;
    /**
     * Null, not empty, when the key is missing, so code that loops over it needs a null check. An
     * explicit empty array gives an empty list.
     */
    @JsonProperty(FIELD_JSON_FUNCTION_MANUFACTURER_CODES) public List<String> manufacturerCodes;
    @JsonProperty(FIELD_JSON_FUNCTION_CLIENT_PROMOTIONS_WINDOW) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isClientPromotionWindowEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_CLIENT_PHOTOS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isClientPhotosEnabled;
    /**
     * The key defaultcheckstock is stored in isAlwaysCheckStock. Renaming the field does not
     * change the JSON key.
     */
    @JsonProperty(FIELD_JSON_DEFAULT_CHECK_STOCK) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAlwaysCheckStock ;
    /**
     * No flag here is checked against another. For example, mandatoryvisit true with enablevisit
     * false is kept exactly as sent.
     */
    @JsonProperty(FIELD_JSON_FUNCTION_MANDATORY_VISIT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isVisitMandatory;
    /**
     * A Boolean object handled by the BooleanObjJsonDeserializer and BooleanObjJsonSerializer
     * pair, so it has three states: true, false, or null for a missing key. Unboxing it into a
     * boolean while it is null throws NullPointerException.
     */
    @JsonProperty(FIELD_JSON_AUTO_FILL_SURVEY) @JsonDeserialize(using = BooleanObjJsonDeserializer.class) @JsonSerialize(using = BooleanObjJsonSerializer.class) public Boolean autoFillSurvey;
    @JsonProperty(FIELD_JSON_FUNCTION_FULFILMENT_WINDOW) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isFulfilmentWindowFunctionEnabled;
    @JsonProperty(FIELD_JSON_SHOW_MISDELIVERED_CATALOG) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowMisdeliveredCatalog;
    @JsonProperty(FIELD_JSON_SHOW_FULFILMENT_CATEGORY_TREE) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowFulfilmentCategoryTree;
    @JsonProperty(FIELD_JSON_FUNCTION_PROMOTIONS_WINDOW) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isPromotionWindowEnabled ;
    /**
     * Kept as a String, so the value is not parsed as a number here.
     */
    @JsonProperty(FIELD_JSON_GCM_PROJECT_NUMBER) public String gcmProjectNumber;
    @JsonProperty(FIELD_JSON_FUNCTION_ADVANCED_LOGGING) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAdvancedLogging;
    @JsonProperty(FIELD_JSON_FUNCTION_AGENT_CREDIT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAgentCreditEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_INTERCOM_API_KEY) public String intercomAndroidApiKey;
    @JsonProperty(FIELD_JSON_FUNCTION_INTERCOM_APP_ID) public String intercomAppId;
    @JsonProperty(FIELD_JSON_FUNCTION_MANDATORY_TASKS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isMandatoryTasks;
    @JsonProperty(FIELD_JSON_FUNCTION_REVALUATION_REASONS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isRevaluationReasons;
    @JsonProperty(FIELD_JSON_FUNCTION_OOS_DOCUMENT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isOOSDocumentEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_PRICE_CHECK_DOCUMENT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isPriceCheckDocumentEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_SURVEYS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isSurveysFunctionEnabled;
    /**
     * Like manufacturerCodes, this list is null when the key is missing, and its element strings
     * are not checked.
     */
    @JsonProperty(FIELD_JSON_SUPPORTED_PRICE_LIST_REPORT_LANGUAGES) public List<String> supportedPriceListReportLanguages;
    @JsonProperty(FIELD_JSON_FUNCTION_ALLOW_PIN_PHOTO) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAllowedPinPhoto;
    @JsonProperty(FIELD_JSON_FUNCTION_AUTO_UPDATE) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isAutoUpdate;
    @JsonProperty(FIELD_JSON_FUNCTION_PRICE_LIST_SHARING) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isPriceListSharingEnabled;
    /**
     * The field says Finish while the key says end. The wire name comes only from the constant.
     */
    @JsonProperty(FIELD_JSON_FUNCTION_SEND_ALL_DOCS_ON_VISIT_END) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isSendAllDocumentsOnVisitFinish;
    @JsonProperty(FIELD_JSON_SHOW_PERSONAL_TASKS_WINDOW) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowPersonalTasksWindow;
    @JsonProperty(FIELD_JSON_FUNCTION_ALLOW_CUSTOM_PHOTO_TAGS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isCustomPhotoTagsFunctionEnabled;
    @JsonProperty(FIELD_JSON_FUNCTION_LISTED_FORMS) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isListedFormsEnabled;
    /**
     * A primitive int that defaults to 0 when missing. No range is enforced, so a negative value
     * is kept as sent.
     */
    @JsonProperty(FIELD_JSON_MAX_PHOTO_TAGS) public int maxPhotoTags;
    @JsonProperty(FIELD_JSON_SHOW_OFFERS_CATALOG) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowOffersCatalog;
    @JsonProperty(FIELD_JSON_SHOW_MORE_SALES_POINT_INFO_IN_LIST) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowMoreSalesPointInfoInList;
    @JsonProperty(FIELD_JSON_SHOW_TURNOVER_WITH_VAT) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public boolean isShowTurnoverWithVat;
    /**
     * A Boolean object, so a missing key leaves null and callers must check for null before
     * unboxing.
     */
    @JsonProperty(FIELD_JSON_SHOW_DASHBOARD_WINDOW) @JsonDeserialize(using = BooleanJsonDeserializer.class) @JsonSerialize(using = BooleanJsonSerializer.class) public Boolean isShowDashboardWindow;
    /**
     * Like autoFillSurvey, a nullable Boolean read through the object serializer pair. Null means
     * the payload carried no value.
     */
    @JsonProperty(FIELD_JSON_ENABLE_EXPIRING_TASK_REPORT) @JsonDeserialize(using = BooleanObjJsonDeserializer.class) @JsonSerialize(using = BooleanObjJsonSerializer.class) public Boolean isExpiringTaskReportEnabled;

}
