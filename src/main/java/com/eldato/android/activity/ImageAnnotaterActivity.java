/*
 * Lets the user draw freehand strokes and place styled, movable text over a downloaded image, with
 * pinch zoom, panning, fling, undo, redo and saving as a JPEG handed back to the static
 * ImageOptionsDialog. An ImageLoadTask fetches the bitmap. MatrixState then holds the scale and
 * the clamped translation, and mapToWorkPoint uses them to turn screen touches into bitmap
 * coordinates. onTouchEvent passes every event to the pinch detector. The gesture callbacks pan or
 * draw depending on the mode toggle and on whether a text is selected for dragging. Each finished
 * stroke or text is pushed onto EditHistory, and refreshImage rebuilds the shown bitmap by copying
 * the source and replaying the history up to its current index.
 */
package com.eldato.android.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.b.app.binding.EditorController;
import com.eldato.android.AlertHelper;
import com.eldato.android.PinchGestureDetector;
import com.eldato.android.PinchListener;
import com.eldato.android.PreferencesStore;
import com.eldato.android.v2.R;
import com.eldato.android.field.ImageOptionsDialog;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.ViewStyles;
import com.eldato.android.activity.ImageAnnotaterActivity;
import com.eldato.model.ResourceUrl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Activity used for annotating an image.  The image is downloaded and
 * displayed; freehand lines and positioned text with foreground/background
 * colors can then be drawn over it and the result saved.
 */
