/*
 * Runs one document download, from setup on the handler's thread to a callback that reports
 * whether it succeeded. startDownload posts work to the handler that shows a progress dialog and
 * then starts the worker thread supplied by createDownloadThread. download calls the subclass's
 * prepareTarget, opens the HTTP stream for url and copies it into outputStream, updating the
 * dialog as it goes. The cancelled flag and progressDialog are volatile because the worker thread
 * and the handler thread both read and write them. Cancelling the dialog and pressing Continue on
 * the error alert from showError both end in finishDownload(false), which dismisses the dialog and
 * notifies the DownloadCallback.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.app.core.ClientApplication;
import com.eldato.android.AlertHelper;
import com.eldato.android.util.HttpClients;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base class for handling document download
 */
abstract class DocumentDownloaderBase {
    private Activity activity;
    private Handler handler;
    private URL url;
    private String fileName;
    private OutputStream outputStream;
    /**
     * Set when the progress dialog is cancelled or when showError runs, and read by the copy loop,
     * which stops before its next read once it is true.
     */
    private volatile boolean cancelled;
    private DownloadCallback listener;

    /**
     * Created in showProgress and set back to null by dismissProgress; the worker copies it into a
     * local first, so a concurrent dismissal cannot null it between the check and the call.
     */
    private volatile ProgressDialog progressDialog;
    /**
     * Assigned in download only when HttpClients.openStream returns; copyStream reads its length
     * and stream and always closes it.
     */
    private HttpClients.HttpResponse downloadStream;

    DocumentDownloaderBase(Activity activity, final DownloadCallback listener, final Handler handler) {
        this.activity = activity;
        this.listener = listener;
        this.handler = handler;
    }

    protected Activity getActivity2() {
        return activity;
    }

    boolean isCancelled() {
        return cancelled;
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setUrl(URL url) {
        this.url = url;
    }

    void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Returns at once; the posted runnable shows the progress dialog before it starts the worker,
     * so the dialog already exists when copying begins.
     */
    public void startDownload() {
        // prepare on ui thread since showing dialogs
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showProgress();
                Thread worker = createDownloadThread();
                worker.start();
            }
        };
        handler.post(runnable);
    }

    /**
     * Dismisses any dialog still showing before notifying the listener; it runs from the error
     * alert's Continue button, from the progress dialog's cancel listener, and from subclasses.
     */
    protected void finishDownload(boolean success) {
        dismissProgress();
        this.listener.onComplete(success);
    }

    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Returns the tenant id held by the ClientApplication singleton.
     */
    protected final String getConfigValue() {
        return ClientApplication.getInstance().getTenantId();
    }

    /**
     * Sets cancelled on the calling thread so the copy loop stops, then builds the message on the
     * handler thread. A FileNotFoundException gets a "Not found:" prefix. A null message from a
     * MalformedURLException shows the url, and any other null message falls back to the class,
     * e.g. "class java.io.IOException".
     */
    void showError(Exception exception) {
        setCancelled(true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String message = exception.getMessage();
                if (exception instanceof FileNotFoundException) {
                    message = "Not found:\n" + exception.getMessage();
                } else if (message == null) {
                    if (exception instanceof MalformedURLException) {
                        message = "The URL to the document is not valid:\n" + url;
                    } else {
                        message = exception.getClass().toString();
                    }
                }

                // The progress dialog is removed before the alert appears, so the later
                // finishDownload call finds it already null.
                dismissProgress();

                AlertHelper.prepare();
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity2())
                        .setTitle("Error")
                        .setIcon(getActivity2().getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // Failure is reported to the listener only when the user presses
                                // Continue.
                                finishDownload(false);
                            }
                        });

                builder.setMessage(message);
                final Dialog dlg = builder.create();
                dlg.show();
            }
        };
        handler.post(runnable);
    }

    /**
     * Starts as a horizontal bar at 0 of 100; copyStream later replaces the maximum with the
     * response length. The dialog can be cancelled, which sets cancelled and reports failure.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity2());
        progressDialog.setCancelable(true);
        progressDialog.setTitle("One Time Branding");
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                finishDownload(false);
            }
        });
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or less or cancelled is set. For example, a
     * length of 10000 sets the maximum to 10000, and progress moves 4096, 8192, 10000. The finally
     * block closes both streams. A failure closing the download stream is only logged, but a
     * failure closing the output stream is rethrown, even after a complete copy.
     */
    private void copyStream() throws IOException {
        int loaded = 0;
        try {
            final byte[] buffer = new byte[4096];
            int bytesRead;
            final ProgressDialog dialog = progressDialog;
            if (dialog != null) {
                // Makes the dialog count in bytes rather than percent.
                dialog.setMax(downloadStream.getLength().intValue());
            }
            // Cancellation is checked only before each read, so a chunk that is already being read
            // is still written.
            while (!cancelled && ((bytesRead = downloadStream.getStream().read(buffer)) > 0)) {
                outputStream.write(buffer, 0, bytesRead);
                loaded += bytesRead;
                if (dialog != null) {
                    dialog.setProgress(loaded);
                }
                Log.d("eldato", "Download progress: " + loaded + " of " + downloadStream.getLength());
            }
        } finally {
            try {
                this.downloadStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Sends the output-close failure to the caller of download.
                throw e;
            }
        }
    }

    /**
     * Requires url and outputStream to be set by the time the stream is opened. If
     * HttpClients.openStream throws, the output stream is closed here before the exception
     * propagates, because copyStream, which otherwise closes it, is never reached.
     */
    final void download() throws IOException {
        prepareTarget();
        // open stream
        boolean opened = false;
        try {
            this.downloadStream = HttpClients.openStream(this.url);
            opened = true;
        } finally {
            if (!opened) {
                try {
                    this.outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        copyStream();
    }

    /**
     * Runs first in download, before any stream is opened; if it throws, the exception leaves
     * download without closing anything.
     */
    protected abstract void prepareTarget() throws FileNotFoundException;

    /**
     * Supplies the thread that startDownload starts on the handler thread right after the progress
     * dialog is shown.
     */
    protected abstract Thread createDownloadThread();

    /**
     * Safe to call from the worker because the update is posted to the handler; it has no effect
     * if no dialog exists when the post runs.
     */
    final void setProgressMessage(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        };
        handler.post(runnable);
    }
}
