/*
 * Posts JSON request bodies through one Apache HttpClient and returns the response body as a
 * string. The client uses a single-connection manager, two-minute timeouts and a custom retry
 * policy. setUrl must be called before webInvoke, which builds a new POST each time and stores it
 * under a lock so abortWebServiceCall can cancel it from another thread. Failures, non-200
 * statuses and aborts all end in JSONCallException, and error text about a missing or expired
 * session also sets a flag in AndroidHelper. getHttpStream is a separate GET path using
 * HttpURLConnection.
 */
package com.eldato.soi.v02.connector.json;

import com.eldato.android.AndroidHelper;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class WebService implements IWebService {

	private static final String LOG_TAG = "Eldato.WebService";

	/**
	 * Milliseconds, used for both the connect and the socket-read timeout.
	 */
	private static final int TIME_OUT = 120000;

	private DefaultHttpClient fHttpClient;

	private String fWebServiceUrl;

	/**
	 * One context is reused for every execute; the retry handler reads the current request from
	 * it.
	 */
	private HttpContext fLocalContext;

	/**
	 * The lock guards creating, aborting and clearing fHttpPost, the state shared with
	 * abortWebServiceCall.
	 */
	private Object fHttpPostLock = new Object();
	private HttpPost fHttpPost = null;
	private boolean fAborted;

	public WebService() {
		SchemeRegistry wSchemeRegistry = new SchemeRegistry();
		wSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		wSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		HttpParams wParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(wParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(wParams, TIME_OUT);
		// This manager holds a single connection, so one instance serves one request at a time.
		SingleClientConnManager wMgr = new SingleClientConnManager(wParams, wSchemeRegistry);
		fHttpClient = new DefaultHttpClient(wMgr, wParams);
		initRetryHandler();
		fLocalContext = new BasicHttpContext();
	}

	/**
	 * Returns true only while a request is stored. fAborted is set before abort so that webInvoke
	 * reports a cancellation rather than an I/O error. Any error from abort is printed and
	 * swallowed.
	 */
	@Override
	public boolean abortWebServiceCall() {
		boolean wRequestAborted = false;
		synchronized (fHttpPostLock) {
			try {
				if (fHttpPost != null) {
					fAborted = true;
					fHttpPost.abort();
					wRequestAborted = true;
				}
			} catch (Throwable wT) {
				System.out.println("Abort error");
				wT.printStackTrace();
			}
		}
		return wRequestAborted;
	}

	@Override
	public void setUrl(String pUrl) {
		fWebServiceUrl = pUrl;
	}

	@Override
	public String webInvoke(JSONObject pJsonObject) throws IOException {
		// A null object sends an empty body.
		return webInvoke(pJsonObject == null ? "" : pJsonObject.toString(),
				"application/json; charset=\"utf-8\"");
	}

	private String webInvoke(String pData, String pContentType) throws IOException {
		String wResult = null;
		HttpResponse wResponse = null;
		// Reset the flag and publish the new request under the lock, so an abort arriving from
		// here on targets this request.
		synchronized (fHttpPostLock) {
			fAborted = false;
			fHttpPost = new HttpPost(fWebServiceUrl);
		}
		fHttpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");

		if (pContentType != null)
			fHttpPost.setHeader("Content-Type", pContentType);
		else
			fHttpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		fHttpPost.setEntity(new StringEntity(pData, "UTF-8"));

		String wAbortText = null;
		try {
			// The flag is checked before sending and again afterwards, so an abort during execute
			// skips status handling even if a response arrived.
			if (!fAborted) {
				wResponse = fHttpClient.execute(fHttpPost, fLocalContext);
			}
			if (!fAborted) {
				if (wResponse == null)
					wAbortText = "Empty response returned on HTTP POST";
				else {
					StatusLine wStatusLine = wResponse.getStatusLine();
					// Only status 200 yields a body. For any other status, its line, such as
					// "HTTP/1.1 500 Internal Server Error", becomes the error text.
					if (wStatusLine.getStatusCode() == HttpStatus.SC_OK) {
						wResult = EntityUtils.toString(wResponse.getEntity(), HTTP.UTF_8);
					} else {
						wAbortText = wStatusLine.toString();
					}
				}
			}
		} catch (ClientProtocolException wE) {
			wAbortText = wE.getMessage();
			if (wAbortText == null)
				wAbortText = (wE).getClass().getName();
		} catch (ParseException wE) {
			wAbortText = wE.getMessage();
			if (wAbortText == null)
				wAbortText = (wE).getClass().getName();
		} catch (IOException wE) {
			wE.printStackTrace();
			wAbortText = wE.getMessage();
			if (wAbortText == null)
				wAbortText = (wE).getClass().getName();
		}

		// An abort takes precedence over any recorded error text.
		if (fAborted)
			throw new JSONCallException("Communications aborted");
		else if (wAbortText != null) {
			// Matching is case-insensitive. "Session Expired" and "SESSION NOT FOUND" both set the
			// flag before the exception is thrown.
			if (wAbortText.toLowerCase().contains("session not found") || wAbortText.toLowerCase().contains("session expired"))
				AndroidHelper.setSessionNotFound(true);
			throw new JSONCallException(wAbortText);
		} else {
			synchronized (fHttpPostLock) {
				fHttpPost = null;
			}
		}
		return wResult;
	}

	/**
	 * Returns the body stream only for a 200 response; any other code disconnects and returns
	 * null. Non-HTTP URLs are rejected before connecting, and any exception during the connection
	 * is replaced by a generic IOException.
	 */
	public InputStream getHttpStream(String urlString) throws IOException {
		InputStream in = null;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				in = httpConn.getInputStream();
			else
				httpConn.disconnect();
		} catch (Exception ex) {
			throw new IOException("Error connecting");
		}
		return in;
	}

	public void clearCookies() {
		fHttpClient.getCookieStore().clear();
	}

	/**
	 * Retries only while executionCount is below 5. A NoHttpResponseException is always retried
	 * and an SSL handshake failure never is. Other failures are retried only when the request
	 * carries no entity, so a POST from webInvoke is retried after a dropped response only.
	 */
	protected void initRetryHandler() {
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				boolean wRetry = false;
				if (executionCount < 5) {
					if (exception instanceof NoHttpResponseException)
						// Retry if the server dropped connection on us
						wRetry = true;
					else if (exception instanceof SSLHandshakeException)
						// Do not retry on SSL handshake exception
						wRetry = false;
					else {
						HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
						wRetry = !(request instanceof HttpEntityEnclosingRequest);
					}
				}
				return wRetry;
			}
		};
		fHttpClient.setHttpRequestRetryHandler(myRetryHandler);
	}
}
