/*
 * Downloads a document named by a URL intent extra into a stream that a subclass supplies, then
 * asks the subclass to open it. onCreate stores the URL, creates a Handler on the main thread,
 * shows a cancelable progress dialog and starts a background thread. That thread parses the URL,
 * calls initOutputStream, copies the file or HTTP input in 4096-byte chunks while updating the
 * progress dialog, then calls finalizeOutputStream. Finally it posts openDocument back through the
 * Handler. Any failure, or the user cancelling the dialog, sets the shared volatile cancel flag,
 * so the later steps are skipped and an error dialog or finish() ends the activity.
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
import com.eldato.android.util.UrlUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Pattern;

public abstract class DocumentActivity extends Activity {

	public static final String 		DOC_URL 				= "DownloadAndDisplayActivity.doc_url";

	private static Properties 		fCvMimeTypes = null;
	
	/**
	 * Loads the properties resource lazily on first call and caches it in the static field. An
	 * IOException is only printed, so callers get whatever entries were loaded, possibly none.
	 */
	public static Properties getCvMimeTypes() {
		if(fCvMimeTypes==null) {
			fCvMimeTypes = new Properties();
			InputStream wIn = DocumentActivity.class.getResourceAsStream("mimetypes.properties");
			try {
				fCvMimeTypes.load(wIn);
				wIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fCvMimeTypes;
	}
	
	/**
	 * Tries the platform MimeTypeMap with the extension as written, then lower-cased, then the
	 * bundled properties under "." plus the original-case extension. Returns null when no
	 * extension can be taken from the URL or no lookup matches.
	 */
	public static String getMimeTypeFromURL(String pDocURLString) {
		String wAnswer = null;
		String wExtension = getFileExtensionFromUrl(pDocURLString);
		if(wExtension!=null) {
			wAnswer = MimeTypeMap.getSingleton().getMimeTypeFromExtension(wExtension);
			if(wAnswer==null) {
				wAnswer = MimeTypeMap.getSingleton().getMimeTypeFromExtension(wExtension.toLowerCase());
			}
			if(wAnswer==null) {
				wAnswer = (String) getCvMimeTypes().get("." + wExtension);
			}
		}
		return wAnswer;
	}
	
	/**
	 * The extension is everything after the last dot of the file name, so "archive.tar.gz" gives
	 * "gz". A name without a dot, or no usable file name, gives null.
	 */
	public static String getFileExtensionFromUrl(String url) {
		String wFileName = getFileNameWithExtensionFromUrl(url);
		String wExtension = null;
		if(wFileName!=null) {
			int dotPos = wFileName.lastIndexOf('.');
			if(dotPos>=0) {
				wExtension = wFileName.substring(dotPos+1);
			}
		}
		return wExtension;
	}

	public static String getFileNameWithExtensionFromUrl(String url) {
		String name = UrlUtil.prepSpaces(url);

		if (!TextUtils.isEmpty(name)) {
			int fragment = name.lastIndexOf('#');
			if (fragment > 0) {
				name = name.substring(0, fragment);
			}

			int query = name.lastIndexOf('?');
			if (query > 0) {
				name = name.substring(0, query);
			}

			int filenamePos = name.lastIndexOf('/');

			String fileName = "https://".length() <= filenamePos ? 
									name.substring(filenamePos + 1) : "";
			// Names containing characters outside letters, digits and _ . - ( ) % + are rejected
			// with null.
			if (fileName.length() > 0
					&& Pattern.matches(
							"[a-zA-Z0-9\\_\\.\\-\\(\\)\\%\\+]+",
							fileName)) {
				return fileName;
			}
		}

		return null;
	}

	/**
	 * Volatile because it is written on the main thread (cancel listener, exception dialog) and
	 * read on the download thread.
	 */
	private volatile boolean 						fCancelled;
	private URL 								fDocumentURL;
	private String 								fDocumentURLString;
	private InputStream 						fInputStream;
	private int 								fInputStreamLength;
	private Handler 							fHandler;
	private ProgressDialog  					fProgressDialog;
	private OutputStream 						fOutputStream;


	protected boolean getCancelled() {
		return fCancelled;
	}
	
	private void setCancelled(boolean pCancelled) {
		fCancelled = pCancelled;
	}
	
	protected String getDocumentURLString() {
		return fDocumentURLString;
	}
	
	protected String getDocumentURLExtentsion() {
		if(fDocumentURLString==null) throw new RuntimeException("You must set the DocumentURLString first");
		return getFileExtensionFromUrl(fDocumentURLString);
	}
	
	protected String getDocumentURLFileNameWithExtension() {
		if(fDocumentURLString==null) throw new RuntimeException("You must set the DocumentURLString first");
		return getFileNameWithExtensionFromUrl(fDocumentURLString);
	}
	
	private void setDocumentURLString(String pDocumentURLString) {
		fDocumentURLString = pDocumentURLString;
	}
	
	protected OutputStream getOutputStream() {
		return fOutputStream;
	}
	
	protected void setOutputStream(OutputStream pStream) {
		fOutputStream = pStream;
	}

	/**
	 * Runs on the download thread before the input is opened and must install the target via
	 * setOutputStream, since processStream writes to that field.
	 */
	abstract protected void initOutputStream() throws Exception;
	
	/**
	 * Runs on the main thread through the Handler, only after the whole stream was copied and
	 * finalizeOutputStream returned.
	 */
	abstract protected void openDocument();

	protected void finalizeOutputStream() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CvActivityUtil.applyTheme(this); 
		super.onCreate(savedInstanceState);
		// A recreated activity is closed instead of starting a second download.
		if(savedInstanceState != null) {
			finish();
			return;
		}
		setDocumentURLString(getIntent().getExtras().getString(DOC_URL));
		// Created here on the main thread before the download thread starts, because that thread
		// posts its dialogs and openDocument through it.
		fHandler = new Handler();
		if(getDocumentURLString()!=null) {
			openProgressDialog();
			newDownloadThread().start();
		}
	}
	
	/**
	 * Setting the cancel flag first makes the download thread skip its remaining steps and keeps
	 * it from posting openDocument.
	 */
	protected void openExceptionDialog(final Throwable pException) {
		
		setCancelled(true);

		Runnable wR = new Runnable() {

			@Override
			public void run() {

				String wMessage = pException.getMessage();
				// The message is chosen as follows: FileNotFoundException gets a "Not found"
				// prefix. A missing message becomes the invalid-URL text for
				// MalformedURLException, and the exception's class name otherwise.
				if(pException instanceof FileNotFoundException) {
					wMessage = "Not found:\n" + pException.getMessage(); 
				}
				else if(wMessage==null) {
					if(pException instanceof MalformedURLException) {
						wMessage = "The URL to the document is not valid:\n" + fDocumentURLString;
					}
					else {
						wMessage = pException.getClass().toString();
					}
				}

				if ( fProgressDialog != null) {
					fProgressDialog.dismiss();
					fProgressDialog = null;
				}

				AlertDialog.Builder wAB = new AlertDialog.Builder(DocumentActivity.this).
						setTitle("Error").
						setIcon(getResources().getDrawable(R.drawable.ic_dialog_alert)).
						setPositiveButton("Continue", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
							  finish();
							}
						});

				wAB.setMessage(wMessage);
				AlertDialog wAlert = wAB.create();
				wAlert.show();
			}
		};
		fHandler.post(wR);
	}

	private void initInputStream() throws MalformedURLException, IOException {

		// A file URL reads the local path and takes its length from the file. Any other protocol
		// goes through an OkHttp connection, whose content length is -1 when the server does not
		// send it.
		if(fDocumentURL.getProtocol().equals("file")) {
			File wFile = new File(fDocumentURL.getPath());
			fInputStream = new FileInputStream(wFile);
			fInputStreamLength = (int)wFile.length();
		}
		else {
			OkHttpClient wClient = new OkHttpClient();
			HttpURLConnection wUrlConnection  = new OkUrlFactory(wClient).open(fDocumentURL);
			fInputStream = wUrlConnection.getInputStream();
			fInputStreamLength = wUrlConnection.getContentLength(); // in bytes
		}
	}

	/**
	 * Reads the document from the stream into the output stream and, when the
	 * download has finished, posts the runnable that opens the document.
	 * 
	 * @return the downloading thread
	 */
	private Thread newDownloadThread( ) {

		Thread wT = new Thread(new Runnable() {
			public void run() {
				try {
					// A URL that cannot be parsed opens the error dialog, which sets the cancel
					// flag, so readDocument is skipped.
					fDocumentURL = new URI(getDocumentURLString()).toURL();
				} catch (Exception wE) {
					openExceptionDialog(wE);
				}
				if(!getCancelled()) {
					try {
						readDocument();
					} catch (Throwable wT) {
						openExceptionDialog(wT);
					}
				}
				if(!getCancelled()){
					fHandler.post(newOpenDocumentRunnable());
					fProgressDialog.dismiss();
				}
			}
		});
		return wT;
	}

	private Runnable newOpenDocumentRunnable( ) {
		
		Runnable wR = new Runnable(){
			
			public void run(){
				try {
					openDocument();
				} catch (Exception wE) {
					openExceptionDialog(wE);
				}
			}	
		};
		return wR;
	}

	private void openProgressDialog() {

		fProgressDialog = new ProgressDialog(this);
		fProgressDialog.setCancelable(true);
	    fProgressDialog.setMessage("Loading...");
	    fProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    fProgressDialog.setProgress(0);
	    fProgressDialog.setMax(100);
	    fProgressDialog.show();

		fProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				DocumentActivity.this.fCancelled = true;
				DocumentActivity.this.finish();
			}
		});
	}

	/**
	 * Both streams are closed in the finally block, even when the copy fails or is cancelled.
	 */
	private void processStream() throws IOException {
		try {
			byte[] wBuffer = new byte[4096];//1 << 12
			int wDownloadedSize = 0;

			// With an unknown length (-1) the progress bar becomes indeterminate. Otherwise its
			// maximum is the byte count, so setProgress receives bytes rather than the initial 0
			// to 100 range.
			if(fInputStreamLength==-1) {
				fProgressDialog.setIndeterminate(true);
			}
			else {
				fProgressDialog.setMax(fInputStreamLength);
			}

			// The loop stops on cancellation or when read returns 0 or -1.
			while (!fCancelled) {
				int wReadBytes = fInputStream.read(wBuffer);
				if (wReadBytes>0) {
					fOutputStream.write(wBuffer, 0, wReadBytes);
					wDownloadedSize += wReadBytes;
					if ( fInputStreamLength > -1 ) {
						fProgressDialog.setProgress(wDownloadedSize);
					}
					Log.d("eldato", "Download progress: "+wDownloadedSize+" of "+fInputStreamLength);
				}
				else {
					break;
				}
			}
		} finally {
			fInputStream.close();
			fOutputStream.close();
		}
	}


	private void readDocument( ) throws Exception {

		initOutputStream();
		
		try {
			try {
				initInputStream();
			} catch (Exception wE) {
				// If the input cannot be opened, the already created output is closed before the
				// original exception is rethrown.
				try {
					fOutputStream.close();
				} catch (IOException wCloseE) {
					wCloseE.printStackTrace();
				}
				throw wE;
			}
			processStream();
			// Reached only when the copy finished without an exception.
			finalizeOutputStream();
		}
		finally {
			// do not use instances of input and output streams since they could be 
			// unaccessible after "finally" handler
			fInputStream = null;
			fOutputStream = null;
		}
	}

}
