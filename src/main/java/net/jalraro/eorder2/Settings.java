package net.jalraro.eorder2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.jalraro.eorder2.data.preferences.LogInPreferences;
import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.entity.data.Credentials;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.Utils;

/**
 * The device's own settings, kept in SharedPreferences: the server URL and the list of known
 * servers, login status, device id, last user and agent code, last sync and app version, the
 * developer view flag, and the values Settings serves from the server's settings (web preview
 * URLs, GCM project number, photo tag rules, credit warning line).
 */
public class Settings {

    /**
     * Login state stored by afterLogin and LogOutTask. Null from getLoginStatus means never set.
     */
    public enum LogInStatus {
        LOGGED_IN, NOT_LOGGED
    }

    /**
     * SharedPreferences file of these settings.
     */
    public static final String PREF_NAME = "app_settings";
    /**
     * Key of the server URL. The value is the API root and ends with "/", e.g.
     * "http://127.0.0.1:8080/v1/".
     */
    public static final String PREF_SERVER_URL = "server_url";
    public static final String PREF_STORAGE_URL = "storage_url";
    public static final String PREF_INVOICES_URL = "invoices_url";
    private static final String PREF_SERVER_URLS = "server_urls";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_LOGIN_STATUS = "login_status";
    private static final String PREF_LAST_USER = "last_user";
    private static final String PREF_LAST_AGENT_CODE = "last_agent_code";
    private static final String PREF_LAST_SYNC = "last_sync";
    private static final String PREF_LAST_VERSION = "last_version";
    private static final String PREF_DEVELOPER_VIEW = "developer_view";
    private static final String PREF_GCM_PROJECT_NUMBER = "gcm_project_number";
    private static final String PREF_PRODUCT_URL = "product_web_preview_url";
    private static final String PREF_SALES_POINT_URL = "sales_point_web_preview_url";
    private static final String PREF_AGENT_CREDIT_URL = "agent_credit_web_preview_url";
    private static final String PREF_MAX_PHOTO_TAGS = "max_photo_tags";
    private static final String PREF_PHOTO_TAG_MANDATORY = "photo_tag_mandatory";
    private static final String PREF_CREDIT_BALANCE_RED_LINE = "credit_balance_red_line";

    /**
     * The server used until another one is set: the app's own web address (the one
     * SettingsFragment links to) in the form Utils.createUrl gives.
     */
    private static final String DEFAULT_SERVER_URL = "http://www.salesapp.example/v1/";

    /** The customer invoices service's endpoint (scheme and host) used until another one is set. */
    private static final String DEFAULT_INVOICES_URL = "http://sanitextstdataexchange.eorder.eu";

    private static final String SERVER_URLS_SEPARATOR = "\n";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private final Context context;
    private final SharedPreferences prefs;
    private LogInPreferences ownLogInPreferences;

