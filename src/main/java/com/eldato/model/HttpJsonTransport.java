package com.eldato.model;

import org.json.JSONObject;
import com.eldato.android.util.HttpClients;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

class HttpJsonTransport implements JsonTransport {

	private static long nextTagId = 1l;
	private static final b.t JSON_MEDIA_TYPE = b.t.a("application/json; charset=utf-8");

	/**
	 * Each instance gets its own tag, e.g. "wsTag-1", "wsTag-2", so cancelling affects only this
	 * transport's calls.
	 */
	private final String tag = "wsTag-" + (nextTagId++);
	private boolean cancelled;

	private b.u client;
    private String cookieHeader;

	/**
	 * Only the first cancel attempts anything. Later calls, and calls made after a request has
	 * finished, return false.
	 */
	@Override
	public boolean cancel() {
		boolean didCancel = false;
		if (!cancelled) {
			cancelled = true;
			didCancel = HttpClients.cancelCallsByTag(client, tag);
		}
		return didCancel;
	}

    @Override
    public void setCookieHeader(String cookieHeader) {
        this.cookieHeader = cookieHeader;
    }

	@Override
	public String sendRequest(JSONObject noValue) throws IOException {
		// A null body is sent as an empty string.
		return this.executeRequest(noValue == null ? "" : noValue.toString(),
				"application/json; charset=\"utf-8\"");
	}

	private String executeRequest(String payload, String mimeType) throws IOException {
		client = HttpClients.getAuthorizedClient().x()
                .a(5, TimeUnit.SECONDS)
                .b(120, TimeUnit.SECONDS)
                .c(120, TimeUnit.SECONDS)
                .a();

		b.x.a_2 request = new b.x.a_2()
                .a("Content-Type", mimeType == null ? "application/x-www-form-urlencoded" : mimeType)
                .a("Accept",
				"gzip,text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5")
                .a(this.cookieHeader)
                .a((Object) tag);

		if (payload == null) {
			request.a();
		} else {
			request.a(b.y.a(JSON_MEDIA_TYPE, payload));
		}

		b.z response;
		b.x build = request.b();
		try {
			response = client.a(build).b();
		} catch (IOException e) {
			if (cancelled) {
				throw new IOException("Request cancelled by user.");
			} else {
				throw e;
			}
		}
		// Marking the call done turns a later cancel() into a no-op that returns false.
		cancelled = true; // "finish" the call

		if (!response.c()) {
			String detail = response.d() != null ? response.d() : "";
			detail = detail + "\nResponse code: " + response.b();

			throw new IOException(detail);
		}

		return response.g().e();
	}
}
