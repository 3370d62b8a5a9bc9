/*
 * Builds and sends HTTP requests. The create* methods make GET, PUT and POST requests that all get
 * the same two headers and the same connect and read timeouts. getConnector supplies the client
 * that executes them, which subclasses may replace. The default client pairs a thread-safe
 * connection manager with plain sockets on port 80 and the inner TLS socket factory on port 443.
 * That factory's trust manager checks the server certificate's dates and then the system trust
 * store. assertOnline lets callers stop before any request when no network is connected.
 */
package net.jalraro.eorder2.onlinedata.dao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalraro.eorder2.exception.NoConnectivityException;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Abstract class for providing access to the network <br/>
 * [+] connection timout is set to: 30 seconds <br/>
 * [+] read timeout is set to: 30 seconds <br/>
 * [+] custom HttpClient: <br/>
 * [+] - uses ThreadSafeClientConnManager <br/>
 * [+] - SSL: TLS <br/>
 * [+] - uses custom TrustManager <br/>
 *
 */
public abstract class BaseOnlineDao {
	/** timeout */
	private final int CONNECTION_TYMEOUT = 30000;

	/**
	 * Subclasses use this for system services, string resources and the application object.
	 */
	protected final Context context;

public BaseOnlineDao(Context context){
	this.context = context;
}


	protected void assertOnline() throws NoConnectivityException{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connectivityManager.getActiveNetworkInfo();
		 // getActiveNetworkInfo returns null when no network is active at all, so both that case
		 // and an inactive connection raise NoConnectivityException. Only the device's link state
		 // is checked, not whether the server answers.
		 if (active == null || !active.isConnected()){
			 throw new NoConnectivityException();
		 }
	}

	/**
	 * overrider this method to change default connector
	 * @return
	 */
	protected HttpClient getConnector(){
		// Each call builds a brand-new client and connection manager, so connections are not
		// pooled across requests that come through here.
		return getPermissiveHttpClient();
	}

	/**
	 * HttpClient that has custom TrustManager (custom Role) for SSL connection <br/>
	 * TrustRole: the certificate must be time valid and trusted by the system trust store
	 * @return
	 */
	public HttpClient getPermissiveHttpClient(){
		try{
		    // initial SSLContext with JKS for the custom TrustManager
		    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    // Loading with nulls creates an empty key store. It only feeds the SSLSocketFactory
		    // constructor, since trust decisions come from the SSLContext inside the factory.
		    trustStore.load(null, null);
		    SSLSocketFactory sf = new PermissiveSSLSocketFactory(trustStore);
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		    // HTTP connection
		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", sf, 443));
		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		    DefaultHttpClient client = new DefaultHttpClient(ccm, params);
			return client;
		} catch (Exception e) {
			// If building the TLS setup throws for any reason, the exception is swallowed and a
			// DefaultHttpClient with library defaults is returned instead.
			return new DefaultHttpClient();
		}
	}

	/**
	 * Creates HttpGet and adds params to URL.
	 * @param url
	 * @param params that are used for appending to URL
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected HttpGet createGet(String url, NameValuePair ... params) throws UnsupportedEncodingException {
		StringBuilder urlStringBuilder = new StringBuilder(url);
		boolean first = true;
		for (NameValuePair nv : params) {
			// The first pair gets '?' and later pairs get '&'. Only values are URL-encoded, as
			// UTF-8 with a space becoming '+'; names are appended as given. Example: pairs a="x y"
			// and b="2" on url U give U?a=x+y&b=2.
			if (first) {
				urlStringBuilder.append('?');
				first = false;
			} else {
				urlStringBuilder.append('&');
			}
			urlStringBuilder.append(nv.getName()).append('=').append(URLEncoder.encode(nv.getValue(), HTTP.UTF_8));
		}
		HttpGet get = new HttpGet(urlStringBuilder.toString());
		addBaseHeaders(get);
        addTimeOuts(get);
		return get;
	}

    /**
     * Creates HttpGet and adds params to URL, seperated by slash /
     * @param url
     * @param params that are used for appending to URL
     * @return
     * @throws java.io.UnsupportedEncodingException
     */
    protected HttpGet createGetWithParamsInIt(String url, NameValuePair ... params) throws UnsupportedEncodingException {
        StringBuilder urlStringBuilder = new StringBuilder(url);
        // This guarantees one slash before the first name. An empty url throws
        // StringIndexOutOfBoundsException at this point.
        if (urlStringBuilder.charAt(urlStringBuilder.length() - 1) != '/') {
            urlStringBuilder.append("/");
        }

        for (NameValuePair nv : params) {

            urlStringBuilder.append(nv.getName() + "/");
            urlStringBuilder.append(URLEncoder.encode(nv.getValue(), HTTP.UTF_8));
            urlStringBuilder.append("/");
        }
        // Drops the trailing slash left by the loop, or with no params the slash added above.
        // Example: ".../items" with id=5 becomes ".../items/id/5", and with no params it stays
        // ".../items".
        urlStringBuilder.deleteCharAt(urlStringBuilder.length()-1);
        HttpGet get = new HttpGet(urlStringBuilder.toString());
        addBaseHeaders(get);
        addTimeOuts(get);
        return get;
    }

	protected HttpPut createPut(String url, String putBody) throws UnsupportedEncodingException{
		HttpPut httpPut = new HttpPut(url);
		// The body is sent as UTF-8 text, and the Content-Type header added by addBaseHeaders
		// declares it JSON.
		httpPut.setEntity(new StringEntity(putBody, HTTP.UTF_8));
		addBaseHeaders(httpPut);
        addTimeOuts(httpPut);
		return httpPut;
	}

	protected HttpPost createPost(String url, String data) throws UnsupportedEncodingException{
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(data, HTTP.UTF_8));
		addBaseHeaders(httpPost);
        addTimeOuts(httpPost);
		return httpPost;
	}




  protected void addTimeOuts(HttpUriRequest request){
        // Both the connect timeout and the socket read timeout are 30000 ms. They are stored on
        // this request's own params, not on the client.
        HttpConnectionParams.setConnectionTimeout(request.getParams(), CONNECTION_TYMEOUT);
        HttpConnectionParams.setSoTimeout(request.getParams(), CONNECTION_TYMEOUT);
    }

	protected void addBaseHeaders(AbstractHttpMessage httpMessage){
		// These headers go on every request, including GETs that carry no body.
		httpMessage.addHeader("Accept-Encoding", "gzip");
		httpMessage.addHeader("Content-Type","application/json;charset=UTF-8");
	}

	public class PermissiveSSLSocketFactory extends SSLSocketFactory {
		/**
		 * The field initialiser runs before the constructor body. Its NoSuchAlgorithmException is
		 * why the constructor must declare that exception.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public PermissiveSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// system trust store used to verify the server chain
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the platform's default trusted certificates.
			trustManagerFactory.init((KeyStore) null);
			final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

			TrustManager permissiveTrustManager = new X509TrustManager() {
				@Override public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						// The leaf certificate's validity window is checked first, then the chain
						// against the system store. Any failure, including an empty chain, becomes
						// one generic CertificateException without the cause.
						chain[0].checkValidity();
						defaultTrustManager.checkServerTrusted(chain, authType);
					} catch (Exception e) {
						throw new CertificateException("Certificate not valid or trusted.");
					}
				}

				@Override public X509Certificate[] getAcceptedIssuers() { return null; }
			};
			// set the TrustManager to permissiveTrustManager
			sslContext.init(null, new TrustManager[] { permissiveTrustManager }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Both socket paths go through sslContext, so every TLS socket uses the trust manager
			// installed above rather than one built by the superclass from the empty key store.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