public class ImageAnnotaterActivity extends Activity implements
    android.view.GestureDetector.OnDoubleTapListener, PinchListener {

  // Dialog that started this activity; it receives the saved image.
  public static ImageOptionsDialog imageOptionsDialog;

  /**
   * These are static so the chosen attributes carry over between launches of the activity and can
   * be read by the static nested adapter and preview classes. onCreate overwrites all of them from
   * PreferencesStore except backgroundAlpha.
   */
  private static int foregroundColor = 0x0;
  private static int lineThickness = 0;
  /**
   * Alpha from 0 to 255 applied to text backgrounds. 125 gives roughly half opacity, 125 / 255 ≈
   * 0.49 in the dialog preview. It is neither read from nor saved to preferences.
   */
  private static int backgroundAlpha = 125;
  private static int backgroundColor = 0x0;
  private static int textColor = 0x0;
  private static int textSize = 0;

  public static final int margin = ViewStyles.dpToPx(6);
  /**
   * The transparent entry must stay last, because ForegroundColorAdapter drops the final element,
   * and SwatchAdapter and applyStyle both treat 0x00000000 specially. Spinners find their
   * preselection here with indexOf, so a stored colour outside this list has no matching entry.
   */
  private final List<Integer> colorChoices = Arrays.asList(0xffff0000, 0xffff8000, 0xffffff00, // red, orange, yellow
    0xff00ff00, 0xff00ffff, 0xff0000ff, 0xff800080, // green, teal, blue, purple
    0xffff00ff, 0xff000000, 0xff888888, 0xffffffff, // pink, black, gray, white
    0x00000000); // transparent
  /**
   * Sizes in dp. TextSizeAdapter labels 10 as Small, 20 as Medium and any other value as Large, so
   * new sizes need matching labels.
   */
  private final List<Integer> textSizeChoices = Arrays.asList(10, 20, 30);
  /**
   * Pixel widths built in onCreate from dp values. The stored lineThickness preference is located
   * in this list by indexOf when the line dialog opens.
   */
  private List<Integer> lineThicknessChoices = null;
  private PanHelper panHelper = new PanHelper();
  /**
   * Starts with a zero image size. ImageLoadTask replaces it with one sized to the downloaded
   * bitmap, and every gesture reads scale and translation from whichever instance is current.
   */
  private MatrixState matrixState = new MatrixState(0,0,1);

  /**
   * Size in pixels of the wrapper layout that hosts the image view. MatrixState keeps the image
   * view's own, possibly smaller, size separately.
   */
  private int viewHeight, viewWidth;
  /**
   * Drives fling frames. It repeats indefinitely, and its update listener cancels it once the
   * Scroller reports that it is finished.
   */
  private ValueAnimator flingAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
  /**
   * Reads the wrapper size once layout has happened, and removes itself after running.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private EditHistory editHistory = new EditHistory();
  /**
   * The unannotated downloaded bitmap. Every full redraw starts from a fresh mutable copy of it,
   * so it is never drawn on directly.
   */
  private Bitmap sourceBitmap;
  /**
   * The stroke being built during a scroll gesture. It is pushed to the history and reset to null
   * when the finger lifts.
   */
  private StrokeAnnotation pendingStroke;
  /**
   * Draws onto the mutable bitmap currently shown in the image view. It is replaced each time
   * resetCanvas runs.
   */
  private Canvas canvas;
  /**
   * Time the last pinch ended. Scroll and fling panning are ignored for 200 ms after it.
   */
  private long lastGestureTime;
  /**
   * Last finger position, -1 until a touch or pinch sets it. It is the origin for pan deltas and
   * the default position for new text.
   */
  private float lastX = -1;
  private float lastY = -1;
  private PinchGestureDetector pinchDetector;
  private Scroller scroller;
  /**
   * The text being dragged after a long press. While it is non-null, isLineMode and isDrawing are
   * both false, so touches neither pan nor draw.
   */
  private TextAnnotation selectedText;
  /**
   * Offset from the text's top-left corner to the long-press point, in bitmap coordinates, so the
   * text does not jump to the finger when dragging starts.
   */
  private Point dragOffset = new Point();

  private ImageAnnotaterLayout getAnnotaterLayout() {
    return (ImageAnnotaterLayout)findViewById(R.id.cImageAnnotaterLayout);
  }

  private ImageView getImageView() {
    return (ImageView) findViewById(R.id.imageView);
  }

  private RelativeLayout getImageWrapper() {
    return (RelativeLayout) findViewById(R.id.imageViewWrapper);
  }

  private Button getClearButton() {
    return (Button) findViewById(R.id.clearButton);
  }

  private Button getRedoButton() {
    return (Button) findViewById(R.id.redoButton);
  }

  private Button getUndoButton() {
    return (Button) findViewById(R.id.undoButton);
  }

  private Button getSaveButton() {
    return (Button) findViewById(R.id.saveButton);
  }

  /**
   * The line, text and mode controls are obtained from the custom layout object rather than looked
   * up by id here.
   */
  private Button getLineButton2() {
    return ((ImageAnnotaterLayout) findViewById(R.id.cImageAnnotaterLayout)).getLineButton();
  }

  private Button getTextButton2() {
    return ((ImageAnnotaterLayout) findViewById(R.id.cImageAnnotaterLayout)).getTextButton();
  }

  private ToggleButton getLineModeButton2() {
    return ((ImageAnnotaterLayout) findViewById(R.id.cImageAnnotaterLayout)).getLineModeButton();
  }

  public static Class<?> getActivityClass() {
    return ImageAnnotaterActivity.class;
  }


  /**
   * Clears the static dialog reference on every exit, including the failed-load path.
   * imageOptionsDialog must therefore be set again before the next launch, since both the loader
   * and the save button read it.
   */
  @Override
  public void finish() {
    imageOptionsDialog = null;
    super.finish();
  }

  /**
   * Reattaches the global layout listener so the image view is resized
   * to the new layout after a configuration change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The layout listener unregisters itself after one run, so it has to be added again for each
    // configuration change to pick up the new wrapper size.
    getAnnotaterLayout().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_annotater);
    getImageView().setAdjustViewBounds(true);
    // The MATRIX scale type makes the view draw its bitmap through the matrix from
    // MatrixState.getDisplayMatrix, which is how zoom and pan are shown.
    getImageView().setScaleType(ImageView.ScaleType.MATRIX);
    // Loading starts before the listeners are wired, and its result is handled on the UI thread in
    // onPostExecute. The string argument is not read.
    new ImageLoadTask().execute("");

    // Restores the last saved line and text attributes into the shared static defaults used by new
    // strokes and texts.
    final PreferencesStore prefs = PreferencesStore.getInstance(this);
    foregroundColor = prefs.getImageAnnotateLineColor();
    lineThickness = prefs.getImageAnnotateLineThickness();

    backgroundColor = prefs.getImageAnnotateTextBackgroundColor();
    textColor = prefs.getImageAnnotateTextForegroundColor();
    textSize = prefs.getImageAnnotateTextSize();

    getClearButton().setOnClickListener(createClearListener());
    getUndoButton().setOnClickListener(createUndoListener());
    getRedoButton().setOnClickListener(createRedoListener());

    getTextButton2().setOnClickListener(createTextListener());
    getLineButton2().setOnClickListener(createLineAttributesListener());

    getSaveButton().setOnClickListener(createSaveListener());

    // Thickness choices in pixels. They must contain the stored lineThickness for the thickness
    // spinner to preselect it.
    lineThicknessChoices = Arrays.asList(
      ViewStyles.dpToPx(1), ViewStyles.dpToPx(3), ViewStyles.dpToPx(6),
      ViewStyles.dpToPx(9), ViewStyles.dpToPx(12), ViewStyles.dpToPx(24));

    // The activity serves as both the context and the PinchListener. onTouchEvent feeds every
    // event to this detector.
    pinchDetector = new PinchGestureDetector(this, this, PinchGestureDetector.ZoomSensitivity.fine);
    scroller = new Scroller(this);
    // On each animation frame the Scroller is advanced and the image is moved. The animator stops
    // itself when the Scroller has no more motion.
    flingAnimator.setRepeatCount(ValueAnimator.INFINITE);
    flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator anim) {

        if (!scroller.isFinished()) {
          // computeScrollOffset updates getCurrX and getCurrY to the fling position for the
          // current time. flingMatrix applies those values and clamps them to the pan limits.
          scroller.computeScrollOffset();
          logDebug("onCreate", "Fling: " + scroller.getCurrX() + "  " + scroller.getCurrY());
          panHelper.flingMatrix(scroller.getCurrX(), scroller.getCurrY());
        } else {
          flingAnimator.cancel();
        }
      }
    });

    // Runs after layout so the wrapper has real dimensions; reading them directly in onCreate
    // would give zero.
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        RelativeLayout wrapper = getImageWrapper();
        viewHeight = wrapper.getHeight();
        viewWidth = wrapper.getWidth();
        // The image view is resized and centred for the new wrapper size before the matrix is
        // built, so the matrix clamps against the correct view size.
        updateImageSize();
        getImageView().setImageMatrix(matrixState.getDisplayMatrix());
        // Removing the listener makes it run once per registration; onConfigurationChanged
        // registers it again.
        getAnnotaterLayout().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
      }
    };
    getAnnotaterLayout().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * This detects when a doubletap occurs within a TextAnnotation.
   */
  @Override
  public boolean onDoubleTap(MotionEvent motionEvent) {

    // Converts the tap into bitmap coordinates so it can be tested against the stored text bounds.
    Point point = new Point();
    mapEventToWorkPoint(point, getImageView(), motionEvent,
        matrixState.scale, matrixState.translateX, matrixState.translateY);

    TextAnnotation textAnnotation = editHistory.findTextAt(point);

    if (textAnnotation != null) {
      // Edits a copy rather than the text itself. Pushing the copy from the dialog hides the
      // original, and undoing it shows the original again.
      showTextDialog(textAnnotation.copyForEdit());
    } else {
      // doubletap toggles the mode button
      getLineModeButton2().setChecked(!getLineModeButton2().isChecked());
    }

    // Returning false leaves the event unconsumed in both cases.
    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent motionEvent) {
    return false;
  }

  /**
   * This detects the end of a text drag or drawing of an annotation
   * upon a finger lift.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // A lift ends either a text drag or a freehand stroke; every other action only moves a
    // selected text.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (selectedText != null) {
        // copyForEdit gives the new entry the dragged position and moves the dragged object back
        // to its own originalPosition, so undo restores the text where it stood before. Example: a
        // text created at (50, 40) and dragged to (200, 150) yields a copy at (200, 150), while
        // the old entry returns to (50, 40).
        editHistory.push(selectedText.copyForEdit());
        selectedText = null;
        refreshImage();
      } else if (isDrawing() && pendingStroke != null) {
          // Adds the lift point and any batched historical points before the stroke enters the
          // history.
          pendingStroke.addMotionEvent(getImageView(), event,
              matrixState.scale, matrixState.translateX, matrixState.translateY);
          editHistory.push(pendingStroke);
          pendingStroke = null;
          // refreshImage redraws from the source bitmap. The strokes drawn incrementally during
          // the scroll are replaced by the replayed history, which now includes this one.
          refreshImage();
      }

    } else if (isTextSelected()) {

      // Each non-lift event while a text is selected moves it, keeping the offset taken at the
      // long press.
      Point workPoint = new Point();
      mapEventToWorkPoint(workPoint, this.getImageView(), event,
          matrixState.scale, matrixState.translateX, matrixState.translateY);

      // Example: a long press at (120, 80) on text whose bounds start at (100, 70) gives an offset
      // of (20, 10). Moving to (200, 150) then places the text at (180, 140).
      selectedText.position.x = workPoint.x - dragOffset.x;
      selectedText.position.y = workPoint.y - dragOffset.y;
      refreshImage();
    }

    // Every event, including the lift handled above, is also passed to the pinch detector, and the
    // detector's result is returned.
    return pinchDetector.onTouch(this, event);
  }

  @Override
  public boolean onDown(MotionEvent motionEvent) {
    // A new touch stops any running fling; the animator then cancels itself on its next frame.
    if (!scroller.isFinished()) {
      scroller.forceFinished(true);
    }
    // Records the start point as the origin for panMatrix deltas and for placing new text.
    lastX = motionEvent.getX();
    lastY = motionEvent.getY();
    return false;
  }

  @Override
  public void onShowPress(MotionEvent motionEvent) {
    // Nothing to do
  }

  /**
   * In drawing mode a tap draws a short mark at the tapped point.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
    // In drawing mode the tap becomes a complete stroke: a start point plus a short diagonal,
    // drawn straight onto the shown bitmap and then recorded for undo.
    if (isDrawing()) {
      pendingStroke = new StrokeAnnotation(getImageView(), motionEvent,
          matrixState.scale, matrixState.translateX, matrixState.translateY);
      pendingStroke.extendPathTo(getImageView(), matrixState.scale, matrixState.translateX, matrixState.translateY);
      // Drawing on the canvas changes the bitmap the image view shows, and invalidate repaints it
      // without a full history replay.
      pendingStroke.draw2(canvas);
      getImageView().invalidate();
      editHistory.push(pendingStroke);  // support for undo/ redo
      pendingStroke = null;
    }

    // Returns true in every mode, consuming the confirmed tap.
    return true;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent motionEvent) {
    return false;
  }

  /**
   * The scroll gesture pans the image when the mode button is checked,
   * otherwise it draws a freehand line.
   */
  @Override
  public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float scrollAmountX, float scrollAmountY) {
    boolean panned = true;
    logDebug("onScroll", "");
    // Milliseconds since the last pinch ended. In pan mode, scrolls that arrive within 200 ms of
    // it do not pan.
    long gestureInterval = (System.currentTimeMillis() - lastGestureTime);
    if (isLineMode()) {
      if (gestureInterval > 200L) {
        // Pans by the difference between this point and lastX/lastY, and renders immediately.
        panHelper.panMatrix(motionEvent2.getX(), motionEvent2.getY(), true);
      } else {
        panned = false;
      }
    } else
    if (isDrawing()) {
      // The first scroll event of a gesture starts the stroke at the down event's point; later
      // events only extend it.
      if (pendingStroke == null) {
        pendingStroke = new StrokeAnnotation(getImageView(), motionEvent,
            matrixState.scale, matrixState.translateX, matrixState.translateY);
      }
      pendingStroke.addMotionEvent(getImageView(), motionEvent2,
          matrixState.scale, matrixState.translateX, matrixState.translateY);
      // The whole path so far is drawn onto the live canvas on each scroll. refreshImage rebuilds
      // the bitmap from the history when the finger lifts.
      pendingStroke.draw2(canvas);
      getImageView().invalidate();
      panned = false;
    } else {
      panned = false;
    }
    // Tracking the position here keeps the pan origin current even for events that did not pan.
    lastX = motionEvent2.getX();
    lastY = motionEvent2.getY();

    // True only when a pan was requested in pan mode.
    return panned;
  }

  /**
   * The long press gesture is used to select an annotation
   * for dragging.  A vibration is produced when an already
   * drawn text is selected for editing/ moving.
   */
  @Override
  public void onLongPress(MotionEvent motionEvent) {

    Point point = new Point();
    mapEventToWorkPoint(point, this.getImageView(), motionEvent,
        matrixState.scale, matrixState.translateX, matrixState.translateY);

    TextAnnotation textAnnotation = editHistory.findTextAt(point);

    // Only a visible text can be picked: the first one, in history order, whose last drawn bounds
    // contain the point. Strokes cannot be dragged.
    if (textAnnotation != null) {
      Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(250);

      // Selecting a text turns isLineMode and isDrawing false, so later moves drag the text in
      // onTouchEvent.
      selectedText = textAnnotation;
      dragOffset.x = point.x - textAnnotation.bounds.left;
      dragOffset.y = point.y - textAnnotation.bounds.top;
    }
  }

  /**
   * The fling gesture when the image is in panning mode sets a movement
   * of the picture with the impulse and deceleration based on current parameters.
   */
  @Override
  public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
    boolean consume = false;
    // A fling counts on an axis only when the finger travelled more than 50 pixels on that axis
    // and moved faster than 400 pixels per second on it.
    boolean swipeX = Math.abs(motionEvent.getX() - motionEvent2.getX()) > 50 &&
      Math.abs(velocityX) > 400;

    boolean swipeY = Math.abs(motionEvent.getY() - motionEvent2.getY()) > 50 &&
    Math.abs(velocityY) > 400;

    if (swipeX || swipeY) {
      long gestureInterval = (System.currentTimeMillis() - lastGestureTime);
      // Flings pan only in pan mode, and not within 200 ms of a pinch ending.
      if (isLineMode() && gestureInterval > 200L) {
        logDebug("onFling", "");
        // Stops any previous fling animation before the Scroller is restarted.
        flingAnimator.cancel();
        // The Scroller limits match clampTranslation, allowing translation from minus the maximum
        // offset up to 0. Example: content 1500 pixels wide in a 1000 pixel view allows x between
        // -500 and 0.
        scroller.fling(
            (int) matrixState.translateX,
            (int) matrixState.translateY,
            (int) (velocityX / 1),
            (int) (velocityY / 1),
            (int) -matrixState.maxOffsetX, 0,
            (int) -matrixState.maxOffsetY, 0);
        flingAnimator.start();
        consume = true;
      }
    }

    return consume;
  }

  /**
   * Called by the pinch detector when a pinch gesture ends.
   */
  @Override
  public void onPinchEnd(Object source) {
    logDebug("pinchEnd", "");
    // This timestamp is read by onScroll and onFling to suppress panning for 200 ms afterwards.
    lastGestureTime = System.currentTimeMillis();
  }

  /**
   * Called by the pinch detector when a pinch gesture starts.
   */
  @Override
  public void onPinchStart(Object source, Point finger1, Point finger2) {
    // Panning after the pinch starts from the midpoint between the two fingers.
    lastX = (finger1.x + finger2.x) / 2;
    lastY = (finger1.y + finger2.y) / 2;
    logDebug("pinchStart", "");
  }

  /**
   * Called by the pinch detector when two fingers move toward each other.
   */
  @Override
  public void onZoomOut(Object source, Point finger1, Point finger2, double distance) {
    logDebug("pinchIn", "");
    // Zooming out is refused once the scale is at or below 0.25.
    if (matrixState.scale > 0.25) {
      // Pinching switches to pan mode, so the following scroll does not draw.
      getLineModeButton2().setChecked(true);
      // zoomOut reads the content size from the last getDisplayMatrix call. Then the view is
      // resized for the new scale, the pan origin moves to the midpoint, and the matrix is
      // rebuilt, which recomputes the content size and pan limits.
      matrixState.zoomOut(distance, pinchDetector.midpoint(finger1, finger2));

      updateImageSize();
      // shouldRender is false because the matrix is applied on the next line anyway.
      panHelper.panMatrix((finger1.x + finger2.x) / 2, (finger1.y + finger2.y) / 2, false);
      getImageView().setImageMatrix(matrixState.getDisplayMatrix());
    }
  }

  /**
   * Called by the pinch detector when two fingers move away from each other.
   */
  @Override
  public void onZoomIn(Object source, Point finger1, Point finger2, double distance) {
    logDebug("pinchOut", "");
    getLineModeButton2().setChecked(true);
    // Zooming in follows the same order as zooming out, but has no lower or upper scale check
    // here.
    matrixState.zoomIn(distance, pinchDetector.midpoint(finger1, finger2));
    updateImageSize();
    panHelper.panMatrix((finger1.x + finger2.x) / 2, (finger1.y + finger2.y) / 2, false);
    getImageView().setImageMatrix(matrixState.getDisplayMatrix());
  }

  private void updateImageSize() {
    ImageView imageView = this.getImageView();

    // The image view never grows beyond the wrapper, and a smaller image is centred with margins.
    // Example: a 1080 by 1500 wrapper and an 800 by 600 image at scale 1 give an 800 by 600 view
    // with margins of 140 and 450.
    int newWidth = (int) Math.min(viewWidth, matrixState.imageWidth * matrixState.scale);
    int newHeight = (int) Math.min(viewHeight, matrixState.imageHeight * matrixState.scale);
    int offsetX = ((newWidth < viewWidth)) ? (viewWidth - newWidth) / 2 : 0;
    int offsetY = ((newHeight < viewHeight)) ? (viewHeight - newHeight) / 2 : 0;

    logDebug("adjustImageViewSize", "New size: " + newWidth + " " + newHeight);

    // MatrixState's view size determines how far the content may be panned.
    matrixState.setViewSize(newWidth, newHeight);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
    params.leftMargin = offsetX;
    params.topMargin = offsetY;
    imageView.setLayoutParams(params);
  }

  /**
   * Editing states: while a text annotation is selected it is dragged; otherwise
   * the image is panned when the mode button is checked, and drawn on when not.
   */
  private boolean isTextSelected() {
    return this.selectedText != null;
  }

  private boolean isDrawing() {
    // Drawing is the remaining state: pan mode off and no text selected.
    return !isLineMode() && !isTextSelected();
  }

  private boolean isLineMode() {
    return this.getLineModeButton2().isChecked() && !isTextSelected();
  }

  /**
   * Prints the tag and the value to standard output and returns the value unchanged.
   */
  private Object logDebug(String tag, Object obj) {
    System.out.println(tag + "  " + obj);
    return obj;
  }

  /**
   * Makes a mutable copy of the given bitmap and points the drawing canvas at it.
   */
  private Bitmap resetCanvas(Bitmap sourceBitmap) {
    // Bitmap.copy with mutable set to true gives a separate writable bitmap of the same size, so
    // drawing never alters sourceBitmap. The canvas field is repointed to the copy for later
    // strokes.
    Bitmap bitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
    canvas = new Canvas(bitmap);
    return bitmap;
  }

  private LinearLayout.LayoutParams createWrapParams() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Text properties of an annotation.  This is broken out here to facilitate quickly
   * copying text annotations for editing.
   */
  private class TextStyle {
    int textSize;
    int textColor;
    int backgroundColor;
    /**
     * Alpha from 0 to 255, applied to the background paint only.
     */
    int alpha;
  }

  /**
   * The Annotation interface is for operations common to text and stroke classes.
   */
  private interface Annotation {
    public boolean isStroke();
    public boolean isText();
    /**
     * Draws in bitmap coordinates onto the canvas of the shown bitmap.
     */
    public void draw2(Canvas canvas);
    public boolean isVisible();
    public void onSelect();
    public void onDeselect();
  }

  /**
   * The TextAnnotation class represents an entered string of text as displayed by StaticLayout.
   * It provides a means for switching among successive iterations of a text annotation
   * for moving the text.
   */
  private class TextAnnotation implements Annotation {

    /**
     * The annotation this one was copied from. Selecting this copy hides the parent and
     * deselecting it shows the parent again, so undo and redo swap between versions of a text.
     */
    private TextAnnotation parent;
    private final TextPaint textPaint = new TextPaint();
    private final Paint backgroundPaint = new Paint();
    /**
     * Canvas-space rectangle, reset on each draw even when the text is hidden. findTextAt
     * hit-tests against it, so a text that has never been drawn has an empty rectangle and cannot
     * be hit.
     */
    public Rect bounds = new Rect();
    private boolean visible = true;
    private TextStyle style = new TextStyle();
    private String text;
    /**
     * position changes while dragging. originalPosition keeps the creation point so copyForEdit
     * can move this object back.
     */
    public final PointF position;
    private final PointF originalPosition;

    public TextAnnotation(String text, float x, float y,
                          int textColor, int textSize, int backgroundColor, int alpha) {
      style.alpha = alpha;
      style.backgroundColor = backgroundColor;
      style.textColor = textColor;
      style.textSize = textSize;
      this.text = text;

      textPaint.setAntiAlias(true);
      backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      // The paints must match the given colours and size before the first draw.
      applyStyle();
      this.position = new PointF(x, y);
      this.originalPosition = new PointF(x,y);
    }

    @Override
    public void onSelect() {
      // Hides the version this copy replaces and shows this one.
      if (parent != null) {
        parent.visible = false;
      }
      visible = true;
    }

    /**
     * Creates a copy with the same text, style and current position, linked to this one as its
     * parent. The copy's originalPosition is that current position.
     */
    public TextAnnotation copyForEdit() {
      TextAnnotation newAnnotation = new TextAnnotation(this.text, position.x, position.y,
          style.textColor, style.textSize, style.backgroundColor, style.alpha);
      newAnnotation.parent = this;
      newAnnotation.applyStyle();
      // reset the drawn position of this object to its original untranslated position
      // so that if it is deselected, it draws back in the position it had before this
      // copy is made.
      position.x = originalPosition.x;
      position.y = originalPosition.y;
      return newAnnotation;
    }

    private void applyStyle() {
      // this sets the colors, etc. used by StaticLayout according to current style values
      textPaint.setColor(style.textColor);
      // Text size is stored in dp and converted to pixels for the paint.
      textPaint.setTextSize(ViewStyles.dpToPx(style.textSize));
      backgroundPaint.setColor(style.backgroundColor);
      // setAlpha comes after setColor because setColor also replaces the alpha. The transparent
      // choice forces alpha 0, so the stored background alpha does not make a black fill visible.
      if (style.backgroundColor == 0x00000000) {
        backgroundPaint.setAlpha(0);
      } else {
        backgroundPaint.setAlpha(style.alpha);
      }
    }

    @Override
    public void draw2(Canvas canvas) {
      // Wraps the text at the canvas width, so lines are never wider than the bitmap.
      StaticLayout staticLayout = new StaticLayout(
        text, // String
        textPaint, // TextPaint
        canvas.getWidth(),
        Layout.Alignment.ALIGN_NORMAL, // Alignment
        1.0F, // spacing multiplier
        0.0F, // spacing addition
        false  // include pad
      );
      canvas.save();
      canvas.translate(position.x, position.y);

      // The background is as wide as the widest line, not the full layout width. Example: lines
      // measuring 120 and 85 pixels give a 120 pixel wide background.
      int lineWidth = 0;
      // compute bounds of all lines
      for (int ix = 0; ix < staticLayout.getLineCount(); ix++) {
        int currWidth = (int)staticLayout.getLineMax(ix);
        lineWidth = Math.max(lineWidth, currWidth);
      }
      // Bounds are in canvas coordinates; findTextAt and the drag offset in onLongPress use them.
      bounds = new Rect((int) position.x, (int) position.y, (int) position.x + lineWidth,
          (int) position.y + staticLayout.getHeight());

      // The rectangle is relative to the translated origin, so it starts at 0, 0.
      Rect textBackground = new Rect(0, 0, lineWidth, staticLayout.getHeight());

      if (isVisible()) {
        // draw the background first, then the text
        canvas.drawRect(textBackground, backgroundPaint);
        staticLayout.draw(canvas);
      }
      // Restores the canvas so the translation does not affect annotations drawn afterwards.
      canvas.restore();
    }

    @Override
    public boolean isStroke() {
      return false;
    }

    @Override
    public boolean isText() {
      return true;
    }

    @Override
    public boolean isVisible() {
      return this.visible;
    }

    @Override
    public void onDeselect() {
      // Shows the parent version again and hides this copy.
      if (this.parent != null) {
        this.parent.visible = true;
      }
      this.visible = false;
    }
  }

  /**
   * The StrokeAnnotation class wraps a Path to provide a means to draw stroke
   * based annotations.
   */
  private class StrokeAnnotation implements Annotation {

    private Path path = new Path();
    public Paint paint = new Paint();
    private Point lastPoint = new Point();

    /**
     * Colour and thickness are read from the static defaults when the stroke starts, so later
     * attribute changes do not alter existing strokes.
     */
    public StrokeAnnotation(View v, MotionEvent motionEvent, float scale, float translateX, float translateY) {
      paint.setAntiAlias(true);
      paint.setColor(ImageAnnotaterActivity.foregroundColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeWidth(ImageAnnotaterActivity.lineThickness);
      // The start point is mapped into bitmap coordinates and kept as lastPoint for later
      // segments.
      mapEventToWorkPoint(lastPoint, v, motionEvent, scale, translateX, translateY);
      path.moveTo(lastPoint.x, lastPoint.y);
    }

    @Override
    public void onSelect() {
    }

    @Override
    public void draw2(Canvas canvas) {
      if (isVisible()) {
        canvas.drawPath(path, paint);
      }
    }

    @Override
    public boolean isStroke() {
      return true;
    }

    @Override
    public boolean isText() {
      return false;
    }

    public void extendPathTo(View view, float scale, float translateX, float translateY) {
      // adds a short diagonal segment so that a single tap leaves a visible mark
      float d = paint.getStrokeWidth() * 0.66f;
      // Example: a thickness of 9 gives an offset of about 5.94, so a tap at (100, 100) draws to
      // (105.94, 105.94).
      path.lineTo(lastPoint.x + d, d + lastPoint.y);
    }

    @Override
    public boolean isVisible() {
      // Strokes report themselves as visible at all times; undo removes them by lowering the
      // history index instead of hiding them.
      return true;
    }

    public void addMotionEvent(View view, MotionEvent motionEvent, float scale, float translateX, float translateY) {
      // append historical points to the path
      int historySize = motionEvent.getHistorySize();
      // Historical coordinates are relative to the event's view. Adding the offset between the raw
      // and local coordinates of the current sample turns them into screen coordinates. Example:
      // rawX 500 and getX 300 give an offset of 200, so a historical x of 290 becomes 490.
      for (int hix = 0; hix < historySize; hix++) {
        ImageAnnotaterActivity.this.mapToWorkPoint(lastPoint, view, motionEvent.getHistoricalX(hix) + motionEvent.getRawX() - motionEvent.getX(),
            motionEvent.getHistoricalY(hix) + motionEvent.getRawY() - motionEvent.getY(), scale, translateX, translateY);
        path.lineTo(lastPoint.x, lastPoint.y);
      }

      // plot currX and currY to the path
      ImageAnnotaterActivity.this.mapEventToWorkPoint(lastPoint, view, motionEvent, scale, translateX, translateY);
      path.lineTo(lastPoint.x, lastPoint.y);
    }

    @Override
    public void onDeselect() {
    }
  }

  /**
   * The EditHistory contains a stack of drawn annotations.  The redo
   * limit marks the final valid level for an intended redo operation.
   * This is set after a push and reset after a clear.
   */
  private class EditHistory {
    /**
     * index is the top of the active history, -1 when empty. Drawing and hit-testing use items 0
     * to index.
     */
    int index = -1;
    /**
     * Highest index that redo may reach; entries between index and redoLimit are undone but still
     * stored.
     */
    int redoLimit = -1;

    ArrayList<Annotation> items = new ArrayList<>();

    public void push(Annotation annotation) {
      // At index -1 everything stored is discarded, so nothing remains to redo after the push.
      if (index == -1) {
        items.clear();
      } else {
        // Drops undone entries above index. Example: items A, B, C with index 0 after two undos
        // lose C and B; then D is added, giving A, D with index and redoLimit 1.
        while (index >= 0 && items.size() - 1 > index) {
          items.remove(items.size() - 1);
        }
      }
      items.add(annotation);
      // For a text copy this hides the version it replaces.
      annotation.onSelect();

      index++;
      redoLimit = index;
    }

    public void clear() {
      items.clear();
      index = -1;
      redoLimit = -1;
    }

    public TextAnnotation findTextAt(Point point) {
      // Searches from the oldest entry, so with overlapping texts the earliest visible one wins.
      for (int i = 0; i <= index; i++) {
        Annotation a = items.get(i);
        if (a.isText() && a.isVisible()) {
          TextAnnotation ta = ((TextAnnotation) a);
          if (ta.bounds.contains(point.x, point.y)) {
            return ta;
          }
        }
      }
      return null;
    }

    public void drawAll(Canvas canvas) {
      // Strokes are drawn in a first pass and texts in a second, so text always lies above strokes
      // whatever order they were made in.
      for (int ix = 0; ix <= index; ix++) {
        if (items.get(ix).isStroke()) {
          items.get(ix).draw2(canvas);
        }
      }
      for (int ix = 0; ix <= index; ix++) {
        if (items.get(ix).isText()) {
          items.get(ix).draw2(canvas);
        }
      }
    }

    public void redo() {
      // Reactivates the next stored entry; for a text copy, onSelect hides its parent again.
      if (index < redoLimit) {
        index++;
        items.get(index).onSelect();
      }
    }

    public void undo() {
      // Deactivates the top entry; for a text copy, onDeselect shows its parent again.
      if (index > -1) {
        items.get(index).onDeselect();
        index--;
      }
    }
  }

  /**
   * Provides a clear button to the activity
   */
  private View.OnClickListener createClearListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clear resets index and redoLimit to -1 and discards all items, so it cannot be undone.
        editHistory.clear();
        refreshImage();
      }
    };
  }

  /**
   * Opens the line attributes dialog
   */
  private View.OnClickListener createLineAttributesListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLineAttributesDialog();
      }
    };
  }

  /**
   * Provides redo button
   */
  private View.OnClickListener createRedoListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        editHistory.redo();
        refreshImage();
      }
    };
  }

  /**
   * Saves the annotated image to a file and hands it to the dialog
   */
  private View.OnClickListener createSaveListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Precondition: imageOptionsDialog is set. Its image handle seeds the returned resource.
        ResourceUrl image = new ResourceUrl(ImageAnnotaterActivity.imageOptionsDialog.image.getHandle());

        // The image view's bitmap already carries the annotations, since they were drawn onto its
        // canvas.
        Bitmap currentBitmap = ((BitmapDrawable) getImageView().getDrawable()).getBitmap();

        // Appending the current time in milliseconds to the tag varies the path between saves.
        String filePath = EditorController.documentFilePath(
            ImageAnnotaterActivity.imageOptionsDialog.imageInfo,
            ImageAnnotaterActivity.imageOptionsDialog.caption,
            ImageAnnotaterActivity.imageOptionsDialog.tag + (new Date()).getTime());
        BitmapUtils.saveJpeg(currentBitmap, filePath);
        image.setUrl(filePath);

        ImageAnnotaterActivity.imageOptionsDialog.onImageSet(image);
        // finish also clears imageOptionsDialog, so the dialog must be used before this call.
        finish();
      }
    };
  }

  /**
   * Provides text button for adding/ editing text annotations
   */
  private View.OnClickListener createTextListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Passing null makes showTextDialog create a new text at the last touch point.
        showTextDialog(null);
      }
    };
  }

  /**
   * Provides undo button
   */
  private View.OnClickListener createUndoListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        editHistory.undo();
        refreshImage();
      }
    };
  }

  public static class LineThicknessAdapter<T extends Integer> extends ArrayAdapter<T> implements SpinnerAdapter {

    public LineThicknessAdapter(Context context, List<T> thicknesses) {
      // Resource id 0 because bindView builds each view itself.
      super(context, 0, thicknesses);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView);
    }

    private View bindView(int position, View convertView) {
      // Recycled views are StrokePreview instances from earlier calls; a new one is made when none
      // is given.
      StrokePreview swatch = (StrokePreview) convertView;
      if (swatch == null) {
        swatch = new StrokePreview(getContext());
      }
      Integer thickness = getItem(position);
      swatch.strokeWidth = thickness;
      // Each bind uses the current line colour, so notifyDataSetChanged after a colour change
      // repaints the previews in the new colour.
      swatch.paint.setColor(ImageAnnotaterActivity.foregroundColor);
      return swatch;
    }
  }

  /**
   * Preview of a line thickness shown in the thickness drop-down
   */
  public static class StrokePreview extends View {
    /**
     * Fixed size: three times the pixel value of 50 dp wide and 50 dp high, regardless of the
     * measure specs.
     */
    private static final int PREVIEW_WIDTH = ViewStyles.dpToPx(50) * 3;
    private static final int PREVIEW_HEIGHT = ViewStyles.dpToPx(50);
    public int strokeWidth;
    public Paint paint = new Paint();

    public StrokePreview(Context context) {
      super(context);
      paint.setAntiAlias(true);
      paint.setColor(ImageAnnotaterActivity.foregroundColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
      super.draw(canvas);
      paint.setStrokeWidth(strokeWidth);
      // A horizontal line across the full width at mid-height shows the chosen thickness.
      canvas.drawLine(0, this.getHeight() / 2, this.getWidth(), this.getHeight() / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      setMeasuredDimension(PREVIEW_WIDTH, PREVIEW_HEIGHT);
    }
  }

  public class TextSizeAdapter<T extends Integer> extends ArrayAdapter<T> implements SpinnerAdapter {

    public TextSizeAdapter(Context context, List<T> sizes) {
      super(context, 0, sizes);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView);
    }

    private View bindView(int position, View convertView) {
      TextView result = (TextView) convertView;
      if (result == null) {
        result = new TextView(getContext());
      }
      Integer size = getItem(position);
      // Only 10 and 20 have their own labels; 30 and any other size show as Large.
      if (size == 10) {
        result.setText("Small");
      } else if (size == 20) {
        result.setText("Medium");
      } else {
        result.setText("Large");
      }
      // Each label is drawn at the size it stands for.
      result.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewStyles.dpToPx(size));
      result.setTextColor(0xff000000);
      return result;
    }
  }

  public class SwatchAdapter<T extends Integer> extends ArrayAdapter<T> implements SpinnerAdapter {

    /**
     * Swatch edge length in dp, converted to pixels when a view is created.
     */
    private final int swatchSize = 50;

    public SwatchAdapter(Context context, List<T> colors) {
      super(context, 0, colors);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return bindSwatch(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return bindSwatch(position, convertView);
    }

    private View bindSwatch(int position, View convertView) {
      View result = convertView;
      if (result == null) {
        // Layout params are set only on new views; recycled views keep theirs.
        result = new View(getContext());
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewStyles.dpToPx(swatchSize),
          ViewStyles.dpToPx(swatchSize)));
      }
      int color = getItem(position);
      // The transparent choice shows a tiled pattern from the transparent_back drawable, because a
      // transparent fill would show nothing.
      if (color == 0x00000000) {
        Bitmap bitmap = BitmapFactory.decodeResource(ImageAnnotaterActivity.this.getResources(),
            R.drawable.transparent_back);
        BitmapDrawable drawable = new BitmapDrawable(ImageAnnotaterActivity.this.getResources(), bitmap);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        result.setBackgroundDrawable(drawable);
      } else {
        result.setBackgroundColor(color);
      }
      return result;
    }
  }

  public class ForegroundColorAdapter<T extends Integer> extends SwatchAdapter<T> {
    public ForegroundColorAdapter(Context context, List<T> colors) {
      // Example: the 12 colour choices become 11 with transparent removed. indexOf on the full
      // list still gives the right position for the remaining colours, because the removed item is
      // last.
      super(context, colors.subList(0, colors.size() - 1)); // last item is transparent swatch
    }
  }

  private void showLineAttributesDialog() {
    // Created before the colour spinner so the colour listener can refresh its previews.
    final Spinner thicknessSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
    final LinearLayout attributeContainer = new LinearLayout(this);
    attributeContainer.setOrientation(LinearLayout.VERTICAL);

    {
      final LinearLayout selectorContainer = new LinearLayout(this);
      final LinearLayout foregroundContainer;
      int margin = ViewStyles.dpToPx(10);
      selectorContainer.setOrientation(LinearLayout.HORIZONTAL);
      attributeContainer.addView(selectorContainer);

      {
        foregroundContainer = new LinearLayout(this);
        foregroundContainer.setOrientation(LinearLayout.VERTICAL);
        selectorContainer.addView(foregroundContainer, createWrapParams());

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) foregroundContainer.getLayoutParams();
        layoutParams.rightMargin = margin;

        TextView textLabel = new TextView(this);
        textLabel.setText("Color");
        foregroundContainer.addView(textLabel, createWrapParams());

        final Spinner colorSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        final ImageAnnotaterActivity.ForegroundColorAdapter colorSpinnerAdapter =
            new ImageAnnotaterActivity.ForegroundColorAdapter<Integer>(
            ImageAnnotaterActivity.this, colorChoices);
        colorSpinner.setAdapter(colorSpinnerAdapter);
        // Preselects the current line colour.
        colorSpinner.setSelection(colorChoices.indexOf(foregroundColor));
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Applied at once to the shared default, so new strokes use it even before Continue;
            // only Continue saves it to preferences. The thickness previews are then rebound in
            // the new colour.
            ImageAnnotaterActivity.foregroundColor = (Integer) colorSpinner.getSelectedItem();
            int thicknessIndex = thicknessSpinner.getSelectedItemPosition();
            ((LineThicknessAdapter) thicknessSpinner.getAdapter()).notifyDataSetChanged();
          }  // end onItemSelected()

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
            // Nothing to do here
          }
        });
        foregroundContainer.addView(colorSpinner, createWrapParams());
      }

      {
        final LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        selectorContainer.addView(container);

        final TextView sizeLabel = new TextView(this);
        sizeLabel.setText("Line thickness");
        container.addView(sizeLabel, createWrapParams());

        thicknessSpinner.setAdapter(new ImageAnnotaterActivity.LineThicknessAdapter<Integer>(
            ImageAnnotaterActivity.this, lineThicknessChoices));
        // Passing false selects the item without animation.
        thicknessSpinner.setSelection(lineThicknessChoices.indexOf(lineThickness), false);
        thicknessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Like the colour, the thickness takes effect for new strokes at once and is saved
            // only by Continue.
            ImageAnnotaterActivity.lineThickness = (Integer) thicknessSpinner.getSelectedItem();
          }  // end onItemSelected()

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
            // Nothing to do here
          }
        });
        container.addView(thicknessSpinner, createWrapParams());
      }
    }

    // There is no cancel button; attribute choices have already taken effect in memory.
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle("Line Attributes");
    dialogBuilder.setMessage("Choose line qualities.");
    LinearLayout dialogContainer = new LinearLayout(this);
    dialogContainer.addView(attributeContainer, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    ((LinearLayout.LayoutParams) attributeContainer.getLayoutParams()).leftMargin = ViewStyles.dpToPx(10);
    ((LinearLayout.LayoutParams) attributeContainer.getLayoutParams()).rightMargin = ViewStyles.dpToPx(10);

    dialogBuilder.setView(dialogContainer);

    dialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        final PreferencesStore prefs = PreferencesStore.getInstance(ImageAnnotaterActivity.this);
        // Persists the in-memory line attributes so onCreate restores them next time.
        prefs.setImageAnnotateLineColor(ImageAnnotaterActivity.foregroundColor);
        prefs.setImageAnnotateLineThickness(ImageAnnotaterActivity.lineThickness);
      }
    });

    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }

  private void showTextDialog(final TextAnnotation baseTextAnnotation) {
    TextAnnotation textAnnotation = baseTextAnnotation;
    // A new text starts at the last touch point, mapped into bitmap coordinates, with the shared
    // text defaults.
    if (textAnnotation == null) {

      // -1 means no touch has been recorded yet, so the image view's screen origin is used
      // instead.
      if (lastX == -1) {
        // default position at the image view's on-screen origin
        int[] location = new int[2];
        getImageView().getLocationOnScreen(location);
        lastX = location[0];
        lastY = location[1];
      }

      Point point = new Point();
      mapToWorkPoint(point, this.getImageView(), lastX, lastY,
          matrixState.scale, matrixState.translateX, matrixState.translateY);

      textAnnotation = new TextAnnotation("", point.x, point.y,
          textColor, textSize, backgroundColor, backgroundAlpha);
    }

    final TextAnnotation target = textAnnotation;  // target TextAnnotation is final for use by anonymous class

    final EditText editText = new EditText(this);
    // Transparent so the enclosing containers show the chosen background behind the typed text.
    editText.setBackgroundColor(0x00000000);

    final LinearLayout textBackgroundContainer = new LinearLayout(this);
    final LinearLayout textFieldContainer = new LinearLayout(this);
    final LinearLayout colorSpinnerContainer;
    final LinearLayout attributeContainer = new LinearLayout(this);
    attributeContainer.setOrientation(LinearLayout.VERTICAL);

    {
      final LinearLayout selectorContainer = new LinearLayout(this);
      selectorContainer.setOrientation(LinearLayout.HORIZONTAL);
      attributeContainer.addView(selectorContainer);

      {
        colorSpinnerContainer = new LinearLayout(this);
        colorSpinnerContainer.setOrientation(LinearLayout.VERTICAL);
        selectorContainer.addView(colorSpinnerContainer, createWrapParams());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) colorSpinnerContainer.getLayoutParams();
        layoutParams.rightMargin = ViewStyles.dpToPx(10);

        TextView textLabel = new TextView(this);
        textLabel.setText("Foreground");
        colorSpinnerContainer.addView(textLabel, createWrapParams());

        final Spinner colorSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        final ForegroundColorAdapter colorSpinnerAdapter =
            new ForegroundColorAdapter<Integer>(ImageAnnotaterActivity.this, colorChoices);
        colorSpinner.setAdapter(colorSpinnerAdapter);
        // Preselects from the target's style, so editing an existing text starts from its own
        // settings.
        colorSpinner.setSelection(colorChoices.indexOf(target.style.textColor));
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Each choice updates the shared default, the target's style and the preview. The
            // target's paints change only when Continue calls applyStyle.
            ImageAnnotaterActivity.textColor = (Integer) colorSpinner.getSelectedItem();
            target.style.textColor = ImageAnnotaterActivity.textColor;
            editText.setTextColor(ImageAnnotaterActivity.textColor);
          }  // end onItemSelected()

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
            // Nothing to do here
          }
        });
        colorSpinnerContainer.addView(colorSpinner, createWrapParams());
      }

      {
        final LinearLayout backgroundSpinnerContainer = new LinearLayout(this);
        backgroundSpinnerContainer.setOrientation(LinearLayout.VERTICAL);
        selectorContainer.addView(backgroundSpinnerContainer, createWrapParams());
        TextView textLabel = new TextView(this);
        textLabel.setText("Background");
        backgroundSpinnerContainer.addView(textLabel, createWrapParams());

        final Spinner backgroundSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        final SwatchAdapter swatchAdapter = new SwatchAdapter<Integer>(ImageAnnotaterActivity.this, colorChoices);
        backgroundSpinner.setAdapter(swatchAdapter);
        backgroundSpinner.setSelection(colorChoices.indexOf(target.style.backgroundColor));
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Background choices follow the same pattern, tinting the preview container behind the
            // text field.
            ImageAnnotaterActivity.backgroundColor = (Integer) backgroundSpinner.getSelectedItem();
            target.style.backgroundColor = ImageAnnotaterActivity.backgroundColor;
            textBackgroundContainer.setBackgroundColor(ImageAnnotaterActivity.backgroundColor);
          }  // end onItemSelected()

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
            // Nothing to do here
          }
        });
        backgroundSpinnerContainer.addView(backgroundSpinner, createWrapParams());
      }
    }

    {
      final LinearLayout container = new LinearLayout(this);
      container.setOrientation(LinearLayout.VERTICAL);
      attributeContainer.addView(container);

      final TextView textLabel = new TextView(this);
      textLabel.setText("Text size");
      container.addView(textLabel, createWrapParams());

      final Spinner sizeSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
      sizeSpinner.setAdapter(new TextSizeAdapter<Integer>(ImageAnnotaterActivity.this, textSizeChoices));
      sizeSpinner.setSelection(textSizeChoices.indexOf(target.style.textSize));
      sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          // The preview text is set in pixels converted from the chosen dp size, matching how
          // applyStyle sizes the paint.
          ImageAnnotaterActivity.textSize = (Integer) sizeSpinner.getSelectedItem();
          target.style.textSize = ImageAnnotaterActivity.textSize;
          editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewStyles.dpToPx(ImageAnnotaterActivity.textSize));
        }  // end onItemSelected()

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
          // Nothing to do here
        }
      });
      container.addView(sizeSpinner, createWrapParams());
    }

    TextView textField = new TextView(this);
    textField.setText("Enter text");
    attributeContainer.addView(textField);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    editText.setSingleLine(false);
    editText.setMaxLines(20);
    editText.setTypeface(null, Typeface.BOLD);
    // Editing shows the existing text; a new annotation starts empty.
    editText.setText(textAnnotation.text);

    // The preview is nested as a white box, then a container tinted with the background colour at
    // the annotation alpha, then the text field.
    textFieldContainer.setBackgroundColor(0xffffffff);
    textFieldContainer.setAlpha(1.0f);
    attributeContainer.addView(textFieldContainer);
    textFieldContainer.addView(
      textBackgroundContainer,
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
    textBackgroundContainer.setBackgroundColor(backgroundColor);
    // The container alpha is scaled to 0 to 1. Example: 125 / 255 gives about 0.49.
    textBackgroundContainer.setAlpha(((float)backgroundAlpha) / 255.0f);
    textBackgroundContainer.addView(editText,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle("Image Text");
    dialogBuilder.setMessage("Enter text for image.  Position text by long pressing and dragging after entry.  Alter attributes by double clicking text after entry.");
    LinearLayout dialogContainer = new LinearLayout(this);
    dialogContainer.addView(attributeContainer, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    ((LinearLayout.LayoutParams) attributeContainer.getLayoutParams()).leftMargin = ViewStyles.dpToPx(10);
    ((LinearLayout.LayoutParams) attributeContainer.getLayoutParams()).rightMargin = ViewStyles.dpToPx(10);

    // Wrapped so the content can scroll when it is taller than the dialog.
    ScrollView scrollView = new ScrollView(this);
    scrollView.addView(dialogContainer);
    dialogBuilder.setView(scrollView);

    dialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // Copies the typed text and rebuilds the paints from the style, then pushes. For an edit
        // copy, the push hides the original.
        target.text = editText.getText().toString();
        target.applyStyle();
        editHistory.push(target);
        refreshImage();
        // Persists the in-memory text attributes so onCreate restores them next time.
        final PreferencesStore prefs = PreferencesStore.getInstance(ImageAnnotaterActivity.this);
        prefs.setImageAnnotateTextBackgroundColor(ImageAnnotaterActivity.backgroundColor);
        prefs.setImageAnnotateTextForegroundColor(ImageAnnotaterActivity.textColor);
        prefs.setImageAnnotateTextSize(ImageAnnotaterActivity.textSize);
      }
    });
    // Cancel leaves the history unchanged. Attribute choices already written to the shared
    // defaults stay in memory without being saved.
    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
      }
    });

    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }


  /**
   * Downloads the image to annotate and, once loaded, sets up the drawing
   * canvas, the display matrix and the image view size.
   */
  private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {


    @Override
    protected Bitmap doInBackground(String... uris) {

      Bitmap result = null;
      try {
        // Reads the URL from the static dialog. Any failure here, including a missing dialog,
        // lands in the catch and yields null.
        String url = ImageAnnotaterActivity.imageOptionsDialog.image.getUrl();
        URLConnection conn = new URL(url).openConnection();
        InputStream in = conn.getInputStream();
        // The stream is closed, and an HTTP connection disconnected, whether or not decoding
        // succeeds.
        try {
          result = BitmapFactory.decodeStream(in);
        } finally {
          in.close();
          if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
          }
        }
        Thread.sleep(100L);
      } catch (Exception e) {
        e.printStackTrace();
        // Errors are both printed and reported through AlertHelper, then a null bitmap is
        // returned.
        AlertHelper.showError(e);
      }
      return result;
    }

    protected void onImageLoaded(Bitmap result) {
      // A null bitmap, from an error or a stream BitmapFactory cannot decode, ends the activity
      // with a toast.
      if (result == null) {
        AlertHelper.showToast("Error retrieving image to edit.");
        ImageAnnotaterActivity.this.finish();
      } else {
        sourceBitmap = result;
        ImageView imageView = getImageView();

        RelativeLayout wrapper = getImageWrapper();
        viewHeight = wrapper.getHeight();
        viewWidth = wrapper.getWidth();

        // BitmapUtils.fitWithin gives a size fitted to the wrapper, from which the zoom factor is
        // derived.
        Point size = BitmapUtils.fitWithin(
          sourceBitmap.getWidth(), sourceBitmap.getHeight(),
          viewWidth, viewHeight, false);

        Bitmap resizedBitmap = ImageAnnotaterActivity.this.resetCanvas(sourceBitmap);
        float contentWidth = size.x;
        float contentHeight = size.y;

        // When the fitted height is no larger than the bitmap's height, the scale is taken from
        // whichever side of the view limits the fitted size, so the image fills that side of the
        // view.
        float zoomFactor = contentHeight / resizedBitmap.getHeight();
        if (zoomFactor <= 1) {  // fit the image to the view's limiting dimension
          if ((float) viewWidth / contentWidth < (float) viewHeight / contentHeight) {
            zoomFactor = (float) viewWidth / resizedBitmap.getWidth();
          } else {
            zoomFactor = (float) viewHeight / resizedBitmap.getHeight();
          }
        }
        int scaledWidth = (int) (contentWidth * zoomFactor);
        int scaledHeight = (int) (contentHeight * zoomFactor);

        // Replaces the initial MatrixState with one sized to the bitmap and starting at the
        // computed zoom.
        ImageAnnotaterActivity.this.matrixState = new MatrixState(resizedBitmap.getWidth(), resizedBitmap.getHeight(), zoomFactor);
        matrixState.setViewSize(scaledWidth, scaledHeight);

        imageView.setImageBitmap(resizedBitmap);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(scaledWidth, scaledHeight));
        imageView.setImageMatrix(matrixState.getDisplayMatrix());
        // updateImageSize then recalculates the view size and centring margins from the wrapper.
        updateImageSize();
      }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      onImageLoaded(result);
    }
  }

  /**
   * Undo, redo, clear, drags and text edits take effect here. A fresh copy of the source is made
   * and the history up to its index is redrawn onto it, because strokes drawn earlier cannot be
   * erased from a bitmap.
   */
  public void refreshImage() {
    Bitmap resizedBitmap = resetCanvas(sourceBitmap);
    editHistory.drawAll(canvas);
    this.getImageView().setImageBitmap(resizedBitmap);
  }

  /**
   * Uses raw screen coordinates, so the result does not depend on which view received the event.
   */
  private void mapEventToWorkPoint(Point workPoint, View view, MotionEvent motionEvent,
                                   float scale, float translateX, float translateY) {
    mapToWorkPoint(workPoint, view, motionEvent.getRawX(), motionEvent.getRawY(), scale, translateX, translateY);
  }

  private void mapToWorkPoint(Point workPoint, View view, float rawX, float rawY,
                              float scale, float translateX, float translateY) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    // Subtracting the view's screen position and dividing by scale gives bitmap coordinates.
    // translateX is 0 or negative, so subtracting it adds back the panned-off part. Example: raw x
    // 300, view at 100, scale 2 and translateX -40 give 100 + 20 = 120.
    workPoint.x = (int) ((rawX - location[0]) / scale) - (int) (translateX / scale);
    workPoint.y = (int) ((rawY - location[1]) / scale) - (int) (translateY / scale);
    logDebug("updateWorkPoint", rawX + " " + rawY);
  }

  /**
   * This class does single-finger panning of the document and applies the
   * positions produced by the Scroller class during onFling().
   */
  private class PanHelper {

    /**
     * This pans using fling animation  (swipe)
     */
    private void flingMatrix(float translateX, float translateY) {
      logDebug("PanHelper.fling", translateX + " " + translateY);
      // Each setter clamps, so a Scroller position beyond the limits is held at the edge.
      matrixState.setTranslateX(translateX);
      matrixState.setTranslateY(translateY);
      ImageAnnotaterActivity.this.getImageView().setImageMatrix(matrixState.getDisplayMatrix());
    }

    /**
     * Pans the matrix using deltas in finger positions
     *
     * @param currX x position of current point
     * @param currY y position of current point
     */
    private void panMatrix(float currX, float currY, boolean shouldRender) {
      // The delta is previous minus current, and moveX subtracts it, so the image follows the
      // finger. Example: a finger moving from 100 to 130 gives a delta of -30 and adds 30 to
      // translateX before clamping.
      float deltaX = lastX - currX;
      float deltaY = lastY - currY;

      logDebug("PanHelper.pan", "DeltaX: " + deltaX + " " + currX + " " + lastX);
      boolean horzMoved = matrixState.moveX(deltaX);
      boolean vertMoved = matrixState.moveY(deltaY);
      boolean moved = horzMoved || vertMoved;

      // The view is not updated when clamping left both translations unchanged, or when the caller
      // applies the matrix itself.
      if (shouldRender && moved) {
        ImageAnnotaterActivity.this.getImageView().setImageMatrix(matrixState.getDisplayMatrix());
      }

      // Updated even when clamped, so the next delta starts from the finger's actual position.
      lastX = currX;
      lastY = currY;
    }
  }

  /**
   * This manages the canvas translate, scale and display attributes of the displayed image
   */
  private class MatrixState {
    public final float imageWidth;  // width/ height of image samples
    public final float imageHeight;
    private float viewWidth;  // width/ height of component binding image
    private float viewHeight;
    public float contentWidth; // width/ height of scaled image
    public float contentHeight;
    /**
     * How far the content may be panned left or up, in pixels. It is set by getDisplayMatrix.
     */
    private float maxOffsetX;
    private float maxOffsetY;
    public float scale = 1.0f;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix scratchMatrix = new Matrix();
    /**
     * Translation in screen pixels, kept between minus the maximum offset and 0.
     */
    public float translateX = 0;
    public float translateY = 0;

    public MatrixState(int imageWidth, int imageHeight, float zoomFactor) {
      this.imageWidth = imageWidth;
      this.imageHeight = imageHeight;
      this.scale = zoomFactor;
    }

    public void setTranslateX(float x) {
      this.translateX = x;
      clampTranslation();
    }

    public void setTranslateY(float y) {
      this.translateY = y;
      clampTranslation();
    }

    /**
     * Returns whether the translation changed after clamping. Example: when translateX is already
     * 0, a finger moving right leaves it at 0 and returns false.
     */
    public boolean moveX(float deltaX) {
      float beforeX = translateX;
      translateX -= deltaX;
      clampTranslation();
      logDebug("moveX", translateX);
      return translateX != beforeX;
    }

    public boolean moveY(float deltaY) {
      float beforeY = translateY;
      translateY -= deltaY;
      clampTranslation();
      logDebug("moveY", translateY);
      return translateY != beforeY;
    }

    public Matrix getDisplayMatrix() {

      // Rebuilt on each call into a shared scratch matrix; the returned object is overwritten by
      // the next call.
      scratchMatrix.set(baseMatrix);
      scratchMatrix.setScale(scale, scale);

      float[] matrixValues = new float[9];
      scratchMatrix.getValues(matrixValues);
      float[] raw = new float[]{0, 0, imageWidth, imageHeight};
      float[]
          mapped = new float[4];
      // Mapping the image corners through the scale gives the content size. Example: a 1000 by 800
      // image at scale 0.5 gives 500 by 400; in a 400 by 400 view that allows panning 100 pixels
      // horizontally and none vertically.
      scratchMatrix.mapPoints(mapped, raw);
      float minX = mapped[0], minY = mapped[1],
          maxX = mapped[2], maxY = mapped[3];
      contentWidth = maxX - minX;
      contentHeight = maxY - minY;
      maxOffsetX = Math.max(0, contentWidth - viewWidth);
      maxOffsetY = Math.max(0, contentHeight - viewHeight);

      // Clamps against the new offsets before the translation is written into the matrix values.
      clampTranslation();

      // reload and apply translation values
      matrixValues[Matrix.MTRANS_X] = translateX;
      matrixValues[Matrix.MTRANS_Y] = translateY;
      scratchMatrix.setValues(matrixValues);
      return scratchMatrix;
    }


    public void zoomOut(double delta, Point midpoint) {
      // The scale shrinks by 5 percent per unit of pinch distance. Example: scale 1 and distance 2
      // give 0.9.
      float trialScale = (float) (scale - scale * 0.05 * Math.abs(delta));
      scale = trialScale;
      // below the minimum scale the translation is left unchanged
      if (trialScale >= 0.25) {
        // convert midpoint of fingers, into % range along width and height of content
        float pctWidth = (midpoint.x - translateX) / contentWidth;
        float pctHeight = (midpoint.y - translateY) / contentHeight;
        scale = trialScale;
        // keep the point under the fingers' midpoint at the same relative position
        translateX = (midpoint.x - (float) pctWidth * (scale * imageWidth));
        translateY = (midpoint.y - (float) pctHeight * (scale * imageHeight));
        clampTranslation();
      }
    }

    public void zoomIn(double delta, Point midpoint) {
      // convert midpoint of fingers, into % range along width and height of content
      float pctWidth = (midpoint.x - translateX) / contentWidth;
      // contentWidth and contentHeight come from the last getDisplayMatrix call and are read
      // before the scale changes.
      float pctHeight = (midpoint.y - translateY) / contentHeight;

      // keep the point under the fingers' midpoint at the same relative position
      scale += scale * 0.05 * Math.abs(delta);
      // Example: scale 1, distance 2, midpoint x 200, translateX -100 and contentWidth 1000 give
      // pctWidth 0.3 and scale 1.1. translateX then becomes 200 - 0.3 × 1100 = -130 before
      // clamping.
      translateX = (midpoint.x - pctWidth * (scale * imageWidth));
      translateY = (midpoint.y - pctHeight * (scale * imageHeight));
      clampTranslation();
    }

    /**
     * Size of the image view itself, used by getDisplayMatrix to compute the pan limits.
     */
    public void setViewSize(int newWidth, int newHeight) {
      this.viewWidth = newWidth;
      this.viewHeight = newHeight;
    }

    private void clampTranslation() {
      // Example: with maxOffsetX 200, a translateX of 50 becomes 0 and -250 becomes -200.
      translateX = Math.min(0, translateX);
      translateX = Math.max(-maxOffsetX, translateX);

      // if greater than zero pull it back to zero
      translateY = Math.min(0, translateY);

      // if it has scrolled past the bottom of the content, pull it back
      translateY = Math.max(-maxOffsetY, translateY);
    }
  }
}
