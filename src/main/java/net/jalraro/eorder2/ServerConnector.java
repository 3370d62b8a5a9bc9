/*
 * Wraps one RetrofitServerRequest built from the server URL at construction and checks
 * connectivity before a download. Each failure becomes a RequestException: code 5 when the
 * connectivity check fails, and code 1 when the download itself fails.
 */
package net.jalraro.eorder2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.jalraro.eorder2.exception.NoConnectivityException;
import net.jalraro.eorder2.exception.RequestException;

public class ServerConnector {

	private final RetrofitServerRequest retrofitServerRequest;
	private final Context context;
	private final Settings settings;

	public ServerConnector(Context context, Settings settings) {
		// The context must be the SalesApplication instance or this cast throws; the server URL is
		// fixed here for the object's lifetime.
		retrofitServerRequest = new RetrofitServerRequest((SalesApplication) context, settings.getServerUrl());
		this.settings = settings;
		this.context = context;
	}

	public RetrofitServerRequest getRetrofitServerRequest() {
		return retrofitServerRequest;
	}

	private void assertOnline() throws NoConnectivityException {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A missing active network and one that is not connected both count as offline.
		if(networkInfo == null || !networkInfo.isConnected())
			throw new NoConnectivityException();
	}

	public void downloadFile(String documentsDir, String filePath, String fileName) throws RequestException {

		try {
			assertOnline();
		} catch (Exception e) {
			// Any exception from the check is wrapped with code 5, not only
			// NoConnectivityException.
			throw new RequestException(e, 5);
		}

		try {
			retrofitServerRequest.downloadHistorySalesDBFile(documentsDir, filePath, fileName);
		} catch (Exception e) {
			throw new RequestException(e, 1);
		}
	}

}
