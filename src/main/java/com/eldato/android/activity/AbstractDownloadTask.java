/*
 * Runs a one-shot document download that shows progress in a dialog and reports the outcome to an
 * IDownloadRequester. start posts to the Handler, which opens the progress dialog and then starts
 * the thread a subclass supplies. readImageDocument is the copy routine that thread can call:
 * subclass output stream first, then an OkHttp connection, then a byte copy until the end or a
 * cancel. The volatile cancel flag is set on the UI side and checked by the copy loop once per
 * chunk. complete dismisses the dialog and then notifies the requester.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.eldato.android.AbstractBrandingCache;
import com.eldato.android.AndroidHelper;
import com.selnero.java.client.Application;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class provides functionality for the BrandingDownloadActivity.  Users of this class
 * can rely on it bringing up a progress dialog and downloading a document, then writing out
 * that document to the output stream supplied by the extending class.
 */
public abstract class AbstractDownloadTask {
    private String fDocumentFileName;
    private URL fDocumentURL;
    private OutputStream fOutputStream;
    private InputStream fInputStream;
    /**
     * Filled from getContentLength, which is -1 when the server sends no length; processStream
     * uses it as the progress maximum.
     */
    private int fInputStreamLength;

    /**
     * Written from the UI thread (cancel listener, openExceptionDialog) and read by the download
     * thread's copy loop, hence volatile.
     */
    private volatile boolean fCancelled;

    private Activity fActivity;

    /**
     * Volatile because the UI side may dismiss and null it while the download thread reads it;
     * readers take a local copy first.
     */
    private volatile ProgressDialog fProgressDialog;

    private IDownloadRequester fDownloadRequester;

    /**
     * Dialogs are created and updated only through runnables posted here, which lets the download
     * thread ask for UI changes.
     */
    private Handler fHandler;

    public AbstractDownloadTask(Activity pActivity, IDownloadRequester pDownloadRequester, Handler pHandler) {
        super();
        fActivity = pActivity;
        fDownloadRequester = pDownloadRequester;
        fHandler = pHandler;
    }

    protected Activity getActivity() {
        return fActivity;
    }

    protected boolean getCancelled() {
        return fCancelled;
    }

    private void setCancelled(boolean pCancelled) {
        fCancelled = pCancelled;
    }

    protected String getDocumentFileName() {
        return fDocumentFileName;
    }

    protected void setDocumentFileName(String pFileName) {
        fDocumentFileName = pFileName;
    }

    protected URL getDocumentURL() {

        return fDocumentURL;
    }

    protected void setDocumentURL(URL pURL) {

        fDocumentURL = pURL;
    }

    protected OutputStream getOutputStream() {
        return fOutputStream;
    }

    protected void setOutputStream(OutputStream pStream) {
        fOutputStream = pStream;
    }

    public void start() {

        // Both steps run in one posted runnable, dialog first, so fProgressDialog already exists
        // when the thread reaches processStream.
        Runnable wR = new Runnable() {
            public void run() {
                openProgressDialog();
                Thread t = newDownloadThread();
                t.start();
            }
        };

        fHandler.post(wR);
    }

    protected abstract void initOutputStream() throws IOException;

    protected abstract AbstractBrandingCache getBrandingCache();

    /**
     * Extended method for AbstractDownloadTask extenders to receive a new thread
     */
    protected abstract Thread newDownloadThread();

    /**
     * Called from the cancel listener and from the error dialog's Continue button; the dialog is
     * dismissed before the requester hears the result.
     */
    protected void complete(boolean pSuccess) {
        dismissProgressDialog();
        fDownloadRequester.complete(pSuccess);
    }

    protected final void dismissProgressDialog() {
        // Nulling the field makes a repeated call a no-op.
        if (fProgressDialog != null) {
            fProgressDialog.dismiss();
            fProgressDialog = null;
        }
    }

    /**
     * Builds <cv dir>/<tenant>/<prefix><name> and creates the tenant folder if needed. Example:
     * tenant t1, prefix L_ and name a.png give <cv dir>/t1/L_a.png.
     */
    protected final File fileFromName(Activity pContext, String pTenantId, String pFileNamePrefix, String pFileName) {

        File wRootLoc = DocumentFileActivity.getCvFileDirectory(pContext);
        File wFile = new File(wRootLoc.getPath() + "/" + pTenantId);
        wFile.mkdirs();
        File wFile1 = new File(wFile.getPath() + "/" + pFileNamePrefix + pFileName);
        return wFile1;
    }

    protected final String getTenantId() {
        return Application.getInstance().getLoginTenant();
    }

