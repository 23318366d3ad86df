/*
 * Shows one image and lets the user pinch-zoom, drag and fling it. The image comes either from a
 * download into memory or from a drawable handed over through a static field. After the download,
 * the bytes are decoded into a bitmap. Once the wrapper layout has a size, the bitmap is fitted to
 * it and an ImageZoom is built that holds scale and translation. Touches go to a
 * PinchGestureDetector, which calls back into the scroll, fling and zoom handlers. Those handlers
 * move the ImageZoom offsets, directly or through PanHelper, and push its matrix to the ImageView.
 * lastX/lastY, zoom, viewWidth/viewHeight and lastFlingTime are the state they share.
 */
package com.eldato.android.activity;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.eldato.android.PinchGestureDetector;
import com.eldato.android.PinchListener;
import com.eldato.android.v2.R;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.activity.DocumentImageActivity;

import java.io.ByteArrayOutputStream;

public class DocumentImageActivity extends DownloadAndDisplayActivity implements GestureDetector.OnDoubleTapListener,
        PinchListener {

    /**
     * Static hand-off slot read by onCreate when the "DownloadAndDisplayActivity.doc_drawable"
     * extra is true. It must hold a BitmapDrawable, and it is cleared right after use so the next
     * launch does not reuse it.
     */
    public static Drawable pendingDrawable = null;
    private Bitmap bitmap;
    private PanHelper panHelper = new PanHelper();

    private PinchGestureDetector gestureHelper;

    private int viewWidth;
    private int viewHeight;
    /**
     * Set when a pinch ends. Scrolls and flings within 200 ms of it are ignored, so fingers
     * lifting after a pinch do not pan the image.
     */
    private long lastFlingTime;

    /**
     * Used as a frame clock: it repeats forever from 0 to 1, and each update advances the
     * scroller. It cancels itself when the scroller finishes.
     */
    private ValueAnimator flingAnimator = ValueAnimator.ofFloat(0f, 1f);
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Scroller scroller;
    /**
     * Last touch point, used by PanHelper.pan to compute movement deltas. Each scroll, down and
     * pinch start updates it.
     */
    private float lastX = -1;
    private float lastY = -1;
    /**
     * Placeholder with a zero image size until dismissProgressDialog replaces it with one built
     * from the real bitmap.
     */
    private ImageZoom zoom = new ImageZoom(0, 0, 1f);


    private ImageView createDownloadThread() {
        return (ImageView) findViewById(R.id.cImage);
    }

    private RelativeLayout createDisplayTask() {
        return (RelativeLayout) findViewById(R.id.imageViewWrapper);
    }

    public static Class<?> openDocument() {
        return DocumentImageActivity.class;
    }

    @Override
    protected void onDownloaded() {
        byte[] bytes = ((ByteArrayOutputStream) getOutputStream()).toByteArray();
        // decodeByteArray returns null when the bytes are not a decodable image; showDocument then
        // raises an exception.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void resolveSource() {
        setOutputStream(new ByteArrayOutputStream());
    }

    @Override
    protected void showDocument() {
        setTitle("Image display");

        ImageView imageView = createDownloadThread();

        if (null == bitmap) {
            String msg =
                    "The designated URL could not be rendered as an image: " + getDocumentUrlString();
            throw new RuntimeException(msg);
        }

        // The wrapper may not be laid out yet here. In that case nothing is fitted, and the global
        // layout listener repeats the call once sizes exist.
        dismissProgressDialog();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // lay the image out again once the view has its new size
        ImageView imageView = createDownloadThread();
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        // The listener removes itself after running, so it has to be added again for each
        // configuration change.
        vto.addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean externalImage = getIntent().getExtras().getBoolean("DownloadAndDisplayActivity.doc_drawable");
        if (externalImage) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) pendingDrawable;
            bitmap = bitmapDrawable.getBitmap();
            pendingDrawable = null;
            // super.onCreate must still run before finish(), because Android throws when an
            // Activity skips it.
            if (bitmap == null) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }
        else {
            setTitle("Retrieving image...");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_image_activity);
        final ImageView imageView = createDownloadThread();
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // may have recorded the bitmap already if done externally
        if (bitmap != null) {
            showDocument();
        }

        gestureHelper =
                new PinchGestureDetector(this, this, PinchGestureDetector.ZoomSensitivity.fine);
        this.scroller = new Scroller(this);
        // The real end comes from the scroller, not from the animator's duration, so the animator
        // repeats until the update listener cancels it.
        this.flingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!scroller.isFinished()) {
                    scroller.computeScrollOffset();
                    logEvent("onCreate", "Fling: " + scroller.getCurrX() + "  " + scroller.getCurrY());
                    panHelper.fling(scroller.getCurrX(), scroller.getCurrY());
                }
                else
                    flingAnimator.cancel();
            }
        });

        // Runs after a layout pass, when the wrapper reports its size. It fits the image and then
        // unregisters itself, so it runs once per registration.
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                dismissProgressDialog();
                ImageView imageView = createDownloadThread();
                ViewTreeObserver vto = imageView.getViewTreeObserver();
                vto.removeGlobalOnLayoutListener(layoutListener);
            }
        };

        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHelper.onTouch(this, event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // stop a fling that is still in progress
        if (!this.scroller.isFinished()) {
            // A touch-down stops a running fling, so the image stops under the finger.
            this.scroller.forceFinished(true);
        }
        this.lastX = e.getX();
        this.lastY = e.getY();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float v, float v2) {
        logEvent("onScroll", "");
        boolean bConsumed = false;
        // Scrolls within 200 ms after a pinch ends are dropped but still update lastX/lastY. The
        // next accepted scroll then measures its delta from here instead of jumping.
        if (System.currentTimeMillis() - lastFlingTime > 200) {
            this.panHelper.pan(event2.getX(), event2.getY(), true);
            bConsumed = true;
        }
        this.lastX = event2.getX();
        this.lastY = event2.getY();
        return bConsumed;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
        // A fling counts only when an axis travelled more than 50 pixels at more than 400 pixels
        // per second. For example, a 60 px swipe at 500 px/s qualifies, but a 40 px swipe does not
        // at any speed.
        boolean bXFling = Math.abs(event.getX() - event2.getX()) > 50
                && Math.abs(velocityX) > 400;
        boolean bYFling = Math.abs(event.getY() - event2.getY()) > 50
                && Math.abs(velocityY) > 400;
        boolean bFlinged = false;
        if (bXFling || bYFling) {
            if (System.currentTimeMillis() - lastFlingTime > 200) {
                bFlinged = true;
                logEvent("onFling", "");
                this.flingAnimator.cancel();
                final int PERIOD = 1;
                // The scroller starts at the current offsets and is bounded to [-maxOffset, 0] on
                // each axis, the same range clampOffsets enforces. PERIOD of 1 leaves the
                // velocities unchanged.
                this.scroller.fling((int) this.zoom.offsetX, (int) this.zoom.offsetY, (int) (velocityX / PERIOD),
                        (int) (velocityY / PERIOD), (int) -this.zoom.maxOffsetX, 0, (int) -this.zoom.maxOffsetY, 0);
                this.flingAnimator.start();
            }
        }
        return bFlinged;
    }

    @Override
    public void onPinchEnd(Object sender) {
        logEvent("pinchEnd", "");
        this.lastFlingTime = System.currentTimeMillis();
    }

    @Override
    public void onPinchStart(Object sender, Point point1, Point point2) {
        // The pinch midpoint becomes the pan reference. Integer division drops the half pixel, so
        // (101+200)/2 gives 150.
        this.lastX = ((int) point1.x + (int) point2.x) / 2;
        this.lastY = ((int) point1.y + (int) point2.y) / 2;
        logEvent("pinchStart", "");
    }

    @Override
    public void onZoomOut(Object sender, Point point1, Point point2, double scaleFactor) {
        logEvent("pinchIn", "");
        // No further zoom-out is accepted once scale is at or below 0.25. zoomOut can still take
        // scale a little under that, for example from 0.26 to about 0.247 with a factor of 1.
        if (this.zoom.scale > 0.25) {
            this.zoom.zoomOut(scaleFactor, this.gestureHelper.midpoint(point1, point2));
            showProgressDialog();
            // bApply is false because the matrix is set on the next lines anyway. The pan only
            // shifts the offsets by how far the pinch midpoint moved since the last point.
            this.panHelper.pan(((int) point1.x + (int) point2.x) / 2, ((int) point1.y + (int) point2.y) / 2, false);
            ImageView imageView = createDownloadThread();
            imageView.setImageMatrix(this.zoom.getMatrix());
        }
    }

    @Override
    public void onZoomIn(Object sender, Point point1, Point point2, double scaleFactor) {
        logEvent("pinchOut", "");
        this.zoom.zoomIn(scaleFactor, this.gestureHelper.midpoint(point1, point2));
        showProgressDialog();
        this.panHelper.pan(((int) point1.x + (int) point2.x) / 2, ((int) point1.y + (int) point2.y) / 2, false);
        ImageView imageView = createDownloadThread();
        imageView.setImageMatrix(this.zoom.getMatrix());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Implementation
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void showProgressDialog() {
        ImageView imageView = createDownloadThread();
        // Sizes the image view to the scaled image, capped at the wrapper size and centred by
        // margins. For example, a 1000x800 view showing a 600x400 image at scale 1.5 gets a
        // 900x600 view with margins of 50 and 100.
        int zoomWidth = (int) Math.min(viewWidth, this.zoom.imageWidth * this.zoom.scale);
        int zoomHeight = (int) Math.min(viewHeight, this.zoom.imageHeight * this.zoom.scale);
        int xMargin = zoomWidth < viewWidth ? (viewWidth - zoomWidth) / 2 : 0;
        int yMargin = zoomHeight < viewHeight ? (viewHeight - zoomHeight) / 2 : 0;
        logEvent("adjustImageViewSize", "New size: " + zoomWidth + " " + zoomHeight);
        // These bounds feed the maximum offsets that getMatrix computes, so panning is limited to
        // the part of the content larger than the visible view.
        this.zoom.setBounds(zoomWidth, zoomHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(zoomWidth, zoomHeight);
        params.leftMargin = xMargin;
        params.topMargin = yMargin;
        imageView.setLayoutParams(params);
    }

    private void dismissProgressDialog() {
        ImageView imageView = createDownloadThread();
        RelativeLayout wrapper = createDisplayTask();
        this.viewHeight = wrapper.getHeight();
        this.viewWidth = wrapper.getWidth();

        // A height of 0 means the wrapper is not laid out yet, so fitting waits for the layout
        // listener.
        if (bitmap != null && this.viewHeight > 0) {
            Point size = BitmapUtils.fitWithin(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight, false);
            float rawWidth = size.x;
            float rawHeight = size.y;
            // Scale is the fitted height over the bitmap height. Below 1, it is replaced by the
            // view-to-bitmap ratio on whichever axis leaves less room.
            float scale = rawHeight / bitmap.getHeight();
            if (scale < 1) {
                if (viewWidth / rawWidth < viewHeight / rawHeight) {
                    scale = (float) viewWidth / (float) bitmap.getWidth();
                }
                else {
                    scale = (float) viewHeight / (float) bitmap.getHeight();
                }
            }
            // The fitted size is multiplied by the scale and truncated. The showProgressDialog
            // call below then recomputes the view size from the zoom and replaces these layout
            // params.
            rawWidth = (int) (rawWidth * scale);
            rawHeight = (int) (rawHeight * scale);
            this.zoom = new ImageZoom(bitmap.getWidth(), bitmap.getHeight(), scale);
            this.zoom.setBounds((int) rawWidth, (int) rawHeight);
            imageView.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rawWidth, (int) rawHeight);

            imageView.setLayoutParams(params);
            imageView.setImageMatrix(this.zoom.getMatrix());
            showProgressDialog();
        }
    }

    private Object logEvent(String tag, Object msg) {
        // Writes to standard output and returns msg unchanged, so it can be used inline.
        System.out.println(tag + "  " + msg);
        return msg;
    }

    private class PanHelper {


        /**
         * Sets absolute offsets from the scroller position, clamped by ImageZoom, and redraws at
         * once.
         */
        private void fling(float x, float y) {
            logEvent("PanHelper.fling", x + " " + y);
            zoom.setOffsetX(x);
            zoom.setOffsetY(y);
            ImageView imageView = createDownloadThread();
            imageView.setImageMatrix(zoom.getMatrix());
        }

        private void pan(float x, float y, boolean bApply) {
            // delta is old minus new, and moveX subtracts it, so the image follows the finger. For
            // example, a move from 100 to 130 gives delta -30, and the offset grows by 30 before
            // clamping.
            float deltaX = lastX - x;
            float deltaY = lastY - y;
            logEvent("PanHelper.pan", "DeltaX: " + deltaX + " " + x + " " + lastX);
            boolean bXRegionShifted = zoom.moveX(deltaX);
            boolean bYRegionShifted = zoom.moveY(deltaY);
            boolean bRegionShifted = bYRegionShifted || bXRegionShifted;
            // The matrix is pushed only when requested and when clamping left an actual change,
            // which saves redraws at the edges.
            if (bApply && bRegionShifted) {
                ImageView imageView = createDownloadThread();
                imageView.setImageMatrix(zoom.getMatrix());
            }
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Holds the zoom scale and translation. Offsets stay between -maxOffset and 0, so the scaled
     * image's top-left corner never moves right of or below the view origin.
     */
    private class ImageZoom {

        public final float imageWidth;
        public final float imageHeight;
        public float scale = 1f;
        public float offsetX = 0;
        public float offsetY = 0;
        public float contentWidth;
        public float contentHeight;
        private float boundsWidth;
        private float boundsHeight;
        private float maxOffsetX;
        private float maxOffsetY;
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrix = new Matrix();

        public ImageZoom(int imageWidth, int imageHeight, float scale) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.scale = scale;
        }

        public void setOffsetX(float x) {
            this.offsetX = x;
            clampOffsets();
        }

        public void setOffsetY(float y) {
            this.offsetY = y;
            clampOffsets();
        }

        public boolean moveX(float x) {
            float preShift = offsetX;
            this.offsetX -= x;
            clampOffsets();
            logEvent("moveX", offsetX);
            return this.offsetX != preShift;
        }

        public boolean moveY(float y) {
            float preShift = offsetY;
            this.offsetY -= y;
            clampOffsets();
            logEvent("moveY", offsetY);
            return this.offsetY != preShift;
        }

        public Matrix getMatrix() {

            this.matrix.set(this.baseMatrix);
            // setScale replaces the copied base matrix entirely, so the result is a pure scale
            // before the translation is written in.
            this.matrix.setScale(this.scale, this.scale);
            float[] values = new float[9];
            this.matrix.getValues(values);
            float[] srcPoints = new float[4];
            srcPoints[0] = 0f;
            srcPoints[1] = 0f;
            srcPoints[2] = this.imageWidth;
            srcPoints[3] = this.imageHeight;
            float[] dstPoints = new float[4];
            // Maps the corners (0,0) and (imageWidth,imageHeight) to get the scaled content size.
            this.matrix.mapPoints(dstPoints, srcPoints);
            float minX = dstPoints[0];
            float minY = dstPoints[1];
            float maxX = dstPoints[2];
            float maxY = dstPoints[3];
            this.contentWidth = maxX - minX;
            this.contentHeight = maxY - minY;
            // boundsHeight holds the width given to setBounds and boundsWidth holds the height, so
            // each axis is compared with its own extent. For example, a 1000 px wide image at
            // scale 2 gives 2000 px of content; with a 800 px bound, offsetX may range from -1200
            // to 0.
            this.maxOffsetX = Math.max(0, this.contentWidth - this.boundsHeight);
            this.maxOffsetY = Math.max(0, this.contentHeight - this.boundsWidth);
            clampOffsets();
            // Indexes 2 and 5 of a 3x3 android Matrix are the X and Y translation entries.
            values[2] = this.offsetX;
            values[5] = this.offsetY;
            this.matrix.setValues(values);
            return this.matrix;
        }

        public void zoomOut(double scaleFactor, Point midpoint) {
            // Each step shrinks scale by 5% times the absolute gesture factor. The point under the
            // midpoint keeps its fraction of the content, using contentWidth from the last
            // getMatrix call.
            this.scale -= (this.scale * 0.05 * Math.abs(scaleFactor));
            if (this.scale >= 0.25) {
                float centerX = midpoint.x;
                float centerY = midpoint.y;
                float percentX = (centerX - this.offsetX) / this.contentWidth;
                float percentY = (centerY - this.offsetY) / this.contentHeight;
                this.offsetX = centerX - percentX * (this.scale * this.imageWidth);
                this.offsetY = centerY - this.scale * imageHeight * percentY;
                clampOffsets();
            }
        }

        /**
         * The fraction is taken before scale grows. For example, offset 0, content 1000 and a
         * centre at 500 give 0.5. With a 1000 px image, scale moves from 1 to 1.05 and the offset
         * becomes 500 - 0.5*1050 = -25.
         */
        public void zoomIn(double scaleFactor, Point midpoint) {
            float centerX = midpoint.x;
            float centerY = midpoint.y;
            float percentX = (centerX - this.offsetX) / this.contentWidth;
            float percentY = (centerY - this.offsetY) / this.contentHeight;
            this.scale += (this.scale * 0.05 * Math.abs(scaleFactor));
            this.offsetX = centerX - percentX * (this.scale * this.imageWidth);
            this.offsetY = centerY - percentY * (this.scale * this.imageHeight);
            clampOffsets();
        }

        public void setBounds(int width, int height) {
            this.boundsHeight = width;
            this.boundsWidth = height;

        }

        private void clampOffsets() {
            // When maxOffset is 0, the content fits the bounds on that axis and the offset is
            // forced to 0.
            this.offsetX = Math.min(0, this.offsetX);
            this.offsetX = Math.max(-this.maxOffsetX, this.offsetX);
            this.offsetY = Math.min(0, this.offsetY);
            this.offsetY = Math.max(-this.maxOffsetY, this.offsetY);
        }
    }

}
