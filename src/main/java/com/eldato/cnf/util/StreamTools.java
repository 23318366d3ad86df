/*
 * Opens a URL through HttpClients and returns its body, decompressing it when the first two bytes
 * match the gzip signature.
 */
package com.eldato.cnf.util;

import com.eldato.android.util.HttpClients;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public class StreamTools {

    private StreamTools() {
    }

    public static InputStream open(String url) throws IOException {
        HttpClients.HttpResponse openTitleInputStreamTuple = HttpClients.openUrlString(url);
        return detectGzip(openTitleInputStreamTuple.getStream());        
    }


    // Wraps the stream in a GZIPInputStream when it starts with the gzip magic bytes.
    private static InputStream detectGzip(InputStream in) throws IOException {

        // Two bytes of pushback let the peeked bytes be put back, so whoever reads next starts at
        // the first byte.
        PushbackInputStream pb = new PushbackInputStream(in, 2);
        FilterInputStream fis = pb;
        try {
            int i1 = pb.read();
            if (i1 == -1)
                return fis;
            int i2 = pb.read();
            if (i2 == -1) {
                pb.unread(i1);
            } else {
                pb.unread(new byte[] { (byte) i1, (byte) i2 });
                // The signature is little-endian: the first byte is the low byte and the second
                // the high byte, matching GZIP_MAGIC.
                int magic = i1 | (i2 << 8);
                if (magic == GZIPInputStream.GZIP_MAGIC)
                    fis = new GZIPInputStream(fis);
            }
            return fis;
        } catch (IOException e) {
            // The stream is closed before rethrowing because the caller never receives it.
            try {
                pb.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }
}