    public Settings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The application's LogInPreferences, so that both share one cached user. Outside a
     * SalesApplication (which builds its LogInPreferences first) a private instance is used.
     */
    public LogInPreferences getLogInPrefs() {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof SalesApplication) {
            LogInPreferences applicationPrefs = ((SalesApplication) applicationContext).getLogInPreferences();
            if (applicationPrefs != null) {
                return applicationPrefs;
            }
        }
        if (ownLogInPreferences == null) {
            ownLogInPreferences = new LogInPreferences(context);
        }
        return ownLogInPreferences;
    }

    // region Server

    /**
     * The API root every client builds its requests on, ending with "/".
     */
    public String getServerUrl() {
        return prefs.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * Stores the API root; a missing trailing "/" is added. Clients already built keep the old
     * URL until they are rebuilt (ObjectManager.restart, SalesApplication.restartServerConector).
     */
    public void setServer(String serverUrl) {
        prefs.edit().putString(PREF_SERVER_URL, withTrailingSlash(serverUrl)).commit();
    }

    /**
     * The file storage's endpoint (scheme, host and port), or null for the storage client's own.
     */
    public String getStorageUrl() {
        return prefs.getString(PREF_STORAGE_URL, null);
    }

    public void setStorageUrl(String storageUrl) {
        prefs.edit().putString(PREF_STORAGE_URL, storageUrl).commit();
    }

    /**
     * The customer invoices service's endpoint (scheme, host and port, no trailing "/").
     */
    public String getInvoicesUrl() {
        return prefs.getString(PREF_INVOICES_URL, DEFAULT_INVOICES_URL);
    }

    public void setInvoicesUrl(String invoicesUrl) {
        prefs.edit().putString(PREF_INVOICES_URL, invoicesUrl).commit();
    }

    /**
     * The remembered servers in the order they were added; the current server alone when none
     * was added.
     */
    public String[] getServerUrls() {
        List<String> urls = readServerUrls();
        if (urls.isEmpty()) {
            return new String[]{getServerUrl()};
        }
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * Remembers a server once; adding a known URL again changes nothing.
     */
    public void addServerUrl(String serverUrl) {
        String url = withTrailingSlash(serverUrl);
        List<String> urls = readServerUrls();
        if (!urls.contains(url)) {
            urls.add(url);
            writeServerUrls(urls);
        }
    }

    public void removeServerUrl(String serverUrl) {
        List<String> urls = readServerUrls();
        if (urls.remove(serverUrl) || urls.remove(withTrailingSlash(serverUrl))) {
            writeServerUrls(urls);
        }
    }

    private List<String> readServerUrls() {
        String stored = prefs.getString(PREF_SERVER_URLS, "");
        List<String> urls = new ArrayList<>();
        if (!Utils.isStringEmpty(stored)) {
            urls.addAll(Arrays.asList(stored.split(SERVER_URLS_SEPARATOR)));
        }
        return urls;
    }

    private void writeServerUrls(List<String> urls) {
        StringBuilder builder = new StringBuilder();
        for (String url : urls) {
            if (builder.length() > 0) {
                builder.append(SERVER_URLS_SEPARATOR);
            }
            builder.append(url);
        }
        prefs.edit().putString(PREF_SERVER_URLS, builder.toString()).apply();
    }

    private static String withTrailingSlash(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    /**
     * The headers the server expects on every call (the same ones EorderREST adds), for web pages
     * opened on the server's host: Device-ID always, the token and User-ID once logged in.
     */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Device-ID", getDeviceId());
        String token = getLogInPrefs().getUserToken();
        if (!Utils.isStringEmpty(token)) {
            headers.put("X-Sanitex-Token", token);
        }
        int userId = getLogInPrefs().getUserId();
        if (userId != 0) {
            headers.put("User-ID", String.valueOf(userId));
        }
        return headers;
    }

    // endregion

    // region Device and login

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public synchronized String getDeviceId() {
        String deviceId = prefs.getString(PREF_DEVICE_ID, null);
        if (Utils.isStringEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Null when no status was ever stored.
     */
    public LogInStatus getLoginStatus() {
        String status = prefs.getString(PREF_LOGIN_STATUS, null);
        if (status == null) {
            return null;
        }
        try {
            return LogInStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setLoginStatus(LogInStatus status) {
        if (status == null) {
            prefs.edit().remove(PREF_LOGIN_STATUS).commit();
        } else {
            prefs.edit().putString(PREF_LOGIN_STATUS, status.name()).commit();
        }
    }

    /**
     * Records a successful login: the user and account go to LogInPreferences, the login name
     * and agent code become the last user and agent code, and the status becomes LOGGED_IN.
     */
    public void afterLogin(Credentials credentials, User user, AccountModel account) {
        getLogInPrefs().setUserData(user);
        getLogInPrefs().setAccountData(account);
        prefs.edit()
                .putString(PREF_LAST_USER, credentials != null ? credentials.userName : (user != null ? user.email : null))
                .putString(PREF_LAST_AGENT_CODE, user != null ? user.agentCode : null)
                .putString(PREF_LOGIN_STATUS, LogInStatus.LOGGED_IN.name())
                .commit();
    }

    /**
     * Forgets the logged-in user: the status becomes NOT_LOGGED and the stored user and account
     * are cleared. The last user and agent code stay, so the next login can tell whether the
     * local data belongs to the same user.
     */
    public void invalidateSavedLogin() {
        getLogInPrefs().clear();
        setLoginStatus(LogInStatus.NOT_LOGGED);
    }

    /**
     * The name the last successful login used; null before the first one.
     */
    public String getLastUser() {
        return prefs.getString(PREF_LAST_USER, null);
    }

    public String getLastAgentCode() {
        return prefs.getString(PREF_LAST_AGENT_CODE, null);
    }

    // endregion

    // region Local state

    /**
     * Null until the first sync finished.
     */
    public Date getLastSync() {
        long time = prefs.getLong(PREF_LAST_SYNC, -1L);
        return time < 0 ? null : new Date(time);
    }

    public void setLastSync(Date lastSync) {
        if (lastSync == null) {
            prefs.edit().remove(PREF_LAST_SYNC).apply();
        } else {
            prefs.edit().putLong(PREF_LAST_SYNC, lastSync.getTime()).apply();
        }
    }

    /**
     * The app version code the last full sync after an update was started for; 0 at first.
     */
    public int getLastVersion() {
        return prefs.getInt(PREF_LAST_VERSION, 0);
    }

    public void setLastVersion(int version) {
        prefs.edit().putInt(PREF_LAST_VERSION, version).apply();
    }

    public boolean isDeveloperView() {
        return prefs.getBoolean(PREF_DEVELOPER_VIEW, false);
    }

    public void setDeveloperView(boolean developerView) {
        prefs.edit().putBoolean(PREF_DEVELOPER_VIEW, developerView).apply();
    }

    /**
     * Pattern for dates shown to the user.
     */
    public String getDateFormat() {
        return DATE_FORMAT;
    }

    /**
     * Pattern for dates with time shown to the user.
     */
    public String getDateTimeFormat() {
        return DATE_TIME_FORMAT;
    }

    /**
     * The currency symbol of the device locale, or an empty string when the locale names no
     * country.
     */
    public String getSessionCurrency() {
        try {
            return Currency.getInstance(Locale.getDefault()).getSymbol();
        } catch (IllegalArgumentException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    // endregion

    // region Values from the server's settings

    /**
     * Keeps the parts of the server's settings that this class serves. Null is ignored.
     */
    public void saveSettingsFromApi(SettingsModel settings) {
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        putOrRemove(editor, PREF_GCM_PROJECT_NUMBER, settings.gcmProjectNumber);
        putOrRemove(editor, PREF_PRODUCT_URL, settings.productWebPreviewUrl);
        putOrRemove(editor, PREF_SALES_POINT_URL, settings.salesPointWebPreviewUrl);
        putOrRemove(editor, PREF_AGENT_CREDIT_URL, settings.agentCreditWebPreviewUrl);
        putOrRemove(editor, PREF_CREDIT_BALANCE_RED_LINE,
                settings.creditBalanceRedLine == null ? null : settings.creditBalanceRedLine.toPlainString());
        editor.putInt(PREF_MAX_PHOTO_TAGS, settings.maxPhotoTags);
        editor.putBoolean(PREF_PHOTO_TAG_MANDATORY, settings.isPhotoTagMandatory);
        editor.apply();
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    /**
     * Null or empty when the server sent none.
     */
    public String getGCMProjectNumber() {
        return prefs.getString(PREF_GCM_PROJECT_NUMBER, null);
    }

    public void invalidateGcmProjectNumber() {
        prefs.edit().remove(PREF_GCM_PROJECT_NUMBER).apply();
    }

    /**
     * The product preview page: the server's product preview URL followed by the product id.
     * Empty when the server sent no URL.
     */
    public String getProductUrl(String productId) {
        return makeWebPreviewUrl(prefs.getString(PREF_PRODUCT_URL, null), productId);
    }

    /**
     * The sales point preview page, built like getProductUrl.
     */
    public String getSalesPointUrl(String salesPointId) {
        return makeWebPreviewUrl(prefs.getString(PREF_SALES_POINT_URL, null), salesPointId);
    }

    /**
     * The agent credit page as sent by the server; empty when none.
     */
    public String getAgentCreditUrl() {
        String url = prefs.getString(PREF_AGENT_CREDIT_URL, null);
        return url == null ? "" : url;
    }

    private static String makeWebPreviewUrl(String baseUrl, String id) {
        if (Utils.isStringEmpty(baseUrl)) {
            return "";
        }
        return baseUrl + (id == null ? "" : Uri.encode(id));
    }

    /**
     * How many tags a photo may have; -1 (no limit) when the server sent no positive limit.
     */
    public int getMaxPhotoTags() {
        int max = prefs.getInt(PREF_MAX_PHOTO_TAGS, 0);
        return max > 0 ? max : -1;
    }

    public boolean isPhotoTagMandatory() {
        return prefs.getBoolean(PREF_PHOTO_TAG_MANDATORY, false);
    }

    /**
     * Available credit at or below this value is shown as a warning; zero when the server sent
     * none.
     */
    public BigDecimal getCreditBalanceRedLine() {
        String value = prefs.getString(PREF_CREDIT_BALANCE_RED_LINE, null);
        if (Utils.isStringEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    // endregion
}
