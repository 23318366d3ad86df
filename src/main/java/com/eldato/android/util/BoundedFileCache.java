package com.eldato.android.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A directory of cached files under the app cache dir that keeps at most maxEntries files. The
 * least recently used files (by modification time) are deleted first.
 */
public class BoundedFileCache {

    private File dir;
    private int maxEntries;

    public BoundedFileCache(Context context, int maxEntries, String dirName) {
        this.dir = new File(context.getCacheDir(), dirName);
        this.maxEntries = maxEntries;
    }

    /**
     * The file for uuid in the cache directory. It may not exist yet: the caller writes it. A file
     * already cached is marked as used; for a new name, older files are deleted to leave room.
     */
    public synchronized File fileFor(String uuid) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, uuid);
        if (f.exists()) {
            f.setLastModified(System.currentTimeMillis());
        } else {
            trimTo(maxEntries - 1);
        }
        return f;
    }

    public synchronized void clear() {
        trimTo(0);
    }

    private void trimTo(int keep) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= keep) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = a.lastModified() - b.lastModified();
                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });
        for (int i = 0; i < files.length - Math.max(keep, 0); i++) {
            files[i].delete();
        }
    }
}
