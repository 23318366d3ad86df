/*
 * Fetches a tenant's login or launcher branding images on a background thread, then records the
 * session branding in the preferences. The thread loads the branding JSON for the tenant given by
 * getConfigValue(), and skips keys with no usable URL. For each other key it sets the file name
 * and URL and calls download(); prepareTarget opens the cache file named by that key under the
 * same tenant. Once the loop ends without cancellation, it saves the session branding text, clears
 * the cache's session state and reports success on the UI thread. Any exception goes to showError
 * and never to finishDownload.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.os.Handler;

import com.app.core.ClientApplication;
import com.app.core.ClientApplication.ConfigScope;
import com.eldato.android.BrandedLauncher;
import com.eldato.android.BrandedLogin;
import com.eldato.android.PreferencesStore;
import com.eldato.android.ResourceCache;
import com.eldato.android.util.UrlResolver;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Downloads the login (BrandedLogin) or launcher (BrandedLauncher) branding images of the logged
 * in tenant: the keys topLogoURL, bottomLogoURL and backgroundURL of the session branding, one
 * cache file per key. Then the session branding is kept in the preferences, so the next logon
 * finds it unchanged.
 */
class BrandingDownloadTask extends DocumentDownloaderBase {

    /**
     * Picks both the cache and the branding set: true for the login screen images, false for the
     * launcher images.
     */
    private final boolean login;

    BrandingDownloadTask(Activity activity, DownloadCallback listener, Handler handler, boolean login) {
        super(activity, listener, handler);
        this.login = login;
    }

    private ResourceCache getBrandingCache() {
        return login ? BrandedLogin.getInstance() : BrandedLauncher.getInstance();
    }

    @Override
    protected void prepareTarget() throws FileNotFoundException {
        // The file is named by the current key, so each image lands in its own cache file under
        // the tenant.
        setOutputStream(new FileOutputStream(getBrandingCache().getCacheFile(getConfigValue(), getFileName())));
    }

    @Override
    protected Thread createDownloadThread() {
        // Every step runs off the UI thread; only finishDownload is posted back to it.
        return new Thread(new Runnable() {
            @Override
            public void run() {
                String tenantId = getConfigValue();
                ClientApplication app = ClientApplication.getInstance();
                try {
                    // A null result skips the downloads but still stores the session branding
                    // below, if not cancelled.
                    JSONObject branding = login ? app.loadBranding(tenantId, ConfigScope.session)
                            : app.loadLauncherBranding(tenantId, ConfigScope.session);
                    if (branding != null) {
                        for (String key : login ? BrandedLogin.brandingKeys : BrandedLauncher.brandingKeys) {
                            // The null fallback makes a missing key give null rather than a
                            // string.
                            String url = branding.optString(key, null);
                            // "none" and "default" name no image to fetch.
                            if (isCancelled() || url == null || url.equals("none") || url.equals("default")) {
                                // After cancellation the loop keeps going but fetches nothing
                                // more.
                                continue;
                            }
                            // For example the key topLogoURL shows "Loading topLogo...".
                            setProgressMessage("Loading " + key.replace("URL", "") + "...");
                            // The file name must be set before download() so the image goes to the
                            // file of this key.
                            setFileName(key);
                            setUrl(new URL(UrlResolver.normalize(url)));
                            download();
                        }
                    }
                    if (!isCancelled()) {
                        // No session branding is kept as "", as BrandingDownloadActivity compares it.
                        String sessionBranding = login ? app.readLoginBranding(tenantId, ConfigScope.session)
                                : app.readBrandingValue(tenantId, ConfigScope.session);
                        sessionBranding = sessionBranding == null ? "" : sessionBranding;
                        PreferencesStore store = PreferencesStore.getInstance(getActivity2());
                        if (login) {
                            store.setBrandingLoginJson(tenantId, sessionBranding);
                        } else {
                            store.setBrandingLauncherJson(tenantId, sessionBranding);
                        }
                        // Runs only after the branding value was stored.
                        getBrandingCache().clearSession();
                        // finishDownload is posted to the UI thread, since this code runs on the
                        // worker thread.
                        getActivity2().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishDownload(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Cancellation alone reports nothing here; only an exception reaches this
                    // point.
                    e.printStackTrace();
                    showError(e);
                }
            }
        });
    }
}
