/*
 * Loads, scales, masks and packages bitmaps for display, and opens images in the document viewer.
 * decodeImage opens an ImageSource and then takes one of two routes: it asks a remote resize
 * service for a bitmap already sized to the target, or it decodes locally in two passes using
 * sampleSizeFor. applyMask crops to a centered square and rounds it through roundBitmap, and
 * buildNinePatch can wrap the result. getBaseUrl reads the resize service address once and caches
 * it in a static field until resetBaseUrl clears it. roundBitmap reuses one static DrawState and
 * is synchronized so that concurrent calls don't interleave on its paint and rectangles.
 */
package com.eldato.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.PreferencesStore;
import com.eldato.android.StorageDirs;
import com.eldato.android.activity.DocumentImageActivity;
import com.eldato.model.ResourceUrl;
import com.app.core.ClientApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapUtils {

    private static DrawState drawState = new DrawState();
    private static String baseUrl;

    /**
     * Stretch insets for buildNinePatch, in pixels. The constructor takes them in left, bottom,
     * top, right order, which is not the order the fields are declared in.
     */
    public static class NinePatchInsets {

        int left;
        int top;
        int right;
        int bottom;

        public NinePatchInsets(int left, int bottom, int top, int right) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * @param mask   none, circle, rounded
     * @param stroke (border width)
     */
    static Bitmap applyMask(Bitmap src, String mask, Integer color, Integer stroke) {
        Bitmap bitmap;
        boolean process = true;
        int w = src.getWidth();
        int h = src.getHeight();
        // Without a mask shape, a color or a nonzero stroke there is nothing to draw, so the
        // source is returned as it is.
        if (mask == null || mask.equals("none")) {
            if (color == null && (stroke == null || stroke.intValue() == 0)) {
                process = false;
            }
        }
        if (process) {
            if (mask == null) mask = "";
            if (!mask.equals("none") && !mask.equals("circle") && !mask.equals("rounded")) {
                throw new RuntimeException("Image Mask must be set to 'none', 'circle', or 'rounded'.");
            }
            // The radius comes from the shorter side. A 200x100 image gives 50 for circle, a full
            // circle on the 100x100 crop, 25 for rounded, and 0 for none, which still crops square
            // and draws the stroke.
            int r = mask.equals("circle") ? Math.min(w, h) / 2 : (mask.equals("rounded") ? Math.min(w, h) / 4 : 0);
            int c = color == null ? 0 : color.intValue();
            int s = stroke == null ? 0 : stroke.intValue();
            bitmap = roundBitmap(src, r, c, s);
        } else {
            bitmap = src;
        }

        return bitmap;
    }

    /**
     * Returns null when no bitmap could be produced. An IOException from opening a source
     * propagates only after both responses are closed.
     */
    static Bitmap decodeImage(ImageSource source, Point fitSize) throws IOException {
        long start = System.currentTimeMillis();
        HttpClients.HttpResponse response = null;
        HttpClients.HttpResponse decodeResponse = null;
        Bitmap bmp = null;
        boolean success = false;
        boolean serviceUsed = false;

        try {
            response = source.open();
            if (response != null) {
                success = true;
                URL url = source.url;
                // The resize service is used only when a service address is configured, the source
                // came from a URL and StorageDirs.checkUrl rejects that URL. On that route the
                // first response is still opened and closed but never read.
                if (!getBaseUrl().isEmpty() && source.useService && !StorageDirs.checkUrl(url)) {
                    serviceUsed = true;
                    bmp = fetchRemoteBitmap(source, fitSize);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions into options, so the sample
                    // size can be chosen without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(response.getStream(), null, options);
                    options.inSampleSize = sampleSizeFor(options, fitSize.x, fitSize.y);
                    options.inJustDecodeBounds = false;
                    // The bounds pass has consumed the first stream, so the source is opened a
                    // second time for the real decode.
                    decodeResponse = source.open();
                    if (decodeResponse != null) {
                        InputStream is = new BufferedInputStream(decodeResponse.getStream());
                        bmp = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        if (bmp != null) {
                            // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn at its
                            // pixel size instead of being rescaled for the screen.
                            bmp.setDensity(0);
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (decodeResponse != null) {
                try {
                    decodeResponse.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Only URL sources are logged; a file-only source has a null url.
        if (source.url != null) {
            long t = System.currentTimeMillis() - start;
            AppLog.logDebug("Image decoding... Service used: " + serviceUsed +
                    " Success: " + success +
                    " Time: " + t +
                    "  Size: (" + fitSize.x + " x " + fitSize.y + ")" +
                    "  Path: " + source.url);
        }

        return bmp;
    }

    /**
     * Scales size by targetLength/originalLength and truncates the result: scaleLength(200, 100,
     * 50) gives 25.
     */
    public static int scaleLength(int originalLength, int targetLength, int size) {
        return (int) (((float) targetLength / originalLength) * size);
    }

    public static Point fitSize(int w,  int h, int fitW, int fitH) {
        return fitSizeKeepAspect(w, h, fitW, fitH, false);
    }

    /**
     * Tries the box in both orientations and returns the fit with the larger area, so an image can
     * use a box turned sideways. For example, 400x200 into 100x300 fits as 100x50 (area 5000)
     * upright and as 200x100 (area 20000) rotated, so 200x100 is returned. When the areas are
     * equal the rotated fit wins. With up false, an image already inside the box is returned
     * unchanged.
     */
    public static Point fitSizeKeepAspect(int w,  int h, int fitW, int fitH, boolean up) {
        // Fit within the box.
        boolean withinBounds = fitH >= h && fitW >= w;
        if (!withinBounds || up) {
            // Fit within the box as given
            Point n1 = fitWithinFallback(w, h, fitW, fitH);
            // Fit within the rotated box
            Point n2 = fitWithinFallback(w, h, fitH, fitW);
            // Choose the larger of the two.
            return (n1.x * n1.y <= n2.x * n2.y) ? n2 : n1;
        } else {
            return new Point(w, h);
        }
    }

    /**
     * Sample size that keeps the decoded image at least as large as the requested size.
     */
    public static int sampleSizeFor(BitmapFactory.Options options,
                                    int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 4000x3000 image requested at 1000x1000 gives a height ratio of 3 and a
        // width ratio of 4. The smaller ratio, 3, keeps both decoded sides at or above the
        // request. The inner Math.max calls prevent division by a zero request and keep each ratio
        // at 1 or more.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.max(1, height / Math.max(1, reqHeight));
            final int widthRatio = Math.max(1, width / Math.max(1, reqWidth));

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * The chunk bounds are built from the insets and the bitmap size. The empty Rect gives the
     * drawable no padding.
     */
    static Drawable buildNinePatch(Resources res, Bitmap bmp, NinePatchInsets insets) {
        ByteBuffer chunkBuffer = buildNinePatchChunk(insets.left, insets.right, bmp.getHeight() - insets.top, bmp.getWidth() - insets.bottom);
        return new NinePatchDrawable(res, bmp, chunkBuffer.array(), new Rect(), null);
    }

    /**
     * Synchronized because every call shares the static drawState. The result is a square of the
     * shorter side: a 300x200 source is cropped to its centered 200x200 region, starting at x=50,
     * y=0.
     */
    private static synchronized Bitmap roundBitmap(Bitmap bitmap, int radius, int color, int stroke) {

        int w = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int h = w;
        Bitmap roundedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);

        // centered square crop of the source
        int x = (bitmap.getWidth() - w) / 2, y = (bitmap.getHeight() - h) / 2;
        drawState.srcRect.set(x, y, x + w, y + h);
        drawState.dstRect.set(0, 0, w, h);
        drawState.dstRectF.set(0, 0, w, h);
        drawState.radius = radius;

        drawState.paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        // prepare canvas for transfer
        drawState.paint.setColor(drawState.color);
        drawState.paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(drawState.dstRectF, drawState.radius, drawState.radius, drawState.paint);

        drawState.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, drawState.srcRect, drawState.dstRect, drawState.paint);

        // The xfermode is still SRC_IN at this point, so the border is drawn only where the image
        // already has opaque pixels, inside the rounded shape.
        drawState.paint.setColor(color);
        drawState.paint.setStyle(Paint.Style.STROKE);
        drawState.paint.setStrokeWidth(stroke);
        canvas.drawRoundRect(drawState.dstRectF, drawState.radius, drawState.radius, drawState.paint);

        // reset clears the xfermode, style, color and stroke so that the shared paint starts clean
        // on the next call.
        drawState.paint.reset();

        return roundedBitmap;
    }

    /**
     * Like fitWithin, but always scales to fit within fitW x fitH.
     */
    static Point fitWithinFallback(int w, int h, int fitW, int fitH) {
        return fitWithin(w, h, fitW, fitH, true);
    }

    /**
     * Scales w x h to fit within fitW x fitH keeping the aspect ratio,
     * unless it already fits and up is false.
     *
     * @return point with new width and height
     */
    public static Point fitWithin(int w, int h, int fitW, int fitH, boolean up) {
        // Fit within the box.
        Point p = new Point();
        boolean withinBounds = fitH >= h && fitW >= w;
        // The width is fitted first, then the height if it overflows. For example, 800x600 into
        // 400x400 gives 400x300. For 600x800 into 400x400, the first step gives 400x533, which is
        // too tall, so the height becomes 400 and the width 300. Results truncate toward zero.
        if (!withinBounds || up) {
            // Fit within bounds while keeping aspect ratio
            p.x = fitW;
            float scale = (float) p.x / w;
            p.y = (int) (scale * h);
            if (p.y > fitH) {
                p.y = fitH;
                scale = (float)p.y / h;
                p.x = (int) (scale * w);
            }
        } else {
            p.x = w;
            p.y = h;
        }

        return p;
    }

    /**
     * Converts bitmap to PNG bytes.
     *
     * @return PNG bytes
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] bytes = outputStream.toByteArray();
        return bytes;
    }

    private static ByteBuffer buildNinePatchChunk(int startX, int startY, int endX, int endY) {
        // Four single bytes and twenty ints fill the 84-byte buffer exactly. The four bounds
        // passed in sit between the leading zero ints and the trailing ones.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x09);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(startY);
        buffer.putInt(endY);
        buffer.putInt(startX);
        buffer.putInt(endX);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        return buffer;
    }

    public static void showImage(ResourceUrl resourceUrl, ImageView iv) {

        // Only internal resources are shown. The current drawable is handed over through
        // DocumentImageActivity's static pendingDrawable, and the extra flag tells the viewer to
        // display it. Other non-null resources are reported as image failures, and a null resource
        // or a null image view does nothing.
        if (resourceUrl != null && resourceUrl.isInternal()) {
            if (iv != null) {
                AndroidApplicationProvider provider = AndroidApplicationProvider.getInstance();

                Activity activity = provider.getActivityProvider().getActivity();
                Intent intent = new Intent(activity, DocumentImageActivity.openDocument());
                intent.putExtra("DownloadAndDisplayActivity.doc_drawable", true);
                DocumentImageActivity.pendingDrawable = iv.getDrawable();
                activity.startActivity(intent);
            }
        } else {
            if (resourceUrl != null) {
                AndroidApplicationProvider.getInstance().logImageFailure(resourceUrl.getUrl(), "image");
            }
        }
    }

    /**
     * Opens the image at the resource's URL in the in-app viewer, which downloads it at full size.
     */
    public static void openImage(ResourceUrl resourceUrl) {
        // resourceUrl must be non-null, because getUrl is called on it directly.
        Activity activity = AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
        Intent intent = new Intent(activity, DocumentImageActivity.openDocument());
        intent.putExtra("DownloadAndDisplayActivity.doc_url", resourceUrl.getUrl());
        activity.startActivity(intent);
    }

    public static void clearImage(ImageView iv) {
        if (iv != null) {
            // Both the background and the image drawable are cleared so that no earlier image
            // stays visible.
            iv.setBackgroundDrawable(null);
            iv.setImageDrawable(null);
        }
    }

    private static String getBaseUrl() {

        // The address is read once and cached, including an empty result, and preferences take
        // precedence over the application default. It is normalized so parameters can be appended:
        // path/resize becomes path/resize/? and path/r?k=1 becomes path/r?k=1&. An empty string
        // means there is no service.
        if (baseUrl == null) {

            Context context = AndroidApplicationProvider.getInstance().getCurrentContext();

            PreferencesStore preferencesStore = PreferencesStore.getInstance(context);
            baseUrl = preferencesStore.getImageServiceUrl();

            if (baseUrl.isEmpty()) {

                baseUrl = ClientApplication.getInstance().getImageServiceUrl();

                if (baseUrl == null) {
                    baseUrl = "";
                }
            }

            if (!baseUrl.isEmpty()) {
                if (!baseUrl.contains("?")) {
                    if (!baseUrl.endsWith("/")) {
                        baseUrl += "/";
                    }
                    baseUrl += "?";
                } else {
                    if (!baseUrl.endsWith("&")) {
                        baseUrl += "&";
                    }
                }
            }
        }

        return baseUrl;
    }

    private static Bitmap fetchRemoteBitmap(ImageSource source, Point fitSize) throws IOException {
        Bitmap bitmap = null;

        // For example, a 300x200 target produces the base address followed by w=300&h=200&src= and
        // the URL-encoded source address. A malformed address is printed and the method returns
        // null.
        if (source.useService) {
            URL url;
            try {
                String s = source.url.toURI().toString();

                String surl = getBaseUrl() + "w=" + fitSize.x + "&h=" + fitSize.y + "&src=";
                surl += URLEncoder.encode(s, "UTF-8");

                url = new URL(surl);
            } catch (Exception e) {
                e.printStackTrace();
                return bitmap;
            }

            // The service response is closed even when decoding throws. A response that is not an
            // image decodes to null.
            HttpClients.HttpResponse response = HttpClients.openStream(url);

            try {
                bitmap = BitmapFactory.decodeStream(response.getStream());
            } finally {
                response.close();
            }
        }

        return bitmap;
    }

    /**
     * The source that decodeImage reads from. A file source never uses the resize service, while a
     * URL source uses it by default. open returns a new response on each call, so the caller must
     * close each one.
     */
    static class ImageSource {
        File file;
        URL url;
        boolean useService;

        ImageSource(File file) {
            this.file = file;
        }

        ImageSource(URL url) {
            this.url = url;
            useService = true;
        }

        HttpClients.HttpResponse open() throws IOException {
            URL u;
            // An existing file takes precedence over the URL; a missing file falls back to url.
            if (file != null && file.exists()) {
                URL fileUrl = new URL("file:" + file.getAbsolutePath());
                u = fileUrl;
            } else {
                u = url;
            }

            return HttpClients.openStream(u);
        }
    }

    /**
     * Drawing objects reused across roundBitmap calls instead of being allocated for each image.
     * They are accessed only from roundBitmap, whose synchronization keeps calls from interleaving
     * on them.
     */
    private static class DrawState {

        public int color = 0xff424242;
        public Paint paint = new Paint();
        Rect srcRect = new Rect(0, 0, 0, 0);
        Rect dstRect = new Rect(0, 0, 0, 0);
        RectF dstRectF = new RectF(srcRect);
        float radius = 0;
    }

    /**
     * Any existing file is deleted first, and the bitmap is then written as JPEG at quality 90.
     * Errors are printed, not thrown, so the caller learns of a failed save only from a missing or
     * partial file.
     */
    public static void saveJpeg(Bitmap bitmap, String filePath) {

        // make sure not exists
        StorageDirs.deleteFile(new File(filePath));

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The next getBaseUrl call reads the service address from preferences again.
     */
    public static void resetBaseUrl() {
        baseUrl = null;
    }
}
