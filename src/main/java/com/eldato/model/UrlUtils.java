/*
 * Decides whether an address string points at local content: a leading slash or a URL with the
 * file protocol.
 */
package com.eldato.model;

import java.net.URL;

public class UrlUtils
{
    public static boolean isLocalUrl(String urlString)
    {
        // a path starting with "/" or a file: URL counts as local
        boolean isLocal = false;

        if (urlString != null)
        {
            if(urlString.startsWith("/")){
                isLocal = true;
            }
            else
            if (urlString != null && !urlString.isEmpty())
            {
                try
                {
                    URL url = new URL(urlString);
                    isLocal = isFileUrl(url);
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }

        return isLocal;

    }

    /**
     * Compares the protocol ignoring case, so FILE also counts.
     */
    public static boolean isFileUrl(URL url)
    {
        String protocol = url.getProtocol();
        return protocol != null && protocol.equalsIgnoreCase("file");
    }


}
