package com.eldato.android.util;

/**
 * Turns URL strings as the server sends them into strings java.net.URL accepts: spaces become
 * "%20" (local file paths keep their spaces, see AsyncImageLoader).
 */
public class UrlResolver {

    /**
     * A null URL stays null.
     */
    public static String resolve(String url) {
        return url == null ? null : url.replace(" ", "%20");
    }

    /**
     * Like resolve, after trimming surrounding white space.
     */
    public static String normalize(String url) {
        return url == null ? null : resolve(url.trim());
    }
}
