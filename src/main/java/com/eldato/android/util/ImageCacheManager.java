package com.eldato.android.util;

import com.eldato.android.AndroidApplicationProvider;

/**
 * Access to the image cache that every AsyncImageLoader shares: the disk cache directory made by
 * AsyncImageLoader.createDiskCache. (Memory caches belong to each loader and go with it.)
 */
public class ImageCacheManager {

    private static ImageCacheManager instance;

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * Deletes every cached image file.
     */
    public void clear() {
        AsyncImageLoader.createDiskCache(AndroidApplicationProvider.getInstance().getCurrentContext()).clear();
    }
}
