/*
 * Base for screens that download a document from a URL passed in the intent and then display it.
 * onCreate shows a horizontal progress dialog and starts a background thread. That thread parses
 * the URL, calls resolveSource, opens the HTTP stream, copies it into outputStream while posting
 * progress to the UI handler, calls onDownloaded, and finally posts showDocument to the UI thread.
 * outputStream must be set through setOutputStream before the copy begins. Any failure goes to
 * showError, which sets the cancelled flag so later steps are skipped and shows an alert that
 * finishes the activity.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.eldato.android.v2.R;
import com.eldato.android.util.HttpClients;
import com.eldato.android.util.UrlResolver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Pattern;

public abstract class DownloadAndDisplayActivity extends Activity {

    /**
     * Loaded from the mimetypes.properties resource next to this class on first use, then reused.
     * If loading throws IOException, the table stays as loaded and is not reloaded.
     */
    private static Properties mimeTypes = null;
    /**
     * Volatile because it is written from the UI thread (dialog cancel) and read by the download
     * thread between reads.
     */
    private volatile boolean cancelled;
    private HttpClients.HttpResponse downloader;
    private ProgressDialog progressDialog;
    private Handler handler;
    private URL documentUrl;
    private String documentUrlString;
    private OutputStream outputStream;

    public static Properties getMimeTypes() {
        if (mimeTypes == null) {
            mimeTypes = new Properties();
            InputStream inputStream = DownloadAndDisplayActivity.class.getResourceAsStream("mimetypes.properties");
            try {
                mimeTypes.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mimeTypes;
    }

    /**
     * Lookup order: the platform map with the extension as is, then lowercased, then the bundled
     * table keyed with a leading dot. For "PDF" the steps are "PDF", "pdf", then ".PDF" in the
     * table.
     */
    public static String getMimeType(String url) {
        String mimeType = null;
        String ext = getFileExtension(url);
        if (ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
            if (mimeType == null) {
                mimeType = (String) getMimeTypes().get("." + ext);
            }
        }
        return mimeType;
    }

    /**
     * The extension is the text after the last dot of the file name: "a.tar.gz" gives "gz", and a
     * name without a dot gives null.
     */
    public static String getFileExtension(String url) {
        String p = getFileName(url);
        String ext = null;
        if (p != null) {
            int x = p.lastIndexOf('.');
            if (x >= 0) {
                ext = p.substring(x + 1);
            }
        }
        return ext;
    }

    public static String getFileName(String url) {
        String p = UrlResolver.resolve(url);
        if (!TextUtils.isEmpty(p)) {
            // A '#' or '?' at index 0 is not stripped, because the checks require x > 0.
            int x = p.lastIndexOf('#');
            if (x > 0) {
                p = p.substring(0, x);
            }
            x = p.lastIndexOf('?');
            if (x > 0) {
                p = p.substring(0, x);
            }
            x = p.lastIndexOf('/');
            String name = x < "https://".length() ? "" : p.substring((x + 1));

            // Only names made entirely of letters, digits and _ . - ( ) % + are accepted. For
            // example, "...?x=1#p" on ".../Report%201.pdf" yields "Report%201.pdf", while a name
            // with a space yields null.
            if ((name.length() > 0) && (Pattern.matches("[a-zA-Z0-9\\_\\.\\-\\(\\)\\%\\+]+", name))) {
                return name;
            }
        }
        return null;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    protected String getDocumentUrlString() {
        return this.documentUrlString;
    }

    protected String getDocumentFileName() {
        if (documentUrlString == null) {
            throw new RuntimeException("You must set the DocumentURLString first");
        }
        return getFileName(documentUrlString);
    }

    private void setDocumentUrlString(String documentUrlString) {
        this.documentUrlString = documentUrlString;
    }

    protected OutputStream getOutputStream() {
        return outputStream;
    }

    protected void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityDialogController.applySecureFlag(this);
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated; it finishes rather than starting a
        // second download.
        if (savedInstanceState != null) {
            finish();
        } else {
            // If the URL extra is missing, no dialog or thread is started and the screen stays
            // empty.
            setDocumentUrlString(getIntent().getExtras().getString("DownloadAndDisplayActivity.doc_url"));
            handler = new Handler();

            if (getDocumentUrlString() != null) {
                showProgressDialog();
                createDownloadThread().start();
            }
        }
    }

    /**
     * Hook run on the download thread after the copy and both stream closes succeed, before the
     * display task is posted.
     */
    protected void onDownloaded() {
    }

    /**
     * May be called from the download thread. The flag is set at once, so the thread skips its
     * remaining steps, and the UI work is posted to the handler.
     */
    protected void showError(final Throwable t) {
        setCancelled(true);
        Runnable task = new Runnable() {
            public void run() {
                String message = t.getMessage();
                // Message choice: FileNotFoundException gets a "Not found:" prefix. A null message
                // on MalformedURLException shows the URL. Any other null message is replaced by
                // the class name.
                if (t instanceof FileNotFoundException) {
                    message = "Not found:\n" + t.getMessage();
                } else if (message == null) {
                    if (t instanceof MalformedURLException) {
                        message = "The URL to the document is not valid:\n" + documentUrlString;
                    } else {
                        message = t.getClass().toString();
                    }
                }
                // The dismissal is itself posted, so it runs after this task finishes and before
                // the next queued task.
                dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadAndDisplayActivity.this)
                        .setTitle("Error")
                        .setIcon(getResources().getDrawable(R.drawable.ic_dialog_alert))
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DownloadAndDisplayActivity.this.finish();
                            }
                        });
                builder.setMessage(message);
                builder.create().show();
            }
        };
        handler.post(task);
    }

    private void openDocument() throws IOException {
        downloader = HttpClients.openStream(documentUrl);
    }

    /**
     * Called before the download is opened.
     */
    protected abstract void resolveSource() throws FileNotFoundException;

    /**
     * Displays the downloaded document.
     */
    protected abstract void showDocument();

    private Thread createDownloadThread() {
        return new Thread(new Runnable() {
            public void run() {
                try {
                    documentUrl = new URI(getDocumentUrlString()).toURL();
                } catch (Exception ex) {
                    // After a parse failure showError has already set the flag, so the download
                    // below is skipped.
                    showError(ex);
                }

                if (!isCancelled()) {
                    try {
                        downloadDocument();
                    } catch (Throwable t) {
                        showError(t);
                    }
                }
                if (!isCancelled()) {
                    // The display task is posted before the dismissal, so showDocument runs first
                    // on the UI thread.
                    handler.post(createDisplayTask());
                    dismissProgressDialog();
                }
            }
        });
    }

    private Runnable createDisplayTask() {
        return new Runnable() {
            public void run() {
                try {
                    showDocument();
                } catch (Exception ex) {
                    // Failures while displaying take the same alert-and-finish path as download
                    // failures.
                    showError(ex);
                }
            }
        };
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
        // Cancelling the dialog finishes the activity at once. The download loop sees the flag at
        // its next check and stops.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                finish();
            }
        });
    }

    /**
     * Posted so it can be called from the download thread. The null check makes a second call,
     * such as an error after a normal finish, do nothing.
     */
    private void dismissProgressDialog() {
        handler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Called from the download thread, so the dialog change is posted to the UI thread, as are the
     * two setters below.
     */
    private void setProgressIndeterminate() {
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setIndeterminate(true);
            }
        });
    }

    private void setProgressMax(final int max) {
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setMax(max);
            }
        });
    }

    private void setProgressValue(final int value) {
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setProgress(value);
            }
        });
    }

    private void downloadToStream() throws IOException {
        int progress = 0;
        int length;
        byte[] buffer = new byte[4096];
        try {
            // A length of -1 means the size is unknown, so the bar is set to indeterminate and no
            // progress values are posted. Otherwise the bar's maximum is the byte count.
            if (downloader.getLength() == -1) {
                setProgressIndeterminate();
            } else {
                setProgressMax(downloader.getLength().intValue());
            }
            while (!cancelled) {
                length = downloader.getStream().read(buffer);
                // read returns -1 at end of stream; 0 is also treated as the end.
                if (length <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, length);
                // progress is the running byte total. For a 10000-byte document the reads give
                // 4096, 8192, then 10000.
                progress += length;
                if (downloader.getLength() > -1) {
                    setProgressValue(progress);
                }
                Log.d("appclient", "Download progress: " + progress + " of " + downloader.getLength());
            }
        } finally {
            // Both streams are closed whether the copy ends, is cancelled or fails. A close error
            // on the download is only logged, but one on the output stream is rethrown.
            try {
                this.downloader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                this.outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    private void downloadDocument() throws IOException {
        resolveSource();
        boolean opened = false;
        try {
            openDocument();
            opened = true;
        } finally {
            // If opening fails, downloadToStream never runs its finally block, so the output
            // stream is closed here; the exception still propagates to showError.
            if (!opened) {
                try {
                    this.outputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // From here on, downloadToStream owns closing both streams.
        downloadToStream();
        onDownloaded();
    }
}
