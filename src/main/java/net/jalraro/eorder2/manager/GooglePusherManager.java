/*
 * Registers the device with Google Cloud Messaging for the project number in the application
 * settings, then reports the registration id to the backend. The constructor and
 * startIfNotYetStarted call init. init reuses the id stored in a private SharedPreferences file
 * unless it is missing, was stored under another app version code, or belongs to another project
 * number. In that case restart registers on a background thread, and onPostExecute sends the id
 * through EorderREST. A stored flag records whether the backend accepted the id, so a later start
 * can retry the upload.
 */
package net.jalraro.eorder2.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.dialog.GooglePlayStoreInstallDialog;
import net.jalraro.eorder2.entity.data.GCMRegistrationData;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;

public class GooglePusherManager {

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging googleCloudMessaging;
	private final GCMPreferencesManager preferencesManager;
	private final SalesApplication application;
	/**
	 * Holds the last id read from preferences or returned by registration. The value sent to the
	 * backend is read from preferences instead.
	 */
	private String registrationId;
	/**
	 * The project number last used; it is compared with the settings value to notice a change.
	 */
	private String gcmProjectNumber;

	public GooglePusherManager(SalesApplication application) {
		this.application = application;
		this.preferencesManager = new GCMPreferencesManager(application);
		init();		
	}
	
	public void startIfNotYetStarted(){
		String gcmProjectNumber = application.getSettings().getGCMProjectNumber();
		// With no project number, the stored GCM data and the settings value are cleared and
		// nothing is registered.
		if (gcmProjectNumber == null || gcmProjectNumber.isEmpty()) {
			invalidate();
			return;
		} else if (this.gcmProjectNumber!= null && !gcmProjectNumber.equals(this.gcmProjectNumber)){
			//If project number was changed - restart
			restart();
			// A changed number starts a new registration, and its completion sends the id, so the
			// send check below is skipped.
			return;
		} else {
			init();
		}
		
		// Runs after init, so an id that is already stored but was never accepted by the backend
		// gets sent again.
		if (!preferencesManager.isRegistrationIdSendedToApi()){
			sendGCMDataToApi();
		}
	}
	
	/**
	 * Registers again only if no stored registration id is available for the current project number
	 */
	private void init(){
		String gcmProjectNumber = application.getSettings().getGCMProjectNumber();
    	this.gcmProjectNumber = gcmProjectNumber;

    	// checkPlayServices may show an install dialog on the current activity. If it returns
    	// false, nothing is registered.
    	if (gcmProjectNumber != null && !gcmProjectNumber.isEmpty() && checkPlayServices()) {
        	registrationId = preferencesManager.getRegistrationId();
        	
			// A stored id is reused only if it exists for the current app version code and the
			// same project number; otherwise a new one is requested.
			if (registrationId == null || registrationId.isEmpty() || !gcmProjectNumber.equals(preferencesManager.getProjectNumber())){
				restart();
			}
	    }
	}
	
	private void restart(){
		if (checkPlayServices()){
    		MLog.i(this, "GCM registerInBackground");
			// Re-read from settings because startIfNotYetStarted calls restart directly after the
			// number changed.
			gcmProjectNumber = application.getSettings().getGCMProjectNumber();
    		registerInBackground();
		}
	}
	
