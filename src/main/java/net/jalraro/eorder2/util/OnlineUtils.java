package net.jalraro.eorder2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.exception.ResponseReadingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class OnlineUtils {
    /**
     * Returns the entity stream, wrapped in GZIPInputStream when Content-Encoding is gzip,
     * compared case-insensitively. The caller must close it. Any IOException, including a bad gzip
     * header read in the constructor, becomes ResponseReadingException.
     */
    public static InputStream getBodyDataFromResponse(HttpResponse httpResponse) throws ResponseReadingException {
        InputStream inputStream = null;
        try {
            inputStream = httpResponse.getEntity().getContent();

            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ResponseReadingException(e);
        }

        return inputStream;
    }

    /**
     * Throws RequestException(5) when there is no active network or it is not connected. Returns
     * normally otherwise.
     */
    public static void assertOnline(Context context) throws RequestException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null, otherwise check if we are connected
        boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
        if (!isOnline) {
            throw new RequestException(5);
        }
    }
}
