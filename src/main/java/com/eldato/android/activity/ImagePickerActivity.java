/*
 * Obtains one image for an ImageOptionsDialog, from either the camera or the system image picker,
 * as the intent's pick-action extra selects. onResume reserves a temp JPEG path and launches the
 * chosen source. onActivityResult may ask for a quality that sets the target long and short sides.
 * processPickResult then decodes the image in two passes, scales it and corrects its orientation,
 * retrying once after an out-of-memory error. The bitmap is saved as a JPEG under a key built from
 * the dialog's fields and handed back through onImageSet, and then the activity finishes.
 */
package com.eldato.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.ImageUtils;
import com.eldato.android.PreferencesStore;
import com.eldato.android.StorageDirs;
import com.eldato.android.v2.R;
import com.eldato.android.field.ImageOptionsDialog;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.CvFileProvider;
import com.eldato.android.util.ViewStyles;
import com.eldato.android.activity.ImagePickerActivity;
import com.eldato.model.PropertyBag;
import com.eldato.model.ResourceUrl;
import com.b.app.binding.EditorController;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ImagePickerActivity extends Activity {
  public static Class<?> getPickerClass() {
    return ImagePickerActivity.class;
  }

  /**
   * These are intent extra keys read in onResume. The pick action must be "Take Photo" or "Import
   * Image"; any other non-null value launches nothing.
   */
  public static String pickActionKey = "requested_pick_action";
  public static String longSideKey = "long_side";
  public static String shortSideKey = "short_side";
  public static String promptQualityKey = "prompt_quality";
  /**
   * The caller sets this before starting the activity, buildUploadKey and uploadResult read it,
   * and finish resets it to null.
   */
  public static ImageOptionsDialog imageOptions;

  private String imagePath;
  /**
   * The counter is appended to each generated file name, so two names made within the same second
   * differ.
   */
  private int imageCounter = 1;
  private boolean promptQuality;
  private int longSide = 800;
  private int shortSide = 600;
  private Bitmap pickedBitmap = null;
  /**
   * This is set just before launching the camera or picker, so the onResume that follows the
   * returning result does not launch again.
   */
  private boolean awaitingResult;

  private static final String[] qualityLabels = {"Small", "Medium", "Large", "Actual"};
  /**
   * Static, so once the user ticks Remember, the stored quality is applied without prompting for
   * the rest of the process's life.
   */
  private static boolean qualityRemembered = false;

  @Override
  public void finish() {
    // Clears the shared dialog reference whenever the activity ends, whether by success, cancel or
    // error.
    imageOptions = null;
    super.finish();
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    // Any result other than RESULT_OK, such as the user backing out of the camera or picker, ends
    // the activity.
    if (resultCode == Activity.RESULT_OK) {
      if (shouldAskQuality()) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Image Quality");

        final View qualityView = createQualityView();

        alert.setView(qualityView);

        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Continue applies the chosen spinner position and stores it if Remember is ticked. It
            // then processes the result with the sides that position set.
            Spinner qualitySpinner = (Spinner) qualityView.findViewById(R.id.control_1);
            CheckBox rememberCheck = (CheckBox) qualityView.findViewById(R.id.control_2);
            int pos = qualitySpinner.getSelectedItemPosition();
            applyQuality(pos);
            if (rememberCheck.isChecked()) {
              PreferencesStore.getInstance(ImagePickerActivity.this).setImageQuality(pos);
              qualityRemembered = true;
            }
            processPickResult(data, requestCode);
          }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            finish();
          }
        });
        // Not cancelable, so this dialog closes only through Continue or Cancel.
        alert.setCancelable(false);
        alert.create();
        alert.show();
      } else {
        processPickResult(data, requestCode);
      }
    } else {
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Code 4 is the request code ensureCameraPermission uses. The camera launches only if the
      // first permission was granted; otherwise the activity finishes.
      case 4: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchCamera();
        } else {
          finish();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // This runs on the first resume only: after a launch awaitingResult stays true, and a
    // finishing activity does nothing. Intent extras override the 800 by 600 defaults.
    if (!isFinishing() && !awaitingResult) {
      String pickAction = getIntent().getStringExtra(pickActionKey);
      promptQuality = getIntent().getBooleanExtra(promptQualityKey, true);
      longSide = getIntent().getIntExtra(longSideKey, 800);
      shortSide = getIntent().getIntExtra(shortSideKey, 600);

      if (pickAction == null) {
        finish();
      } else {
        // The name is a timestamp plus the counter, so the first call yields a name ending in
        // "_1.jpg". The path is reserved here for the camera to write into.
        String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_" + imageCounter++ + ".jpg";
        File dir = StorageDirs.getTempDir(this);
        StorageDirs.ensureDirectory(dir);
        imagePath = new File(dir, imageName).getAbsolutePath();

        if (pickAction.equals("Take Photo")) {
          // Without permission, the request is made and the launch waits for
          // onRequestPermissionsResult.
          if (ensureCameraPermission()) {
            launchCamera();
          }
        } else if (pickAction.equals("Import Image")) {
          launchPicker();
        }
      }
    }
  }

  private Bitmap decodeFromPath(BitmapFactory.Options options) throws IOException {
    // The options come from sampledOptions, so this decode is already subsampled. scaleBitmap then
    // fits the result using the dimensions this decode writes back into options.
    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
    bitmap = scaleBitmap(bitmap, options);
    // Rotate according to the orientation stored with the image
    int rotation = ImageUtils.readOrientationFromPath(imagePath);
    bitmap = ImageUtils.rotateBitmap(bitmap, rotation);
    return bitmap;
  }

  private Bitmap decodeFromUri(BitmapFactory.Options options, Uri uri) throws FileNotFoundException {
    // The stream is closed in finally even when decoding throws. Rotation uses the orientation
    // found for this URI.
    InputStream inputStream = getContentResolver().openInputStream(uri);
    Bitmap bitmap;
    try {
      bitmap = BitmapFactory.decodeStream(inputStream, null, options);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    bitmap = scaleBitmap(bitmap, options);
    int rotation = ImageUtils.findOrientation(ImagePickerActivity.this, uri);
    bitmap = ImageUtils.rotateBitmap(bitmap, rotation);
    return bitmap;
  }

  private void applyQuality(int pos) {
    // Positions follow qualityLabels: Small gives 320 for both sides, Medium 640, Large 1280, and
    // Actual the largest int value. Any other position, such as -1, leaves the current sides
    // unchanged.
    switch (pos) {
      case 0: {
        longSide = 320;
        shortSide = 320;
        break;
      }
      case 1: {
        longSide = 640;
        shortSide = 640;
        break;
      }
      case 2: {
        longSide = 1280;
        shortSide = 1280;
        break;
      }
      case 3: {
        longSide = Integer.MAX_VALUE;
        shortSide = Integer.MAX_VALUE;
        break;
      }
    }
  }

  private boolean ensureCameraPermission() {
    // Runtime permission is checked only on Marshmallow or later; earlier versions return true at
    // once.
    if (AndroidApplicationProvider.isMarshmallow()) {
      if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.CAMERA},
            4);
        return false;
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * pickAction is the request code: 1 is the camera, 2 is ACTION_PICK and 3 is
   * ACTION_OPEN_DOCUMENT. Only code 1 decodes from imagePath.
   */
  private void processPickResult(final Intent data, final int pickAction) {
    Runnable workRunnable = new Runnable() {
      @Override
      public void run() {
        // Camera results are read from imagePath, where EXTRA_OUTPUT asked the camera to write,
        // and picker results come from the URI in the returned intent. Any other code leaves
        // pickedBitmap unchanged.
        if (pickAction == 1) {
          pickedBitmap = loadImageFromPath();
        } else if (pickAction == 2 || pickAction == 3) {
          try {
            pickedBitmap = decodeFromIntent(data);
          } catch (IOException e) {
            // On an I/O failure the error is reported and the assignment never happens, so
            // pickedBitmap stays null and uploadResult saves nothing.
            AlertHelper.showToastAndError("FilePickerActivity.onActivityResult: " + e.getMessage(), e);
            e.printStackTrace();
          }
        }
      }
    };

    Runnable afterRunnable = new Runnable() {
      @Override
      public void run() {
        // This runs after the work runnable. The upload is skipped when no bitmap was decoded, and
        // the activity finishes either way.
        uploadResult();
        finish();
      }
    };

    AlertHelper.runWithProgress(workRunnable, afterRunnable, "Image", "Working...");
  }

  @SuppressLint("NewApi")
  private Bitmap decodeFromIntent(Intent data) throws IOException {
    Bitmap bitmap = null;
    BitmapFactory.Options boundsOnlyOptions = boundsOnlyOptions();
    Uri uri;
    ParcelFileDescriptor parcelFileDescriptor;
    uri = data.getData();
    parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
    if (parcelFileDescriptor == null) {
      throw new IOException("parcelFileDescriptor is null");
    }
    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
    // With inJustDecodeBounds set, this pass only fills in the image dimensions and returns null,
    // and sampledOptions picks a sample size from them. The descriptor is closed before the full
    // decode reopens the URI as a stream.
    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, boundsOnlyOptions);
    BitmapFactory.Options options = sampledOptions(boundsOnlyOptions);
    parcelFileDescriptor.close();

    try {
      bitmap = decodeFromUri(options, uri);
    } catch (Throwable t) {
      // An out-of-memory error gets one retry after freeMemoryAndWait, and a second failure leaves
      // bitmap null from the bounds pass. Other errors are reported without a retry.
      if (t instanceof OutOfMemoryError) {
        freeMemoryAndWait();
        try {
          bitmap = decodeFromUri(options, uri);
        } catch (Throwable t2) {
          if (t2 instanceof OutOfMemoryError) {
            AlertHelper.showToastAndError("Could not process picture due to memory constraints.", t2);
          }
        }
      } else {
        AlertHelper.showToastAndError("Failure loading file", t);
        t.printStackTrace();
      }
    }

    // Deletes the temp path reserved in onResume, which this route does not decode from.
    StorageDirs.deleteFile(new File(imagePath));
    return bitmap;
  }

  private Bitmap loadImageFromPath() {
    // Uses the same two-pass decode and single out-of-memory retry as decodeFromIntent, but reads
    // the camera's file at imagePath. deleteFile is called afterwards whether or not decoding
    // worked.
    Bitmap bitmap = null;
    BitmapFactory.Options boundsOnlyOptions = boundsOnlyOptions();
    BitmapFactory.decodeFile(imagePath, boundsOnlyOptions);
    BitmapFactory.Options options = sampledOptions(boundsOnlyOptions);

    try {
      bitmap = decodeFromPath(options);
    } catch (Throwable t) {
      if (t instanceof OutOfMemoryError) {
        freeMemoryAndWait();
        try {
          bitmap = decodeFromPath(options);
        } catch (Throwable t2) {
          if (t2 instanceof OutOfMemoryError) {
            AlertHelper.showToastAndError("Could not process picture due to memory constraints.", t2);
          }
        }
      } else {
        AlertHelper.showToastAndError("Failure loading file", t);
        t.printStackTrace();
      }
    }

    StorageDirs.deleteFile(new File(imagePath));
    return bitmap;
  }

  private BitmapFactory.Options boundsOnlyOptions() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    return options;
  }

  private BitmapFactory.Options sampledOptions(BitmapFactory.Options boundsOnlyOptions) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The sample size is derived from the bounds and the current target sides. applyQuality must
    // therefore run before this for a chosen quality to take effect.
    int sampleSize = BitmapUtils.sampleSizeFor(boundsOnlyOptions, longSide, shortSide);
    options.inJustDecodeBounds = false;
    options.inSampleSize = sampleSize;
    options.inPurgeable = true;
    return options;
  }

  private String buildUploadKey() {
    // The JPEG's storage key is derived from the dialog's image info, caption and tag, and it also
    // becomes the URL handed back in uploadResult.
    String path = EditorController.documentFilePath(imageOptions.imageInfo, imageOptions.caption, imageOptions.tag);
    return path;
  }

  private View createQualityView() {
    PreferencesStore prefs = PreferencesStore.getInstance(this);
    // The ids control_1 and control_2 let the Continue handler find the spinner and check box
    // again. A stored position preselects the spinner, and -1 skips preselection, leaving the
    // first entry.
    int pos = prefs.getImageQuality();
    LinearLayout topLayout = new LinearLayout(this);
    topLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout qualityLayout = new LinearLayout(this);
    qualityLayout.setOrientation(LinearLayout.HORIZONTAL);
    TextView promptText = new TextView(this);
    promptText.setText("Select image quality");
    Spinner qualitySpinner = new Spinner(this);
    qualitySpinner.setId(R.id.control_1);
    qualitySpinner.setPrompt("Select image quality");
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, qualityLabels);
    qualitySpinner.setAdapter(spinnerAdapter);
    if (pos != -1) {
      qualitySpinner.setSelection(pos);
    }
    qualityLayout.addView(promptText);
    qualityLayout.addView(qualitySpinner);

    CheckBox remember = new CheckBox(this);
    remember.setId(R.id.control_2);
    remember.setText("Remember and do not show again");

    TextView hint = new TextView(this);
    hint.setId(R.id.control_3);
    hint.setText("Use the smallest size that accomplishes your mission.");
    TextView concerns = new TextView(this);
    concerns.setId(R.id.control_4);
    concerns.setText("IMPORTANT: Large images require lots of data.  This data has to be transferred over the network which can be slow and resides in your devices memory which can make this application run out of memory.");

    topLayout.addView(qualityLayout);
    topLayout.addView(remember);
    topLayout.addView(hint);
    topLayout.addView(concerns);

    topLayout.setPadding(ViewStyles.dpToPx(8), 0, ViewStyles.dpToPx(8), 0);
    return topLayout;
  }

  private Bitmap scaleBitmap(Bitmap bitmap, BitmapFactory.Options options) {
    // fitSize maps the decoded width and height to the target long and short sides, and the scaled
    // copy is made with filtering.
    Point point = BitmapUtils.fitSize(options.outWidth, options.outHeight, longSide, shortSide);
    bitmap = Bitmap.createScaledBitmap(bitmap, point.x, point.y, true);
    return bitmap;
  }

  private boolean shouldAskQuality() {
    // Returns promptQuality unless a quality was remembered in this process. In that case the
    // stored quality is applied here and the prompt is skipped.
    boolean result = promptQuality;
    if (result) {
      // Ask the first time but if they check the option, don't ask again this session ...
      if (qualityRemembered) {
        PreferencesStore prefs = PreferencesStore.getInstance(this);
        applyQuality(prefs.getImageQuality());
        result =  false;
      }
    }
    return result;
  }

  @SuppressLint("InlinedApi")
  private void launchPicker() {
    final Intent intent;
    int pickAction = 2;
    // KitKat and later use the document picker with request code 3. Older versions keep code 2,
    // which processPickResult decodes from the returned content.
    if (AndroidApplicationProvider.isKitKat()) {
      intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      pickAction = 3;
    } else {
      intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
    // A launch failure shows the error and finishes the activity.
    try {
      awaitingResult = true;
      startActivityForResult(intent, pickAction);
    } catch (Throwable t) {
      AlertHelper.showError(t);
      finish();
    }
  }

  private void uploadResult() {
    if (pickedBitmap != null) {
      // The bitmap is saved as a JPEG under the key. The key is then wrapped in a ResourceUrl with
      // an image/jpeg mime-type property and passed to the dialog's onImageSet.
      String imageKey = buildUploadKey();
      BitmapUtils.saveJpeg(pickedBitmap, imageKey);
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("mime-type", "image/jpeg");
      ResourceUrl resourceUrl = new ResourceUrl(new PropertyBag(map));
      resourceUrl.setUrl(imageKey);
      imageOptions.onImageSet(resourceUrl);
    }
  }

  private void freeMemoryAndWait() {
    // Shows a toast, requests garbage collection, waits five seconds and requests it again before
    // the single retry.
    AlertHelper.showToast("Memory is tight... be patient");
    System.gc();
    try {
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    System.gc();
  }

  private void launchCamera() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    Uri pictureUri;
    File outputFile = new File(imagePath);
    if (AndroidApplicationProvider.isNougat()) {
      // Share the output file through the content provider on newer versions
      pictureUri = CvFileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outputFile);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } else {
      pictureUri = Uri.fromFile(outputFile);
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
    try {
      awaitingResult = true;
      // Request code 1 tells processPickResult to read the image back from imagePath.
      startActivityForResult(intent, 1);
    } catch (Throwable t) {
      AlertHelper.showError(t);
      finish();
    }
  }
}
