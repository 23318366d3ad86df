package com.eldato.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.app.core.ClientApplication;
import com.app.core.ClientApplication.ConfigScope;
import com.app.core.format.CellAttributes;
import com.eldato.android.activity.DocumentFileActivity;
import com.eldato.android.util.BitmapUtils;
import org.json.JSONObject;
import org.json.JSONException;

import java.io.File;

/**
 * Base class for per-workbench settings and cached files. Subclasses supply the session source,
 * the file-name prefix and the known keys.
 */
public abstract class ResourceCache {

    private boolean offlineMode;

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /**
     * Does nothing when the file does not exist.
     */
    public void deleteCachedFile(Activity activity, String workbenchId, String key) {
        File file = getCacheFile(workbenchId, key);
        if (file.exists()) {
            file.delete();
        }
    }

    private String cachedKey;
    private JSONObject cachedSession;
    private ConfigScope cachedPreference;

    /**
     * Caches one workbench at a time, and switching IDs drops the cached session. A fetch happens
     * only when the scope differs from the cached one. A null result is therefore kept too, until
     * the scope changes or clearSession runs.
     */
    public JSONObject loadSession(String workbenchId) {
        if (cachedKey == null || !cachedKey.equals(workbenchId)) clearSession();
        cachedKey = workbenchId;
        // Uses the preference scope when offline or when there is no current workbench, and the
        // session scope otherwise.
        ConfigScope preference = ConfigScope.preference;
        if (!offlineMode && ClientApplication.getInstance().getCurrentWorkbench() != null) {
            preference = ConfigScope.session;
        }
        if (preference != cachedPreference) {
            cachedSession = this.fetchSession(workbenchId, preference);
            cachedPreference = preference;
        }
        return cachedSession;
    }

    /**
     * Can trigger a fetch as a side effect.
     */
    public boolean hasSession(String workbenchId) {
        return loadSession(workbenchId) != null;
    }

    /**
     * Resetting cachedPreference forces the next loadSession to fetch again.
     */
    public void clearSession() {
        cachedPreference = null;
        cachedSession = null;
    }

    /**
     * Reads the named value for the workbench and converts it with
     * <code>CellAttributes.toColor</code>, or returns null if there is no value.
     */
    protected final Integer readInteger(Activity activity, String workbenchId, String paramName) {
        // The cast throws ClassCastException if the stored value is not a String.
        String result = (String) readValue(workbenchId, paramName);
        return result != null ? CellAttributes.toColor(result) : null;
    }

    /**
     * Returns the named value from the session loaded for the workbench,
     * or null if it is missing or cannot be read.
     */
    protected final Object readValue(String workbenchId, String paramName) {
        Object value = null;
        // loadSession is called several times. After the first call it returns the cached object
        // unless the scope changed in between.
        if (loadSession(workbenchId) != null && loadSession(workbenchId).has(paramName)) {
            try {
                value = loadSession(workbenchId).get(paramName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Loads a cached bitmap, subsampled to fit the given maximum size.
     * Returns null if the file is missing or cannot be decoded.
     */
    protected final Drawable loadBitmap(Activity activity, String workbenchId, String filename,
                                        int maxWidth, int maxHeight) {
        File file = getCacheFile(workbenchId, filename);
        try {
            if (!file.exists()) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size is chosen before any
            // pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = BitmapUtils.sampleSizeFor(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) return null;
            return new BitmapDrawable(bitmap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the file in the workbench's storage folder named by <code>getCacheDirectory()</code>
     * followed by the given name, creating the folder if needed.
     */
    public final File getCacheFile(String workbenchId, String cacheDirectory) {
        Activity mainActivity = AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
        File cacheRoot = DocumentFileActivity.getStorageDir(mainActivity);
        File cacheDir = new File(cacheRoot.getPath() + "/" + workbenchId);

        cacheDir.mkdirs();
        // The prefix and the name are joined with no separator. For example, prefix "img_" and
        // name "logo.png" give <root>/<workbenchId>/img_logo.png.
        return new File(cacheDir.getPath() + "/" + getCacheDirectory() + cacheDirectory);
    }


    /**
     * Returns the first cache key whose value equals the supplied value, or null.
     */
    public String findKeyByValue(String workbenchId, String value) {
        String nickname = null;
        // Keys are tried in getCacheKeys order, so the first match wins.
        for (String s : getCacheKeys()) {
            String v = (String) readValue(workbenchId, s);
            if (v != null && v.equals(value)) {
                nickname = s;
                break;
            }
        }
        return nickname;
    }

    protected abstract JSONObject fetchSession(String workbenchId, ConfigScope scope);

    protected abstract String getCacheDirectory();

    protected abstract String[] getCacheKeys();
}