    protected final void initInputStream() throws MalformedURLException, IOException {

        // A new OkHttp client is made on each call; getInputStream performs the request on the
        // calling thread, so this belongs on the download thread and not the UI thread.
        OkHttpClient wClient = new OkHttpClient();
        HttpURLConnection wUrlConnection = new OkUrlFactory(wClient).open(fDocumentURL);
        fInputStream = wUrlConnection.getInputStream();
        fInputStreamLength = wUrlConnection.getContentLength();
    }

    /**
     * Cancels the task and shows an error dialog for the exception; continuing completes the task unsuccessfully.
     * @param pException is an exception that can derive its message, to display on an alert
     */
    protected void openExceptionDialog(final Exception pException) {
        // Set at once on the calling thread, so the copy loop stops at its next chunk even before
        // the error dialog appears.
        setCancelled(true);
        Runnable wR = new Runnable() {
            public void run() {
                String wMessage = pException.getMessage();
                // A FileNotFoundException gets a Not found prefix; a null message falls back to
                // the URL for a MalformedURLException, and otherwise to the class text, e.g. class
                // java.io.IOException.
                if (pException instanceof FileNotFoundException) {
                    wMessage = "Not found:\n" + pException.getMessage();
                } else if (wMessage == null) {
                    if (pException instanceof MalformedURLException) {
                        wMessage = "The URL to the document is not valid:\n" + fDocumentURL;
                    } else {
                        wMessage = pException.getClass().toString();
                    }
                }

                // The progress dialog is closed first so the error alert does not sit on top of
                // it.
                dismissProgressDialog();

                AndroidHelper.aPerfectBreakpoint();

                AlertDialog.Builder wAB = new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setIcon(getActivity().getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Failure is reported only when the user presses Continue.
                                complete(false);
                            }
                        });

                wAB.setMessage(wMessage);
                wAB.create().show();
            }
        };

        fHandler.post(wR);
    }

    protected final void openProgressDialog() {
        fProgressDialog = new ProgressDialog(getActivity());
        // Cancelling sets the flag and completes with failure at once, while the download thread
        // stops at its next chunk.
        fProgressDialog.setCancelable(true);
        fProgressDialog.setTitle("One Time Branding");
        fProgressDialog.setMessage("Loading...");
        fProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        fProgressDialog.setProgress(0);
        // A placeholder maximum until processStream replaces it with the content length.
        fProgressDialog.setMax(100);
        fProgressDialog.show();

        fProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                fCancelled = true;
                complete(false);
            }
        });
    }

    /*
     * Copy fInputStream to fOutputStream.  If fOutputStream is not set up, will throw an exception here.
     */
    protected final void processStream() throws IOException {
        try {
            byte[] wBuffer = new byte[4096];
            int wDownloadedSize = 0;
            // A local copy of the volatile field, so a concurrent dismiss cannot null it between
            // the check and the call.
            final ProgressDialog wProgressDialog = fProgressDialog;
            if (wProgressDialog != null) {
                wProgressDialog.setMax(fInputStreamLength);
            }

            while (!fCancelled) {
                // Example: a 10,000-byte body read in 4096-byte chunks gives reads of 4096, 4096
                // and 1808 and progress of 4096, 8192 and 10,000; then -1 ends the loop. A read of
                // 0 also ends it.
                int wReadBytes = fInputStream.read(wBuffer);
                if (wReadBytes <= 0) {
                    break;
                } else {
                    fOutputStream.write(wBuffer, 0, wReadBytes);
                    wDownloadedSize = wDownloadedSize + wReadBytes;

                    if (wProgressDialog != null) {
                        wProgressDialog.setProgress(wDownloadedSize);
                    }
                    Log.d("eldato", "Download progress: " + wDownloadedSize + " of " + fInputStreamLength);
                }
            }
        } finally {
            // Both streams are closed whether the copy finished, was cancelled or threw.
            fInputStream.close();
            fOutputStream.close();
        }
    }

    protected final void readImageDocument() throws Exception {
        initOutputStream();
        try {
            initInputStream();
            processStream();
        } finally {
            // If opening the connection failed, processStream never ran, so its finally did not
            // close the output; it is closed here. A close error is only logged, so the original
            // exception still propagates.
            if (fInputStream == null && fOutputStream != null) {
                try {
                    fOutputStream.close();
                } catch (IOException e) {
                    Log.w("eldato", "Could not close output stream", e);
                }
            }
            // Cleared so a later run starts with no leftover streams.
            fInputStream = null;
            fOutputStream = null;
        }
    }

    protected final void setStatusMessage(final String pMessage) {
        // Posted so the download thread can call it; if the dialog is already gone, the message is
        // dropped.
        Runnable wR = new Runnable() {

            public void run() {
                if (fProgressDialog != null) {
                    fProgressDialog.setMessage(pMessage);
                }
            }
        };

        fHandler.post(wR);
    }
}