	private void registerInBackground() {
		// The register call blocks on the network, so it runs in doInBackground. onPostExecute
		// then runs on the main thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					MLog.i(this, "AsyncTask try catch started");
					// The messaging client is created on first use and reused by later
					// registrations.
					if (googleCloudMessaging == null) {
						googleCloudMessaging = GoogleCloudMessaging.getInstance(application);
					}
					MLog.i(this, "Initialised Google Cloud Messaging");
					registrationId = googleCloudMessaging.register(gcmProjectNumber);
					MLog.i(this, "Device registered, registration ID=" + registrationId);
					msg = "Device registered, registration ID=" + registrationId;
					preferencesManager.storeRegistrationId(registrationId);
					// The project number is stored with the id so that init can tell whether the
					// id matches the current settings.
					preferencesManager.storeProjectNumber(gcmProjectNumber);
				} catch (IOException ex) {
					// A network failure leaves the stored preferences untouched; the error ends up
					// only in the returned message.
					msg = "Error :" + ex.getMessage();
				} catch (SecurityException ex) {
					msg = "Error :" + ex.getMessage();
					CrashReporter.sendException(ex);
				}
				MLog.i(this, "AsyncTask try catch finish with msg: " + msg);
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				MLog.i(this, "AsyncTask OnPostExecute");
				// Called whatever the outcome. After a failed registration the stored id may be
				// missing, and sendGCMDataToApi then makes no request.
				sendGCMDataToApi();
			}

		}.execute(null, null, null);
	}

	private void sendGCMDataToApi() {
		Settings settings = application.getSettings();
		GCMRegistrationData regData = new GCMRegistrationData();
		regData.setUserId(settings.getLogInPrefs().getUserId());
		regData.setToken(settings.getLogInPrefs().getUserToken());
		regData.setGcmRegistrationId(preferencesManager.getRegistrationId());
		MLog.i(this, "Registration data with gcmRegistrationId: " + preferencesManager.getRegistrationId());

		// A user id of 0 stops here: nothing is sent and the sent flag keeps its old value.
		if (regData.getUserId() == 0) {
			return;
		}
		
		// The request goes out only when both the login token and the stored registration id are
		// non-empty.
		if (regData.getToken() != null && !regData.getToken().isEmpty() && regData.getGcmRegistrationId() != null && !regData.getGcmRegistrationId().isEmpty()) {
				
				application.getObjectManager().getEorderREST().putGcmRegistrationId(regData.getGcmRegistrationId(), 
						new EorderREST.OnLoadingFinishedListener<Object>() {

							@Override
							public void onDataLoaded(Object data) {
								// startIfNotYetStarted reads this flag and skips the upload while
								// it is true.
								preferencesManager.setRegistrationIdSendedToApi(true);
							}

							@Override
							public void onErrorWhileLoading(RequestException ex) {
								// Recording false makes the next startIfNotYetStarted try the
								// upload again.
								preferencesManager.setRegistrationIdSendedToApi(false);
								ex.printStackTrace();
							}

						});
			
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);
		// Any result other than SUCCESS returns false. For user-recoverable errors it first shows
		// a dialog if an activity is in front, and any exception from the dialog is swallowed.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (application.getCurrentActivity()!=null){
					try{
						GooglePlayStoreInstallDialog dialog = new GooglePlayStoreInstallDialog(application.getCurrentActivity());
						dialog.showDialog();
					} catch (Exception ex){
						
					}
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Reset invalid data.
	 */
	public void invalidate(){
		application.getSettings().invalidateGcmProjectNumber();
		// Clears every key in the GCM file: the id, app version, project number and sent flag.
		preferencesManager.getGCMPreferences().edit().clear().commit();
	}

	public static String getGcmRegistrationId(Context context){
		// Builds a new preferences wrapper, so callers without a manager still get the id checked
		// against the app version.
		return new GCMPreferencesManager(context).getRegistrationId();
	}
	
	/**
	 * Wraps the private preferences file that holds the registration id, the app version code it
	 * was stored under, the project number and the sent flag. Every write uses a blocking commit.
	 */
	private static class GCMPreferencesManager {
		private final String GCM_PREFERENCES_NAME = "gcm_preferences";
		private final String PREF_APP_VERSION = "app_version";
		private final String PREF_REGISTRATION_ID = "reg_id";
		private final String PREF_IS_REGISTRATION_ID_SENDED_TO_API = "is_registration_id_sended_to_api";
		private final String PREF_PROJECT_NUMBER = "project_number";
		private final Context context;
		
		private GCMPreferencesManager(Context context) {
			this.context = context;
		}
		
		private boolean isRegistrationIdSendedToApi(){
			return getGCMPreferences().getBoolean(PREF_IS_REGISTRATION_ID_SENDED_TO_API, false);
		}
		
		private void setRegistrationIdSendedToApi(boolean isSendedToApi){
			SharedPreferences preferences = getGCMPreferences();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREF_IS_REGISTRATION_ID_SENDED_TO_API, isSendedToApi);
			editor.commit();
		}
		
		private void storeRegistrationId(String registrationId) {
			SharedPreferences preferences = getGCMPreferences();
			int appVersion = getAppVersion(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_REGISTRATION_ID, registrationId);
			editor.putInt(PREF_APP_VERSION, appVersion);
			editor.commit();
		}
		
		private String getRegistrationId() {
			final SharedPreferences preferences = getGCMPreferences();
			String registrationId = preferences.getString(PREF_REGISTRATION_ID, "");
			if (registrationId.isEmpty()) {
				return null;
			}

			// Using MIN_VALUE as the default makes an id with no stored version count as outdated.
			int registeredVersion = preferences.getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			// For example, an id stored at versionCode 12 and read after an update to 13 returns
			// null, which forces a new registration.
			if (registeredVersion != currentVersion) {
				return null;
			}
			
			return registrationId;
		}
		
		private void storeProjectNumber(String projectNumber) {
			SharedPreferences.Editor editor = getGCMPreferences().edit();
			editor.putString(PREF_PROJECT_NUMBER, projectNumber);
			editor.commit();
		}
		
		private String getProjectNumber() {
			return getGCMPreferences().getString(PREF_PROJECT_NUMBER, null);
		}
		
		private SharedPreferences getGCMPreferences() {
			return context.getSharedPreferences(GCM_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		
		private int getAppVersion(Context context) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				return packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// Turns the checked lookup exception into an unchecked one, so callers need no
				// handling.
				throw new RuntimeException("Could not get package name: " + e);
			}
		}
	}
}
