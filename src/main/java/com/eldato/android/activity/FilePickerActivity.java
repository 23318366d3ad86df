/*
 * Lets the user take a photo or import an image, then hands it to the ImageChooser in the static
 * field as a locally saved binary reference. onResume reads the requested action and the target
 * sides from the intent. It builds a timestamped .jpg path and starts either the camera (writing
 * to that path) or an image picker. onActivityResult routes the result to one of two loaders. Each
 * loader decodes a bitmap and deletes the temporary file, then saves the bitmap under a pending
 * path built from the chooser's dialogHandle, objectId and propertyName. It then sets a BinaryRef
 * carrying the mime type on the chooser. The static fImageChooser must be set before this activity
 * starts and is cleared in onDestroy.
 */
package com.eldato.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.eldato.android.AndLocalFileUtil;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AndroidHelper;
import com.eldato.android.ImageUtils;
import com.eldato.android.field.controller.ImageChooser;
import com.eldato.android.util.BitmapUtil;
import com.eldato.android.activity.ImagePickerActivity;
import com.eldato.soi.v02.connector.json.BinaryRef;
import com.eldato.soi.v02.connector.json.WSBinaryRef;
import com.selnero.java.client.controller.model.EditorModelController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FilePickerActivity extends Activity {

	public static Class<?> intentClass() {
		return ImagePickerActivity.class;
	}
	
	/**
	 * Intent extra keys: the action text ("Take Photo" or "Import Image") and the long and short
	 * target sides, which default to 800 and 600.
	 */
	public static String REQUESTED_PICK_ACTION = "requested_pick_action";
	public static String LONG_SIDE = "long_side";
	public static String SHORT_SIDE = "short_side";

	private static final int ACTION_ID_CAPTURE_IMAGE = 1;

	private static final int DEFAULT_LONG_SIDE = 800;
	private static final int DEFAULT_SHORT_SIDE = 600;
	public static final int GALLERY_INTENT_CALLED = 2;
	public static final int GALLERY_KITKAT_INTENT_CALLED = 3;
	/**
	 * Shared with the code that launches this activity; both loaders dereference it, so it must be
	 * non-null when a result arrives.
	 */
	public static ImageChooser fImageChooser;
	
	private String 	fImagePathName;
	private int 		mNextPictureId=1;

	private int        fLongSide = DEFAULT_LONG_SIDE;
	private int        fShortSide = DEFAULT_SHORT_SIDE;


	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {

		// The activity finishes after any result, including a cancelled one. Request codes 1 and 2
		// use loadCapturedImage, and 3 uses loadImageKitKat.
		if(pResultCode == Activity.RESULT_OK) {
			if(pRequestCode == ACTION_ID_CAPTURE_IMAGE) {
				loadCapturedImage(pIntent);
			}
			else if (pRequestCode == GALLERY_INTENT_CALLED) {
				loadCapturedImage(pIntent);
			}
			else if (pRequestCode == GALLERY_KITKAT_INTENT_CALLED) {
				loadImageKitKat(pIntent);
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fImageChooser = null;
	}
	
	@Override	protected void onResume() {

		super.onResume();
		// onActivityResult runs before onResume and has already called finish(), so this check
		// keeps a returning result from launching the camera or picker again.
		if(!isFinishing()) {
			String wRequest = getIntent().getStringExtra(REQUESTED_PICK_ACTION);
			fLongSide = getIntent().getIntExtra(LONG_SIDE, DEFAULT_LONG_SIDE);
			fShortSide = getIntent().getIntExtra(SHORT_SIDE, DEFAULT_SHORT_SIDE);
			if(wRequest==null) {
				finish();
			}
			else {
				// The name has the form yyyyMMdd_HHmmss_N.jpg, where N counts up on each launch
				// from this instance, so two launches within one second still get distinct names.
				String wName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + mNextPictureId++ + ".jpg";

				File wTargetLocation = AndLocalFileUtil.getPathForPictures();
				wTargetLocation.mkdirs();
				File wTargetLocation1 = new File(wTargetLocation, wName);

				fImagePathName = wTargetLocation1.getAbsolutePath();
				if(wRequest.equals("Take Photo")) {
					Intent wIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					wIntent.putExtra(MediaStore.EXTRA_OUTPUT,	Uri.fromFile(new File(fImagePathName)));
					startActivityForResult(wIntent, ACTION_ID_CAPTURE_IMAGE);
				} else if(wRequest.equals("Import Image")) {

					Intent wIntent;
					int wRequestCode;
					
					// On KitKat or later the document picker is used with openable images and
					// request code 3. Older systems use the media store pick action with code 2.
					if(AndroidApplicationProvider.isOsKitKatOrGreater()) {
						wIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						wIntent.addCategory(Intent.CATEGORY_OPENABLE);
						wIntent.setType("image/*");
						wRequestCode = GALLERY_KITKAT_INTENT_CALLED;
					}
					else {
						wIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						wRequestCode = GALLERY_INTENT_CALLED;
					}

					// If no activity can handle the intent, the error is displayed and this
					// activity closes.
					try {
						startActivityForResult(wIntent, wRequestCode);
					}catch(Throwable wT) {
						AndroidHelper.displayError(wT);
						finish();
					}

				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void loadImageKitKat(Intent pIntent) {

		BitmapFactory.Options wBMOptions = new BitmapFactory.Options();
		Uri originalUri = pIntent.getData();
		try {
			// Only the read and write grant flags that came with the result are kept, and they are
			// made persistable for the returned URI.
			int takeFlags = pIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(originalUri,"r");
			BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null ,wBMOptions);

			parcelFileDescriptor.close();
		} catch(FileNotFoundException fileEx) {
			fileEx.printStackTrace();
		} catch(IOException ioEx) {
			ioEx.printStackTrace();
		}

		Bitmap wBitmap = null;
		try {
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(originalUri,"r");
			wBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null ,wBMOptions);
			Log.d("eldato", "bitmap file size: " + Integer.toString(wBitmap.getByteCount()));

			parcelFileDescriptor.close();
			// The bitmap kept is the one decoded from the content stream, replacing the descriptor
			// decode just before it.
			wBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(originalUri.toString())), null, wBMOptions); 


		} catch( Throwable wT ){
			// On OutOfMemoryError the user is told to wait, the garbage collector is asked to run
			// twice around a 5-second pause, and one more descriptor decode is tried. Other
			// failures leave the bitmap null.
			if(wT instanceof OutOfMemoryError) {
				AndroidHelper.displayToast("Memory is tight... be patient");
				System.gc();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					// ignore
				}
				System.gc();
				try {
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(originalUri,"r");
					wBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null ,wBMOptions);
					parcelFileDescriptor.close();
				} catch (Throwable wT1) {
					if(wT1 instanceof OutOfMemoryError) {
						AndroidHelper.displayToast("Could not process picture due to memory constraints.");
					}
				}
			}
			// ignore
		}

		// The camera target path from onResume is removed in every case.
		new File(fImagePathName).delete();

		if(wBitmap!=null){

			String wLocalPath = getPathForPendingLargeBinaries();
			Log.d("catavolot", wLocalPath);
			BitmapUtil.saveBitmapToLocal(wBitmap, wLocalPath);

			HashMap<String, String> wMap = new HashMap<String, String>();
			// The generated name always ends in .jpg, so the mime type comes from the jpg
			// extension rather than the picked content.
			String wMimeType= DocumentActivity.getMimeTypeFromURL(fImagePathName);
			Log.d("eldato", "mime-type :" + wMimeType);
			wMap.put("mime-type", wMimeType);
			BinaryRef wLBP = new BinaryRef(new WSBinaryRef(wMap));
			wLBP.resolveWithPath(wLocalPath);
			fImageChooser.setImage(wLBP);
			finish();
		}
	}

	@SuppressLint("NewApi")
	private void loadCapturedImage(Intent pIntent) {

		int wTargetW = fLongSide;
		int wTargetH = fShortSide;

		// Get the dimensions of the bitmap
		BitmapFactory.Options wBMOptions = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, and these
		// give the original size used for the sample factor and best fit.
		wBMOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fImagePathName,wBMOptions);

		int wPhotoW = wBMOptions.outWidth;
		int wPhotoH = wBMOptions.outHeight;

		// Determine how much to scale down the image
		int wScaleFactor = BitmapUtil.calculateInSampleSize(wBMOptions,wTargetW,wTargetH);

		// Decode the image file into a Bitmap sized to fill the view
		wBMOptions.inJustDecodeBounds = false;
		wBMOptions.inSampleSize = wScaleFactor;
		wBMOptions.inPurgeable = true;

		Bitmap wBitmap = null;
		try {
			wBitmap = BitmapFactory.decodeFile(fImagePathName,wBMOptions);
			Point wNewSize = BitmapUtil.calculateScaledImageBestFit(wPhotoW,wPhotoH,wTargetW,wTargetH);
			// The sampled bitmap is scaled to the best-fit size within the long and short sides
			// computed from the original dimensions, then passed with the file path to
			// ImageUtils.rotateBitmap.
			wBitmap = Bitmap.createScaledBitmap(wBitmap,wNewSize.x,wNewSize.y,true);
			wBitmap = ImageUtils.rotateBitmap(wBitmap,fImagePathName);
		} catch(Throwable wT) {
			if(wT instanceof OutOfMemoryError) {
				AndroidHelper.displayToast("Memory is tight... be patient");
				System.gc();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					// ignore
				}
				System.gc();
				try {
					// The retry decodes the whole file without sampling or scaling.
					wBitmap = BitmapFactory.decodeFile(fImagePathName,null);
				} catch (Throwable wT1) {
					if(wT1 instanceof OutOfMemoryError) {
						AndroidHelper.displayToast("Could not process picture due to memory constraints.");
					}
				}
			}
			// ignore
		}

		// The photo file is deleted even when decoding failed. With a null bitmap nothing is
		// handed to the chooser, and onActivityResult still finishes.
		new File(fImagePathName).delete();

		if(wBitmap!=null){

			String wLocalPath = getPathForPendingLargeBinaries();
			Log.d("catavolot", wLocalPath);
			BitmapUtil.saveBitmapToLocal(wBitmap, wLocalPath);

			HashMap<String, String> wMap = new HashMap<String, String>();
			String wMimeType= DocumentActivity.getMimeTypeFromURL(fImagePathName);
			Log.d("eldato", "mime-type :" + wMimeType);
			wMap.put("mime-type", wMimeType);
			BinaryRef wLBP = new BinaryRef(new WSBinaryRef(wMap));
			wLBP.resolveWithPath(wLocalPath);
			fImageChooser.setImage(wLBP);
			finish();
		}
	}

	private String getPathForPendingLargeBinaries(){
		return EditorModelController.pathForPending(fImageChooser.dialogHandle, fImageChooser.objectId, fImageChooser.propertyName);
	}

}
