/*
 * Manages the app's lbf, lbf_pending and cvtemp directories: clearing them entirely, deleting
 * files by name suffix, and deleting single files or creating directories with failures logged.
 * Clearing deletes each directly contained file and then the directory itself, while suffix
 * deletion leaves the directories in place. The temp directory sits under the app storage
 * directory when isKitKat is true and under the public Pictures directory otherwise.
 */
package com.eldato.android;

import android.content.Context;
import android.os.Environment;

import com.eldato.android.activity.DocumentFileActivity;
import com.eldato.model.UrlUtils;

import java.io.File;
import java.net.URL;

public class StorageDirs
{
    public static void clearAll(Context context) 
    {
        // The two lbf directories are cleared before the temp directory; no step depends on
        // another's result.
        clearLbfDirs(context);
        clearTempDirs(context);
    }

    private static void clearLbfDirs(Context context)
    {
        File lbf = getLbfDir(context);        
        File pending = getPendingDir(context);

        clearDirectory(lbf);
        clearDirectory(pending);
    }

    public static void deleteFilesEndingWith(Context context, String optEndString)
    {
        File lbf = getLbfDir(context);
        File pending = getPendingDir(context);

        // Example: a suffix of ".pdf" deletes a.pdf in both directories and keeps b.jpg and the
        // directories. A null suffix matches every file and also removes both directories.
        deleteMatching(lbf, optEndString);
        deleteMatching(pending, optEndString);
    }

    private static void clearTempDirs(Context context)
    {
        File temp = StorageDirs.getTempDir(context);
        clearDirectory(temp);
    }

    private static void clearDirectory(File directory)
    {
        deleteMatching(directory, null);
    }

    private static void deleteMatching(File directory, String optEndString)
    {
        if (directory.exists())
        {
            // list() gives null when the path is not a directory or cannot be read, so nothing is
            // deleted then.
            String[] files = directory.list();
            if (files != null)
            {
                for (String fName : files)
                {
                    if (optEndString == null || fName.endsWith(optEndString))
                    {
                        File f = new File(directory, fName);
                        // Only direct entries are handled; File.delete fails on a non-empty
                        // subdirectory, which is logged and left in place.
                        boolean deleteSuccess = f.delete();
                        AppLog.logDebugTagged("deleteAndRemove", "Delete success: " + deleteSuccess + "  " + f.getAbsolutePath());
                    }
                }
            }
            if (optEndString == null)
            {
                // The directory goes only when everything is being cleared, and its deletion fails
                // if anything is left in it; that failure is only logged.
                boolean deleteSuccess = directory.delete();
                AppLog.logDebugTagged("deleteAndRemove", "Delete success: " + deleteSuccess + "  " + directory.getAbsolutePath());
            }
        }
    }

    static File getLbfDir(Context context)
    {
        // Both lbf directories resolve against the same DocumentFileActivity storage base; nothing
        // here creates them until ensureDirectory is called.
        return new File(DocumentFileActivity.getStorageDir(context), "lbf/");
    }

    static File getPendingDir(Context context)
    {
        return new File(DocumentFileActivity.getStorageDir(context), "lbf_pending/");
    }

    public static File getTempDir(Context context)
    {
        return AndroidApplicationProvider.isKitKat() ?
               new File(DocumentFileActivity.getStorageDir(context), "cvtemp/") :
               new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cvtemp/");
    }
    
    public static boolean checkUrl(URL url) {
        return UrlUtils.isFileUrl(url);
    }

    public static void deleteFile(File f) 
    {
        boolean deleted = false;
        // A missing file is silently skipped; only a failed delete of an existing file is logged.
        if (f.exists()) 
        {   
            deleted = f.delete();
            if (!deleted) {
                String absolutePath = f.getAbsolutePath();
                AppLog.logTaggedDebug("performDelete",
                                       "Failure with File.delete: " + absolutePath);
            }            
        }
    }


    // static filesystem routines

    public static void ensureDirectory(File dir)
    {
        boolean mkdirs = false;
        if(!dir.exists())
        {
            // mkdirs also creates missing parents; failure is logged, not thrown.
            mkdirs = dir.mkdirs();
            if (!mkdirs) {
                String absolutePath = dir.getAbsolutePath();
                AppLog.logTaggedDebug("performMkdirs",
                                       "Failure with File.mkdirs: " + absolutePath);
            }
        }
    }
}
