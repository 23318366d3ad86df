package com.eldato.cnf;

import lib.crypto.hash.HashUtil;

import android.content.Context;
import android.util.Log;

import com.eldato.android.AlertHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CNFXMLCache {
    private static final CNFXMLCache INSTANCE = new CNFXMLCache();

    public static CNFXMLCache getInstance() {
        return INSTANCE;
    }

    private CNFXMLCache() {

    }

    // Region Public

    public static void cleanup(Context context) {
        // list() returns null when the folder cannot be read, and only direct entries are deleted.
        File tempDir = getTempDirectory(context);

        String filesArray[] = tempDir.list();

        if (filesArray != null) {
            for (String name : filesArray) {
                File temp = new File(tempDir, name);
                temp.delete();
            }
        }
    }

    // Prefers the writable external files directory, else the internal one
    public static File getCvFileDirectory(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable.
        File cvFileDir = context.getExternalFilesDir(null);

        if (cvFileDir == null || !cvFileDir.exists() || !cvFileDir.canWrite()) {
            cvFileDir = context.getFilesDir();
        }

        return cvFileDir;
    }

    /**
     * An existing file is reused without checking freshness. On failure the partial file is
     * deleted so a later call retries, the error is shown, and the original URL is returned.
     */
    public String getLocalURL(Context context, String remoteURL) {
        File tempDir = getTempDirectory(context);

        File f = new File(tempDir, hashFileName(remoteURL));

        if (!f.exists()) {
            try {
                downloadTo(f, remoteURL);

                // The local URL is prefixed with file:///
                remoteURL = "file:///" + f.getAbsolutePath();
            } catch (IOException e) {
                f.delete();
                AlertHelper.showError(e);
            }
        } else {
            // The local URL is prefixed with file:///
            remoteURL = "file:///" + f.getAbsolutePath();
        }

        return remoteURL;
    }

    // Region Private

    private static File getTempDirectory(Context context) {
        // Created on demand, so every caller gets a directory path even after cleanup.
        File fileCacheDir = new File(getCvFileDirectory(context), "tempCNF/");

        if (!fileCacheDir.exists()) {
            fileCacheDir.mkdir();
        }

        return fileCacheDir;
    }

    /**
     * Copies the response into the file in 4 KB chunks. The content length may be -1 when unknown
     * and serves only for logging. Streams close in finally and any IOException propagates to the
     * caller.
     */
    private void downloadTo(File localFile, String remoteURL) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            byte[] buffer = new byte[4096];
            int count;
            int totalSize = 0;

            URL url = new URL(remoteURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            is = conn.getInputStream();

            int totalConnSize = conn.getContentLength();

            os = new FileOutputStream(localFile);

            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
                totalSize += count;
                Log.d("eldato", "Download progress: " + totalSize + " of " + totalConnSize);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * The extension is kept only when the last dot follows the last slash: a path ending in
     * form.xml gets the hash plus .xml, while one ending in v1.2/form gets only the hash.
     */
    private String hashFileName(String remoteURL) {
        String fileName = HashUtil.hash(remoteURL);

        int lastIndex = remoteURL.lastIndexOf(".");

        if (lastIndex > -1 && lastIndex > remoteURL.lastIndexOf("/")) {
            fileName += remoteURL.substring(lastIndex);
        }

        return fileName;
    }
}
