/*
 * Adds the server API layer on top of the generic HTTP helpers. A request is built with
 * createEorderApiPost, which adds the API headers to the base JSON post, then sent through
 * executeRequest, checked with validateResponse and decoded with parseJsonValue. The server
 * address, token, user id and device id come from the application's Settings, which the
 * constructor caches.
 */
package net.jalraro.eorder2.onlinedata.dao;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.exception.JSONParsingException;
import net.jalraro.eorder2.exception.ResponseReadingException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.exception.UnauthorizedException;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.EorderApiErrorResponseHandler;
import net.jalraro.eorder2.util.Utils;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.CoreProtocolPNames;

public abstract class BaseEorderApiOnlineDao extends BaseOnlineDao{

	private final static String LOG_TAG =  BaseEorderApiOnlineDao.class.getSimpleName();
	protected final SalesApplication application;
	protected final Settings settings;

	public BaseEorderApiOnlineDao(Context context) {
		super(context);
		// The context's application must be a SalesApplication, or this cast throws
		// ClassCastException. Settings is fetched once, but the token, ids and URL are read
		// through it on each call rather than stored here.
		application = (SalesApplication) context.getApplicationContext();
		settings = application.getSettings();
	}

	protected String getToken(){
		return settings.getLogInPrefs().getUserToken();
	}

	protected String getRootUrl(){
		return settings.getServerUrl();
	};


	protected int getAccountId() {
		return settings.getLogInPrefs().getAccountId();
	}

	protected String getDomain(){
		return Utils.cropUrl(settings.getServerUrl());
	}


	protected SalesApplication getSalesApplication(){
		return ((SalesApplication)context.getApplicationContext());
	}
	/**
	 * Used for creating full url for connecting to server
	 * @param url - API suffix
	 * @return - full url 
	 */
	protected String makeFullUrl(String url){
		// No separator is inserted, so the root URL and the suffix together must supply exactly
		// one slash at the join.
		return  getRootUrl() + url;
	}

	/**
	 * Excecutes request, and throws general exceptions  - ServerException
	 * @param uriRequest
	 * @return HTTP response
	 * @throws ServerException
	 */
	protected HttpResponse executeRequest(HttpUriRequest uriRequest) throws ServerException {
		// Any HTTP status comes back as a normal response. Only transport failures are turned into
		// ServerException here, each carrying the failed request.
		try {
			MLog.d(LOG_TAG, uriRequest.getURI().toURL().toExternalForm() + "");
			return getConnector().execute(uriRequest);
		} catch (IllegalArgumentException e) {
			ServerException se = new ServerException(e);
			se.setRequest(uriRequest);
			throw se;
		}catch (IllegalStateException e){
			ServerException se = new ServerException(e);
			se.setRequest(uriRequest);
			throw se;
		} catch (ConnectTimeoutException e){
			ServerException se = new ServerException(context.getString(R.string.timout_message));
			se.setRequest(uriRequest);
			throw se;
		} catch (IOException e) {
			ServerException se = new ServerException(e);
			se.setRequest(uriRequest);
			throw se;
		}
	}

	protected void validateResponse(HttpResponse response, HttpRequest request)throws ServerException, ResponseReadingException,
              JSONParsingException, UnauthorizedException {
		// All status and error-body checks are delegated to the handler. Callers run this before
		// reading the body as a success payload, as sendDocument does.
		EorderApiErrorResponseHandler.handleEorderApiErrorResponse(response,request);
	}


	protected HttpPost createEorderApiPost(String url, String jsonObject) throws ServerException{
		try {
			HttpPost post = createPost(url, jsonObject);
			addHeadersForEorderApi(post, getToken());
			return post;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ServerException("Not Able to encode the data");
		}
	}

	/**
	 * Adds necesssary header for API request
	 * @param httpMessage
	 * @param token
	 */
	protected void addHeadersForEorderApi(AbstractHttpMessage httpMessage, String token){
		// A null or empty token leaves out the header, and a user id of 0 is skipped below.
		// addHeader appends, so calling this twice on one message duplicates every header.
		if (token != null && !token.isEmpty()){
			httpMessage.addHeader("X-Sanitex-Token", token);
		}

		int userId = settings.getLogInPrefs().getUserId();

		if (userId != 0){
			httpMessage.addHeader("User-ID", userId +"");
		}
		httpMessage.addHeader("Device-ID", settings.getDeviceId());
		// This is set as a request parameter rather than a header. It reads "eOrderSalesApp/"
		// followed by the app's version name.
		httpMessage.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "eOrderSalesApp/" + Utils.getAppVersionName(context));
	}



	/**
	 * Helper method for parsing json object
	 * @param jsonString - String to parse
	 * @param clazz - resulting class
	 * @return - deserialized object
	 * @throws JSONParsingException - in case that unexpect is thrown
	 */
	protected<T> T parseJsonValue(String jsonString, Class<T> clazz) throws JSONParsingException{
		try {
			// One shared ObjectMapper from Utils does all parsing. Any IOException, including
			// malformed JSON, becomes a JSONParsingException whose message carries the target
			// class name and the whole raw string.
			return Utils.getObjectMapper().readValue(jsonString, clazz);
		} catch (IOException e) {
			e.printStackTrace();
			throw new JSONParsingException(e.getMessage()+ "clazz: "+clazz.getSimpleName() + " JsonString: "+ jsonString);
		}
	}
}
