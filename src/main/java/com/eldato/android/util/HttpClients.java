/*
 * Supplies shared OkHttp clients and a small response abstraction over files and network bodies.
 * getClient and getAuthorizedClient build their client lazily on the first call and return the
 * same instance afterwards. Both builders enable TLS 1.2 on pre-Lollipop devices, and the
 * authorized one also adds certificate pins from the flavor provider when it has any. openStream
 * and openUrlString run requests synchronously and wrap the result in an HttpResponse that the
 * caller must close. cancelCallsByTag cancels queued and running calls of a given client by
 * request tag.
 */
package com.eldato.android.util;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.FlavorProvider;
import com.eldato.android.CertificatePinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClients {

    private static OkHttpClient client;
    private static OkHttpClient authorizedClient;

    /**
     * Cancels calls in flight based on a tag the call was made with
     *
     * @param client the okhttp client used to launch the call
     * @param tag    The tag with which the calls were launched with.
     * @return True if at least one request was cancelled, false otherwise.
     */
    public static boolean cancelCallsByTag(OkHttpClient client, String tag) {

        // Returns true when any call matched the tag, even if a cancel did not take effect. When
        // both lists matched, only the queued count is logged.
        boolean success = false;

        int q = 0;

        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(tag)) {
                call.cancel();
                if (!call.isCanceled()) {
                    AppLog.logDebug(String.format(Locale.getDefault(), "Cancel attempted but NOT successful for queued tag: %s", tag));
                }
                q++;
                success = true;
            }
        }

        int r = 0;

        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(tag)) {
                call.cancel();
                if (!call.isCanceled()) {
                    AppLog.logDebug(String.format(Locale.getDefault(), "Cancel attempted but NOT successful for running tag: %s", tag));
                }
                r++;
                success = true;
            }
        }

        if (q == 0 && r == 0) {
            AppLog.logDebug(String.format(Locale.getDefault(), "Cancel NOT successful for tag: %s", tag));
        } else if (q > 0) {
            AppLog.logDebug(String.format(Locale.getDefault(), "Cancel successful (queued %d) for tag: %s", q, tag));
        } else if (r > 0) {
            AppLog.logDebug(String.format(Locale.getDefault(), "Cancel successful (running %d) for tag: %s", r, tag));
        }

        return success;
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized OkHttpClient getClient() {

        if (client == null) {
            client = newClientBuilder().build();
        }

        return client;
    }

    public static synchronized OkHttpClient getAuthorizedClient() {

        if (authorizedClient == null) {
            authorizedClient = newAuthorizedClientBuilder().build();
        }

        return authorizedClient;
    }

    public interface HttpResponse {
        void close() throws IOException;

        InputStream getStream();

        Long getLength();
    }

    public static HttpResponse openUrlString(String url) throws IOException {
        OkHttpClient client = getClient();

        Request request = new Request.Builder().url(url).build();
        // execute blocks until the response headers arrive. Any HTTP status, including error
        // statuses, comes back as a response rather than as an exception.
        Response serverResponse = client.newCall(request).execute();

        return new NetworkResponse(serverResponse);
    }

    public static HttpResponse openStream(URL url) throws IOException {
        // file: URLs are read straight from disk together with the file's length; every other
        // protocol goes through the shared client.
        if (url.getProtocol().equals("file")) {
            File f = new File(url.getPath());
            return new FileResponse(new FileInputStream(f), f.length());
        } else {
            OkHttpClient client = getClient();

            Request request = new Request.Builder().url(url).build();
            Response serverResponse = client.newCall(request).execute();

            return new NetworkResponse(serverResponse);
        }
    }

    private static OkHttpClient.Builder newClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        enableTls12(builder);
        return builder;
    }

    private static OkHttpClient.Builder newAuthorizedClientBuilder() {
        OkHttpClient.Builder builder = newClientBuilder();

        // Without a pinner from the flavor, this client behaves like the plain one.
        CertificatePinner cp = FlavorProvider.getInstance().getCertificatePinner();
        if (cp != null) {
            okhttp3.CertificatePinner.Builder cb = new okhttp3.CertificatePinner.Builder();
            cp.pin(cb);

            builder.certificatePinner(cb.build());
        }

        return builder;
    }

    private static X509TrustManager defaultTrustManager() {
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509 trust manager from the system key store is expected. Anything else
            // throws IllegalStateException, which only enableTls12's broader catch handles.
            // Algorithm or key store errors are printed and null is returned.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException(
                        "Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            trustManager = (X509TrustManager) trustManagers[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }

        return trustManager;
    }

    private static void enableTls12(OkHttpClient.Builder builder) {
        // Only devices before Lollipop get the TLS 1.2 socket factory. CLEARTEXT stays in the
        // connection specs so that plain http URLs still work. Failures are logged, not thrown.
        if (!AndroidApplicationProvider.isLollipop()) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(
                        sc.getSocketFactory()),
                        defaultTrustManager());

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(ConnectionSpec.MODERN_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);

            } catch (Exception exc) {
                AppLog.logTaggedDebug("OkHttpTLSCompat", "Error while setting TLS 1.2");
                exc.printStackTrace();
            }
        }
    }

    /**
     * The length is captured when the file is opened and does not change afterwards.
     */
    public static class FileResponse implements HttpResponse {
        private InputStream stream;
        private long length;

        public FileResponse(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
        }

        @Override
        public InputStream getStream() {
            return stream;
        }

        @Override
        public Long getLength() {
            return length;
        }
    }

    /**
     * The body stream is created on the first getStream call and reused, so repeated calls return
     * the same stream. close shuts the response first and then that stream.
     */
    public static class NetworkResponse implements HttpResponse {
        private Response body;
        private InputStream bodyStream;

        public NetworkResponse(Response body) {
            this.body = body;
        }

        @Override
        public void close() throws IOException {
            body.close();

            if (bodyStream != null) {
                bodyStream.close();
            }
        }

        @Override
        public InputStream getStream() {
            if (bodyStream == null) {
                bodyStream = body.body().byteStream();
            }
            return bodyStream;
        }

        @Override
        public Long getLength() {
            // OkHttp reports -1 when the length is unknown.
            return body.body().contentLength();
        }
    }
}
