/*
 * Sends one document as JSON to the API URL formed from the root address plus the type suffix, and
 * returns the server's DocumentResponse. An empty payload is reported to the crash reporter but
 * still sent. A 409 reply becomes a built-in success, and any other reply goes through
 * validateResponse before its body is parsed.
 */
package net.jalraro.eorder2.onlinedata.dao;

import android.content.Context;

import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.exception.JSONParsingException;
import net.jalraro.eorder2.exception.NoConnectivityException;
import net.jalraro.eorder2.exception.ResponseReadingException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.exception.UnauthorizedException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class DocumentOnlineDao extends BaseEorderApiOnlineDao {

	private final static String LOG_TAG = DocumentOnlineDao.class.getSimpleName();

	public DocumentOnlineDao(Context c) {
		super(c);
	}

	public DocumentResponse sendDocument(String jsonObjectOfDocument, String type)throws UnauthorizedException,
			ServerException, NoConnectivityException, ResponseReadingException, JSONParsingException {

		MLog.d(LOG_TAG, jsonObjectOfDocument);
		if (Utils.isStringEmpty(jsonObjectOfDocument)){
			CrashReporter.sendException(new IllegalArgumentException("somehow jsonObjectOfDocument is empty in method sendDocument()"));
		}

		// Connectivity is checked before the request is built, so an offline call throws
		// NoConnectivityException without touching the network.
		assertOnline();
		HttpPost httpPost = createEorderApiPost(makeFullUrl(type), jsonObjectOfDocument);
		HttpResponse httpResponse = executeRequest(httpPost);
//        (409) conflict is treated as success
        if(httpResponse.getStatusLine().getStatusCode() == 409) {
            return makeFakeSuccessfulDocumentResponse();
        }
		validateResponse(httpResponse, httpPost);
		String bodyString = ObjectConverter.inputStreamToString(OnlineUtils.getBodyDataFromResponse(httpResponse));
		return parseJsonValue(bodyString, DocumentResponse.class);
	}

    private static DocumentResponse makeFakeSuccessfulDocumentResponse() {
        // Only statusCode 200 and status "success" are set; every other field keeps its default
        // value.
        DocumentResponse documentResponse = new DocumentResponse();
        documentResponse.statusCode = 200;
        documentResponse.status = "success";
        return  documentResponse;
    }
}
