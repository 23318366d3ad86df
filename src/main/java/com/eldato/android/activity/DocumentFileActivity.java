/*
 * Downloads a document into a file in a private temp directory and hands it to another installed
 * app for viewing through an ACTION_VIEW intent. resolveSource points the inherited download at
 * that file. showDocument launches the viewer and raises a flag. When the activity later resumes
 * with that flag set, it empties the temp directory and closes itself. Both resolveSource and
 * showDocument build the file name from getDocumentFileName, so they reach the same file.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.CvFileProvider;
import com.eldato.android.activity.DocumentFileActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DocumentFileActivity extends DownloadAndDisplayActivity {

    /**
     * Only showDocument sets this. Once it is true, the next onResume treats the return from the
     * viewer app as the end of this activity.
     */
    private boolean pendingOpen;

    public static void clearTempDir(Activity activity) {
        File tempDir = getTempDir(activity);
        String[] list = tempDir.list();
        File file;
        // list() returns null when the directory cannot be read, and the loop is then skipped.
        // Each entry directly inside is deleted, but a non-empty subdirectory would survive
        // delete().
        if (list != null) {
            for (String fileName : list) {
                file = new File(tempDir, fileName);
                file.delete();
            }
        }
    }

    public static Class<?> openDocument() {
        return DocumentFileActivity.class;
    }

    private String createDownloadThread() {
        return getDocumentFileName();
    }

    public static File getStorageDir(Context context) {
        // The external app directory is used only when it is present, exists and is writable;
        // otherwise internal app storage is used.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null && externalFilesDir.exists() && externalFilesDir.canWrite()) {
            return externalFilesDir;
        } else {
            return context.getFilesDir();
        }
    }

    private static File getTempDir(Activity activity) {
        File tempDir = new File(getStorageDir(activity), "temp/");
        // The mkdir result is not checked; if creation fails, the later FileOutputStream open
        // throws FileNotFoundException.
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return tempDir;
    }

    @Override
    protected void resolveSource() throws FileNotFoundException {
        File tempFile = getTempFile(this);
        setOutputStream(new FileOutputStream(tempFile));
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (pendingOpen) {
            clearTempDir(this);
            finish();
        }
    }

    @Override
    protected void showDocument() {
        pendingOpen = true;
        Uri documentFileUri;
        Intent intent = new Intent();
        // When isNougat() is true, the file is shared as a content URI from the provider under
        // "<package>.provider" with a read grant; otherwise a plain file URI is passed.
        if (AndroidApplicationProvider.isNougat()) {
            String authority = getApplicationContext().getPackageName() + ".provider";
            documentFileUri = CvFileProvider.getUriForFile(this, authority, getTempFile(this));
            // temp permission for receiving app to read this file
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            documentFileUri = Uri.fromFile(getTempFile(this));
        }
        intent.setAction(Intent.ACTION_VIEW);
        String mimeType = getMimeType(getDocumentUrlString());
        intent.setDataAndType(documentFileUri, mimeType);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            throw new RuntimeException("This device has no program installed to process this type of file: " + mimeType + "   You can visit the Android Play Store to download an application to process this file.");
        }
    }

    private File getTempFile(Activity activity) {
        File tempDir = getTempDir(activity);
        String name = createDownloadThread();
        return new File(tempDir, name);
    }
}
