/*
 * OkHttp-based JsonTransport that posts a JSON string and returns the reply body as text. Each
 * instance attaches its own tag to its requests, so cancel can stop them through
 * HttpClients.cancelCallsByTag on the client built for the latest request. The cancelled flag ties
 * the two paths together: cancel sets it, executeRequest checks it before and after the network
 * call, and a finished call sets it too. As a result, once a request has finished, a later request
 * on the same instance throws and a later cancel returns false.
 */
package com.eldato.model;

import org.json.JSONObject;
import com.eldato.android.util.HttpClients;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

class HttpJsonTransport implements JsonTransport {

	private static long nextTagId = 1l;
	private static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");

	/**
	 * Tags count up from 1 across all instances; for example, the third transport created uses
	 * wsTag-3.
	 */
	private final String tag = "wsTag-" + (nextTagId++);
	private volatile boolean cancelled;

	private volatile okhttp3.OkHttpClient client;
    private String cookieHeader;

	@Override
	public boolean cancel() {
		boolean didCancel = false;
		if (!cancelled) {
			cancelled = true;
			// With no client yet, nothing has been sent, so setting the flag alone counts as
			// cancelling. The flag then makes the next executeRequest throw before sending.
			didCancel = client == null || HttpClients.cancelCallsByTag(client, tag);
		}
		return didCancel;
	}

    @Override
    public void setCookieHeader(String cookieHeader) {
        this.cookieHeader = cookieHeader;
    }

	@Override
	public String sendRequest(JSONObject noValue) throws IOException {
		// A null object becomes an empty string, not a null payload, so the request is still a
		// POST. The GET branch below is never reached from this path.
		return this.executeRequest(noValue == null ? "" : noValue.toString(),
				"application/json; charset=\"utf-8\"");
	}

	private String executeRequest(String payload, String mimeType) throws IOException {
		// A fresh client is derived from the authorized client for each request, with a 5 second
		// connect timeout and 120 second read and write timeouts. It is stored in the volatile
		// field so cancel on another thread can reach it.
		client = HttpClients.getAuthorizedClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

		okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                .header("Content-Type", mimeType == null ? "application/x-www-form-urlencoded" : mimeType)
                .header("Accept",
				"gzip,text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5")
                .url(this.cookieHeader)
                .tag((Object) tag);

		if (payload == null) {
			request.get();
		} else {
			request.post(okhttp3.RequestBody.create(JSON_MEDIA_TYPE, payload));
		}

		okhttp3.Response response;
		okhttp3.Request build = request.build();
		// Checked after building the request, so a cancel that arrives before the call starts
		// throws here without any network traffic.
		if (cancelled) {
			throw new IOException("Request cancelled by user.");
		}
		try {
			response = client.newCall(build).execute();
		} catch (IOException e) {
			// An IOException caused by cancelCallsByTag is reported as a user cancel; any other
			// IOException is rethrown as is.
			if (cancelled) {
				throw new IOException("Request cancelled by user.");
			} else {
				throw e;
			}
		}
		// Marking the call as done makes a later cancel return false instead of reporting that it
		// stopped a finished request.
		cancelled = true; // "finish" the call

		// Non-2xx replies close the response before throwing. The detail holds the status message
		// and code, for example Not Found followed by Response code: 404.
		if (!response.isSuccessful()) {
			String detail = response.message() != null ? response.message() : "";
			detail = detail + "\nResponse code: " + response.code();
			response.close();

			throw new IOException(detail);
		}

		return response.body().string();
	}
}
