/*
 * Loads bitmaps in the background and keeps them in a memory LRU cache and a disk cache.
 * requestBitmap looks up a CachedBitmap entry for the source and size. A ready entry is handed to
 * the caller at once. For a missing or orphaned entry, it stores a placeholder, registers the
 * caller's ImageCallback and queues an ImageRetriever. The retriever decodes the image from inline
 * data, from a URL or after running a loader, and then fills or fails the entry. It then posts
 * notifyListeners to the UI thread, either at once or through the 500 ms BatchedImageNotifier.
 * pendingByHolder records which entry each holder tag is waiting on, so late results for a holder
 * that has moved on are skipped. Cache and entry state is changed under the loader's monitor, and
 * the batch sets are guarded by BATCH_LOCK.
 */
package com.eldato.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.view.Gravity;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.IdGenerator;
import com.eldato.android.ObjectTracker;
import com.eldato.android.StorageDirs;
import com.eldato.android.v2.R;
import com.eldato.gml.SizeProperty;
import com.eldato.model.ResourceUrl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class AsyncImageLoader {

    /**
     * This resource is decoded for the shared placeholder bitmap, and GmlImageListener also sets
     * it directly as a view background.
     */
    public static final int LOADING_MARKER = R.drawable.loading_marker;
    /**
     * It is static, so every BatchedImageNotifier of every loader locks on the same object.
     */
    public static Object BATCH_LOCK = new Object();
    private static AppLog.TaggedLog LOG = new AppLog.TaggedLog(AsyncImageLoader.class, false);
    /**
     * It is decoded once on first use and then shared for every size, because getPlaceholder
     * ignores its size argument.
     */
    private static Bitmap placeholderBitmap;

    public enum PlaceholderPolicy {
        placeholder, // default, show placeholder first when downloading
        none, // don't show any placeholder when downloading
        notInline // show placeholder except for internally-defined images
    }

    /**
     * The policy is read only when requestBitmap creates or reactivates an entry, so a change
     * affects later requests only.
     */
    private PlaceholderPolicy placeholderMode = PlaceholderPolicy.placeholder;

    /**
     * Keys are either "url:(WxH)" strings or per-source identity objects from binaryKeyFor. sizeOf
     * counts the KB of an ARGB bitmap at the requested size, so the limit is in KB.
     */
    LruCache<Object, CachedBitmap> memoryCache;
    /**
     * Files here are named by source.getUuid(sizeKey(size)), so each size of an image has its own
     * file.
     */
    BoundedFileCache diskCache;
    boolean batchingEnabled;
    /**
     * Maps each listener tag (for example a view) to the entry it waits for. Weak keys let holders
     * that are no longer referenced drop out, and the synchronized wrapper covers reads made
     * outside the loader's monitor.
     */
    private Map<Object, CachedBitmap> pendingByHolder;
    private Point imageSize;
    /**
     * It is created lazily by the first retriever that finishes while batching is on, and is then
     * reused.
     */
    private BatchedImageNotifier batchNotifier;

    /**
     * For each source, maps a size key to the identity object used as that source's memory-cache
     * key. Weak keys drop the mapping once the ResourceUrl itself is no longer referenced.
     */
    private Map<ResourceUrl, Map<String, Object>> binaryKeys;

    public AsyncImageLoader(final Context context, Point imageSize) {
        // Both runtime figures are converted to KB to match the units counted by sizeOf.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // the memory cache gets a fraction of the memory still available to the runtime
        final int factor = 15;
        // Worked example: a maxMemory of 262144 KB and a totalMemory of 65536 KB give (262144 -
        // 65536) / 15 = 13107 KB of cache.
        int cacheSize = (int) ((maxMemory - (int) (Runtime.getRuntime().totalMemory() / 1024)) / factor);

        // don't ever set it to zero
        cacheSize = Math.max(cacheSize, 24);
        // Worked example: a 100x100 request counts 100*100*4/1024 = 39 KB. A 10x10 request gives
        // 0, which is raised to 1 so every entry has a cost.
        memoryCache = new LruCache<Object, CachedBitmap>(cacheSize) {
            @Override
            protected int sizeOf(Object key, CachedBitmap value) {
                // Taken from the requested size, which an entry keeps while its bitmap arrives.
                return Math.max(1, value.size.x * value.size.y * 4 / 1024);
            }
        };

        diskCache = createDiskCache(context);

        this.imageSize = imageSize;
        this.pendingByHolder = Collections.synchronizedMap(new WeakHashMap<Object, CachedBitmap>());
        this.binaryKeys = Collections.synchronizedMap(new WeakHashMap<ResourceUrl, Map<String, Object>>());
    }

    /**
     * Convenience form for square images.
     */
    public AsyncImageLoader(final Context context, int size) {
        this(context, new Point(size, size));
    }

    /**
     * Produces for example "(64x64)". The same string ends the URL cache keys, keys the per-source
     * size maps and feeds the disk file uuid.
     */
    private static String sizeKey(Point size) {
        return "(" + size.x + "x" + size.y + ")";
    }

    /**
     * Used only in log lines. Inline sources are not printed, and URL sources show the URL and
     * size.
     */
    private static String describe(CachedBitmap cb) {
        return IdGenerator.describeIdentity(cb) + (cb.source.isInternal() ? "(inline)" : ("(path: " + cb.source.getUrl() + ")" + sizeKey(cb.size)));
    }

    /**
     * It is static so that code without a loader instance can open the same named disk cache.
     */
    public static BoundedFileCache createDiskCache(Context context) {
        return new BoundedFileCache(context, 50, "CvImageCache");
    }

    public boolean getBatchingEnabled() {
        return this.batchingEnabled;
    }

    public void setBatchingEnabled(boolean enabled) {
        this.batchingEnabled = enabled;
    }

    /**
     * Returns null when requestBitmap gives no bitmap, for example under PlaceholderPolicy.none or
     * for a source with nothing to load. iconSize needs at least two elements, because index 0 and
     * index 1 bound the drawable's width and height.
     */
    public Drawable loadDrawable(ResourceUrl source,
                                 Runnable loader,
                                 ImageCallback listener,
                                 Integer[] iconSize) {
        Bitmap bitmap = requestBitmap(source, loader, listener, SizeProperty.asPoint(iconSize));

        BitmapDrawable out = null;

        if (bitmap != null) {
            Resources r = AndroidApplicationProvider.getInstance().getCurrentContext().getResources();
            out = new BitmapDrawable(r, bitmap);

            // The bounds come from fitting the bitmap's own size within the icon size, so a
            // placeholder is scaled the same way as the final image.
            Point size = BitmapUtils.fitWithinFallback(bitmap.getWidth(), bitmap.getHeight(), iconSize[0], iconSize[1]);

            out.setBounds(0, 0, size.x, size.y);
            out.setGravity(Gravity.FILL);
        }

        return out;
    }

    public Drawable loadDrawable(ResourceUrl source,
                                 Runnable loader,
                                 ImageCallback listener,
                                 int iconSize) {
        return loadDrawable(source, loader, listener, new Integer[]{iconSize, iconSize});
    }

    public synchronized Bitmap loadBitmap(ResourceUrl source,
                                          Runnable loader,
                                          final ImageCallback listener,
                                          Integer[] size) {
        return requestBitmap(source, loader, listener, SizeProperty.asPoint(size));
    }

    /**
     * Returns the bitmap to show now: the ready bitmap, a placeholder, or null. The listener is
     * always called once here, and may be called again later from notifyListeners. Requests with
     * no inline data, no loader and no URL finish immediately with null.
     */
    public synchronized Bitmap requestBitmap(final ResourceUrl source,
                                             Runnable loader,
                                             final ImageCallback listener,
                                             Point size) {
        Bitmap bitmap = null;
        if (source.isInternal() || loader != null || source.getUrl() != null) {
            CachedBitmap cache = findCached(source, size);

            // A failed entry is never retried here. Each later request gets onLoadStart and the
            // placeholder until the entry is evicted or invalidated.
            if ((cache != null) && cache.failed) {
                listener.onLoadStart();
                bitmap = getPlaceholder(size);
            } else {
                if (cache != null && cache.orphaned)
                    logMessage("loadImage", "activating oprphan: " + IdGenerator.describeIdentity(listener.getTag()));

                // An orphaned entry falls through to the else branch. It is kept rather than
                // recreated, gets this listener, and is scheduled again.
                if ((cache != null) && (!cache.orphaned)) { // orphaned ones are pending and should not yet be available
                    if (cache.placeholder) {
                        // place holder only
                        logMessage("loadImage", "Using prequeued result: " + describe(cache));
                        // The holder is recorded as waiting on this in-flight entry.
                        // AdapterImageListener uses the onBitmapLoaded call to know that a later
                        // onLoadFinished should refresh its adapter.
                        pendingByHolder.put(listener.getTag(), cache);
                        listener.onBitmapLoaded(cache.bitmap);
                        cache.addListener(listener);
                    } else {
                        // the bitmap is ready, hand it out immediately
                        listener.onLoadFinished(cache.bitmap);
                        logMessage("loadImage", "Using ready result: " + describe(cache));
                        // Dropping the holder's pending record means any earlier load it was
                        // waiting on is skipped when that load completes, so a recycled view is
                        // not overwritten with an old image.
                        pendingByHolder.remove(listener.getTag());
                    }
                    bitmap = cache.bitmap;
                } else {
                    // With PlaceholderPolicy.none, and with notInline for internal sources, bitmap
                    // stays null and the listener is given null.
                    if (placeholderMode == PlaceholderPolicy.placeholder
                            || (placeholderMode == PlaceholderPolicy.notInline && !source.isInternal())) {
                        bitmap = getPlaceholder(size);
                    }

                    listener.onBitmapLoaded(bitmap);

                    if (cache == null) {
                        cache = new CachedBitmap(source, loader, size);
                        // For a new entry, the second addListener below is a no-op, because
                        // addListener ignores a tag that is already registered. For a reactivated
                        // entry, it is the call that registers the listener.
                        cache.addListener(listener);
                        memoryCachePut(source, size, cache);
                    }
                    cache.addListener(listener);
                    // This also clears the orphaned flag, so a concurrent request no longer sees
                    // the entry as orphaned.
                    cache.setPlaceholder(bitmap);

                    // Each creation or reactivation queues its own retriever.
                    scheduleRetrieval(cache);

                    logMessage("loadImage", "Adding for new: " + describe(cache));

                    // This replaces any earlier entry recorded for the same holder, so only the
                    // latest request's result reaches it.
                    pendingByHolder.put(listener.getTag(), cache);
                }
            }

        } else {
            listener.onLoadFinished(bitmap = null);
        }

        return bitmap;
    }

    public void clearCache() {
        // Also clears pendingByHolder and binaryKeys, so notifications from loads already in
        // flight are all skipped.
        memoryCache.evictAll();
        diskCache.clear();
        pendingByHolder.clear();
        binaryKeys.clear();
    }

    public void invalidate(ResourceUrl source, Integer[] size) {
        invalidate(source, SizeProperty.asPoint(size));
    }

    /**
     * Nothing is removed unless the source reports itself modified. Local sources only lose their
     * memory entry, because they have no disk file.
     */
    public void invalidate(ResourceUrl source, Point size) {
        // remove the image from the caches if it was modified
        if (source != null && source.isModified()) {
            memoryCacheRemove(source, size);
            if (!source.isLocal()) {
                File targetFile = diskCache.fileFor(source.getUuid(sizeKey(size)));
                if (targetFile != null && targetFile.exists()) {
                    targetFile.delete();
                }
            }
        }
    }

    /***
     * Evict all entries from the memory cache
     */
    public void trimMemory() {
        // Retrievers and pending listeners keep their own references to entries, so loads already
        // started still finish and notify.
        memoryCache.evictAll();
    }

    /**
     * Runs on the UI thread, from NotifyListenersTask or BatchNotifyTask. A listener is called
     * only if its holder still maps to this entry. A failed entry gets onLoadStart, which shows
     * the loading state. Clearing the list afterwards makes a repeated call a no-op.
     */
    public void notifyListeners(CachedBitmap cache) {
        synchronized (this) {
            for (ImageCallback callback : cache.listeners) {
                if (pendingByHolder.get(callback.getTag()) == cache) {
                    pendingByHolder.remove(callback.getTag());
                    if (cache.failed) {
                        callback.onLoadStart();
                    } else {
                        callback.onLoadFinished(cache.bitmap);
                    }
                    logMessage("notifyListener", "(success): " + describe(cache));
                } else {
                    logMessage("notifyListener", "(skipped): " + describe(cache));
                }
            }
            cache.listeners.clear();
        }
    }

    public void releaseResources() {
    }

    /**
     * Detaches the holder from the entry it waits on. If that leaves the entry with no listeners
     * before its retriever starts, the retriever orphans it instead of loading.
     */
    public synchronized void releaseHolder(Object holder) {
        CachedBitmap cache = pendingByHolder.get(holder);
        if (cache != null) {
            int count = cache.listeners.size();
            cache.removeListener(holder);
            int afterCount = cache.listeners.size();
            pendingByHolder.remove(holder);
            logMessage("releaseHolder", " Removing " + count + "/" + afterCount);
        }
    }

    public void setImageSize(Point imageSize) {
        this.imageSize = imageSize;
    }

    public void setPlaceholderMode(PlaceholderPolicy mode) {
        this.placeholderMode = mode;
    }

    private String cacheKeyFor(ResourceUrl source, Point size) {
        String key = sizeKey(size);
        if (source.getUrl() != null) key = source.getUrl() + ":" + sizeKey(size);
        return key;
    }

    /**
     * Sources without a URL are keyed by a fresh Object per size, and later lookups return that
     * same object. For example, the first create call for 64x64 stores a new key under "(64x64)",
     * while 32x32 gets a separate key. Without createIfNecessary the method only looks, and
     * returns null if nothing was made.
     */
    private Object binaryKeyFor(ResourceUrl source, Point size, boolean createIfNecessary) {
        // the key is null when an image generated from binary data has never been loaded

        Object key = null;
        Map<String, Object> sizeMap = binaryKeys.get(source);
        if ((sizeMap == null) && createIfNecessary) {
            sizeMap = new HashMap<String, Object>();
            binaryKeys.put(source, sizeMap);
        }
        if (sizeMap != null) {
            key = sizeMap.get(sizeKey(size));
            if ((key == null) && createIfNecessary) {
                key = new Object();
                sizeMap.put(sizeKey(size), key);
            }
        }
        return key;
    }

    /**
     * Checks the disk cache file first and goes to the URL only if that yields nothing. Any
     * exception is printed and turned into a null result, which the retriever treats as failure.
     */
    private Bitmap fetchBitmapFromUrl(String uuid, String bitmapUrl, Point size) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = null;

        try {
            File targetFile = this.diskCache.fileFor(uuid);
            if (targetFile.exists()) {
                BitmapUtils.ImageSource ims = new BitmapUtils.ImageSource(targetFile);
                bitmap = BitmapUtils.decodeImage(ims, size);
                LOG.log("getBitmapViaURL", "(" + (System.currentTimeMillis() - start) + ") Local");
            }

            if (bitmap == null) {
                URL url = new URL(UrlResolver.resolve(bitmapUrl));
                // Getting the image from local storage is much faster than going remote
                if (StorageDirs.checkUrl(url)) {
                    url = new URL(bitmapUrl);
                    BitmapUtils.ImageSource ims = new BitmapUtils.ImageSource(url);
                    bitmap = BitmapUtils.decodeImage(ims, size);
                    LOG.log("getBitmapViaURL", "Local");
                } else {
                    BitmapUtils.ImageSource ims = new BitmapUtils.ImageSource(url);
                    bitmap = BitmapUtils.decodeImage(ims, size);
                    LOG.log("getBitmapViaURL", "(" + (System.currentTimeMillis() - start) + ") Remote");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (bitmap == null) {
            LOG.log("getBitmapViaURL", "(" + (System.currentTimeMillis() - start) + ") FAIL-with-null-result");
        }
        return bitmap;
    }

    /**
     * The inline handle value is treated as a Base64 string, decoded with default flags. The full
     * image is decoded, because size is not used. Non-internal sources return null.
     */
    private Bitmap decodeInline(CachedBitmap cache, Point size) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = null;

        try {
            if (cache.source.isInternal()) {
                byte[] data = Base64.decode((String) cache.source.getHandle().getValue(), 0);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                LOG.log("getBitmapViaInline", "(" + (System.currentTimeMillis() - start) + ") Inline");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The loader runs synchronously on the background thread. Only after it returns, and only if
     * the source then has a URL, is the bitmap fetched. Otherwise the result is null and the entry
     * fails.
     */
    private Bitmap loadViaLoader(CachedBitmap cache, Point size) {
        Bitmap bitmap = null;
        long start = System.currentTimeMillis();

        try {
            cache.loader.run();

            LOG.log("getBitmapViaLoader", "(" + (System.currentTimeMillis() - start) + ") Loader");

            if (cache.source.getUrl() != null) {
                bitmap = fetchBitmapFromUrl(cache.source.getUuid(sizeKey(size)), cache.source.getUrl(), cache.size);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap getPlaceholder(Point size) {
        if (placeholderBitmap == null) {
            placeholderBitmap = BitmapFactory.decodeResource(AndroidApplicationProvider.getInstance().getCurrentContext().getResources(), LOADING_MARKER);
        }
        return placeholderBitmap;
    }

    /**
     * The identity key for URL-less sources is tried first, then the URL string key.
     */
    private synchronized CachedBitmap findCached(ResourceUrl source, Point size) {
        CachedBitmap cache = null;

        Object referenceKey = binaryKeyFor(source, size, false);
        if (referenceKey != null) {
            cache = memoryCache.get(referenceKey);
        }
        if (cache == null) {
            cache = memoryCache.get(cacheKeyFor(source, size));
        }
        return cache;
    }

    private synchronized void memoryCachePut(ResourceUrl source, Point size, CachedBitmap cache) {
        if (source.getUrl() == null) {
            Object key = binaryKeyFor(source, size, true);
            memoryCache.put(key, cache);
            logMessage("AsyncImageLoader.memoryCachePut", "BinaryKey:" + key);
        } else {
            String key = cacheKeyFor(source, size);
            memoryCache.put(key, cache);
            logMessage("AsyncImageLoader.memoryCachePut", "StringKey:" + key);
        }
    }

    /**
     * Besides removing the entry, this drops the size's identity key and removes the whole source
     * from binaryKeys once no sizes remain.
     */
    private synchronized void memoryCacheRemove(ResourceUrl url, Point size) {
        Object referenceKey = binaryKeyFor(url, size, false);
        if (referenceKey != null) {
            memoryCache.remove(referenceKey);
            binaryKeys.get(url).remove(sizeKey(size));
            if (binaryKeys.get(url).size() == 0) {
                binaryKeys.remove(url);
            }
        }
        memoryCache.remove(cacheKeyFor(url, size));
    }

    private void scheduleRetrieval(CachedBitmap cache) {
        BackgroundExecutor.getInstance().execute(new ImageRetriever(cache));
    }

    private static void logMessage(String proc, String msg) {
        LOG.log(proc, msg);
    }

    /**
     * Runs on the BackgroundExecutor, one task for each scheduling of an entry.
     */
    class ImageRetriever implements Runnable {

        CachedBitmap cache;

        ImageRetriever(CachedBitmap cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            try {
                synchronized (AsyncImageLoader.this) {
                    // If every holder was released before this task ran, nothing is loaded. The
                    // entry is orphaned so the next request reschedules it.
                    if (cache.listeners.size() == 0) {
                        cache.markOrphaned();
                        logMessage("ImageRetriever.run", "Orphaning " + describe(cache));
                        return;
                    }
                    // The cancelled flag set here marks the load as under way, and it stops
                    // markOrphaned from orphaning the entry.
                    cache.markCancelled();
                }

                logMessage("ImageRetriever.run", "Getting image, listeners(" + cache.listeners.size() + ")  " + describe(cache));
                Bitmap bitmap;
                // The source is chosen in this order: inline data, then a non-empty URL, then the
                // loader.
                if (cache.source.isInternal()) {
                    bitmap = decodeInline(cache, this.cache.size);
                } else if ((cache.source.getUrl() != null) && (!cache.source.getUrl().isEmpty())) {
                    bitmap = fetchBitmapFromUrl(cache.source.getUuid(sizeKey(cache.size)), cache.source.getUrl(), cache.size);
                } else {
                    bitmap = loadViaLoader(cache, this.cache.size);
                }
                synchronized (AsyncImageLoader.this) {
                    if (bitmap != null) {
                        ObjectTracker.getInstance().track("Bitmap (AsyncImageLoader)", bitmap);
                        cache.setBitmap(bitmap);
                        // The bitmap stays cached as ready even when no listeners remain, so later
                        // requests are served from it without a notification.
                        if (cache.listeners.size() == 0) {
                            return;
                        }
                    } else {
                        logMessage("ImageRetriever.run", "FAIL-Retrieved Bitmap is null " + describe(cache));
                        // markFailed also sets orphaned, but requestBitmap checks failed first, so
                        // the entry just serves placeholders from then on.
                        cache.markFailed();
                    }
                }

                // The batched path delays delivery to group updates, while the direct path posts
                // to the current activity's UI thread at once.
                if (getBatchingEnabled()) {
                    if (batchNotifier == null) {
                        batchNotifier = new BatchedImageNotifier(AsyncImageLoader.this);
                    }
                    batchNotifier.enqueue(cache);
                } else {
                    NotifyListenersTask task = new NotifyListenersTask(cache);
                    AndroidApplicationProvider.getInstance().getActivityProvider().getActivity().runOnUiThread(task);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                logMessage("ImageRetriever.run", "FAIL-With exception " + describe(cache));
                cache.markFailed();
            }
        }
    }

    /**
     * One entry per source and size, shared by every holder requesting it. The flags encode its
     * state: placeholder means still loading, orphaned means the load was skipped for lack of
     * listeners, cancelled means the load has started, and failed is sticky.
     */
    public static class CachedBitmap {
        public ArrayList<ImageCallback> listeners = new ArrayList<ImageCallback>();
        public boolean orphaned;
        public boolean cancelled;
        public boolean failed;
        public boolean placeholder;
        public ResourceUrl source;
        public Point size;
        public Runnable loader;
        public Bitmap bitmap;

        public CachedBitmap(ResourceUrl source, Runnable loader, Point size) {
            this.source = source;
            this.loader = loader;
            this.size = size;
            logMessage("CachedBitmap.constructor", describe(this));
        }

        /**
         * Duplicates are detected by tag identity, not by listener object, so a new listener for
         * the same view does not replace the first one.
         */
        public synchronized void addListener(ImageCallback listener) {
            // only allow a single registration per holder
            boolean exists = false;
            for (ImageCallback callback : this.listeners) {
                if (listener.getTag() == callback.getTag()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.listeners.add(listener);
            }
        }

        /**
         * Only the first listener with this tag is removed. The break also stops iteration right
         * after the removal, which avoids a ConcurrentModificationException.
         */
        public synchronized void removeListener(Object holder) {
            for (ImageCallback listener : this.listeners)
                if (holder == listener.getTag()) {
                    this.listeners.remove(listener);
                    break;
                }
        }

        public synchronized void setBitmap(Bitmap bitmap) {
            logMessage("setBitmap", (IdGenerator.describeIdentity(bitmap) + describe(this)));
            this.bitmap = bitmap;
            this.orphaned = false;
            this.placeholder = false;
            this.cancelled = false;
            // note, failure is not reset
        }

        public synchronized void markCancelled() {
            this.orphaned = false;
            this.cancelled = true;
            // note, failure state is not reset
        }

        /**
         * Setting orphaned here keeps a failed entry out of the ready branch of requestBitmap.
         */
        public synchronized void markFailed() {
            this.orphaned = true;
            this.cancelled = false;
            this.failed = true;
        }

        public synchronized void setPlaceholder(Bitmap bitmap) {
            logMessage("setPlaceHolder", (IdGenerator.describeIdentity(bitmap) + describe(this)));
            this.bitmap = bitmap;
            this.orphaned = false;
            this.placeholder = true;
            // note, failure is not reset
        }

        public synchronized void markOrphaned() {
            // only placeholders that are not cancelled get orphaned
            if (this.placeholder && !this.cancelled) {
                this.orphaned = true;
            }
        }
    }

    /**
     * Groups completed entries so that listeners are notified in batches. The first entry starts a
     * 500 ms timer. Entries arriving while a timer exists wait in secondary and move into the next
     * batch. Example: A arrives at 0 ms and B at 100 ms; A is delivered at about 500 ms and B at
     * about 1000 ms.
     */
    public static class BatchedImageNotifier {
        private AsyncImageLoader loader;
        private Set<CachedBitmap> pending = new HashSet<CachedBitmap>();
        private Set<CachedBitmap> secondary = new HashSet<CachedBitmap>();
        private Timer timer;

        public BatchedImageNotifier(AsyncImageLoader loader) {
            this.loader = loader;
        }

        public void enqueue(CachedBitmap cache) {
            synchronized (BATCH_LOCK) {
                if (this.timer == null) {
                    this.timer = new Timer();
                    this.timer.schedule(new BatchNotifyTask(this.loader, this), 500);
                    this.pending.add(cache);
                } else {
                    this.secondary.add(cache);
                }
            }
        }

        /**
         * Returns a copy of the current batch. It promotes waiting entries, and it re-arms the
         * timer only when there is another batch, otherwise it clears the timer so the next
         * enqueue starts one.
         */
        public Set<CachedBitmap> flush() {
            Set<CachedBitmap> out = new HashSet<CachedBitmap>();
            synchronized (BATCH_LOCK) {
                for (CachedBitmap b : this.pending) {
                    out.add(b);
                }
                this.pending.clear();
                this.pending.addAll(this.secondary);
                this.secondary.clear();
                if (this.pending.isEmpty()) {
                    this.timer = null;
                } else {
                    this.timer = new Timer();
                    this.timer.schedule(new BatchNotifyTask(this.loader, this), 500);
                    logMessage("BatchedImageNotifier", ".reset secondary batch queued: " + this.pending.size());
                }
            }
            return out;
        }

        private static class BatchNotifyTask extends TimerTask {
            private AsyncImageLoader owner;
            private BatchedImageNotifier notifier;

            public BatchNotifyTask(AsyncImageLoader owner, BatchedImageNotifier notifier) {
                this.owner = owner;
                this.notifier = notifier;
            }

            /**
             * The timer fires on its own thread, so the flush and the notifications are posted to
             * the application handler to run there.
             */
            @Override
            public void run() {
                AndroidApplicationProvider.getInstance().getActivityProvider().getUtil().getHandler().post(buildRunnable());
            }

            public Runnable buildRunnable() {
                return new Runnable() {
                    @Override
                    public void run() {
                        for (CachedBitmap cache : notifier.flush()) {
                            owner.notifyListeners(cache);
                        }
                    }
                };
            }
        }
    }

    /**
     * Used when batching is off, to run notifyListeners for a single entry on the UI thread.
     */
    class NotifyListenersTask implements Runnable {
        CachedBitmap cache;

        public NotifyListenersTask(CachedBitmap cache) {
            this.cache = cache;
        }

        public void run() {
            notifyListeners(this.cache);
        }
    }
}
