package com.eldato.android.util;

import b.e;
import b.g;
import b.k;
import b.u;
import b.x;
import b.z;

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

/**
 * Two shared clients are built lazily and then reused. The authorized one adds certificate pinning
 * when the flavor provides a pinner.
 */
public class HttpClients {

    private static u client;
    private static u authorizedClient;

    /**
     * Cancels calls in flight based on a tag the call was made with
     *
     * @param client the okhttp client used to launch the call
     * @param tag    The tag with which the calls were launched with.
     * @return True if at least one request was cancelled, false otherwise.
     */
    public static boolean cancelCallsByTag(u client, String tag) {

        boolean success = false;

        int q = 0;

        for (e call : client.s().b()) {
            if (call.a().e().equals(tag)) {
                call.c();
                if (!call.d()) {
                    AppLog.logDebug(String.format(Locale.getDefault(), "Cancel attempted but NOT successful for queued tag: %s", tag));
                }
                q++;
                success = true;
            }
        }

        int r = 0;

        for (e call : client.s().c()) {
            if (call.a().e().equals(tag)) {
                call.c();
                if (!call.d()) {
                    AppLog.logDebug(String.format(Locale.getDefault(), "Cancel attempted but NOT successful for running tag: %s", tag));
                }
                r++;
                success = true;
            }
        }

        // q counts matches from the first list and r from the second. When both are nonzero, only
        // the q count is logged.
        if (q == 0 && r == 0) {
            AppLog.logDebug(String.format(Locale.getDefault(), "Cancel NOT successful for tag: %s", tag));
        } else if (q > 0) {
            AppLog.logDebug(String.format(Locale.getDefault(), "Cancel successful (queued %d) for tag: %s", q, tag));
        } else if (r > 0) {
            AppLog.logDebug(String.format(Locale.getDefault(), "Cancel successful (running %d) for tag: %s", r, tag));
        }

        return success;
    }

    public static u getClient() {

        if (client == null) {
            client = newClientBuilder().a();
        }

        return client;
    }

    public static u getAuthorizedClient() {

        if (authorizedClient == null) {
            authorizedClient = newAuthorizedClientBuilder().a();
        }

        return authorizedClient;
    }

    public interface HttpResponse {
        void close() throws IOException;

        InputStream getStream();

        Long getLength();
    }

    public static HttpResponse openUrlString(String url) throws IOException {
        u client = getClient();

        x request = new x.a_2().a(url).b();
        z serverResponse = client.a(request).b();

        return new NetworkResponse(serverResponse);
    }

    /**
     * A "file" URL is read locally with its length taken from File.length(). Anything else goes
     * through getClient, the client without pinning. The caller must close the response.
     */
    public static HttpResponse openStream(URL url) throws IOException {
        if (url.getProtocol().equals("file")) {
            File f = new File(url.getPath());
            return new FileResponse(new FileInputStream(f), f.length());
        } else {
            u client = getClient();

            x request = new x.a_2().a(url).b();
            z serverResponse = client.a(request).b();

            return new NetworkResponse(serverResponse);
        }
    }

    private static u.a_2 newClientBuilder() {
        u.a_2 builder = new u.a_2();
        enableTls12(builder);
        return builder;
    }

    private static u.a_2 newAuthorizedClientBuilder() {
        u.a_2 builder = newClientBuilder();

        CertificatePinner cp = FlavorProvider.getInstance().getCertificatePinner();
        // Without a pinner, the authorized client is configured like the plain one.
        if (cp != null) {
            g.a_2 cb = new g.a_2();
            cp.pin(cb);

            builder.a(cb.a());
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
            // Exactly one X509 trust manager is required, otherwise IllegalStateException is
            // thrown. The two checked exceptions only print and return null.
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

    private static void enableTls12(u.a_2 builder) {
        // Applied only when isLollipop is false. On failure the builder keeps its defaults and the
        // error is only logged.
        if (!AndroidApplicationProvider.isLollipop()) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments select the default key managers, trust managers and random
                // source.
                sc.init(null, null, null);
                builder.a(new Tls12SocketFactory(
                        sc.getSocketFactory()),
                        defaultTrustManager());

                List<k> specs = new ArrayList<>();
                specs.add(k.a);
                specs.add(k.c);
                builder.a(specs);

            } catch (Exception exc) {
                AppLog.logTaggedDebug("OkHttpTLSCompat", "Error while setting TLS 1.2");
                exc.printStackTrace();
            }
        }
    }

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

    public static class NetworkResponse implements HttpResponse {
        private z body;
        private InputStream bodyStream;

        public NetworkResponse(z body) {
            this.body = body;
        }

        /**
         * Closes the body first, then the stream if getStream was ever called.
         */
        @Override
        public void close() throws IOException {
            body.close();

            if (bodyStream != null) {
                bodyStream.close();
            }
        }

        @Override
        public InputStream getStream() {
            // The stream is created once, so repeated calls return the same stream.
            if (bodyStream == null) {
                bodyStream = body.g().c();
            }
            return bodyStream;
        }

        @Override
        public Long getLength() {
            return body.g().b();
        }
    }
}
