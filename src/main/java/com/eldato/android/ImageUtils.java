/*
 * Reads EXIF orientation tags and rotates bitmaps to match. The two readers differ in source and
 * default: a file path gives ORIENTATION_NORMAL when the tag is absent, and a content URI gives 0
 * when the tag is absent or unreadable. rotateBitmap treats both defaults as no rotation.
 */
package com.eldato.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static int readOrientationFromPath(String filePath) throws IOException {
        ExifInterface exifReader = new ExifInterface(filePath);
        return exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    public static int findOrientation(Context ctx, Uri uri) {

        int orientation = 0;

        // The stream is read only on devices that pass isJellyBean; elsewhere, and on any
        // IOException including a null stream, the result stays 0.
        try {
            if (AndroidApplicationProvider.isJellyBean()){
                InputStream in = ctx.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("ImagesUtil.findOrientation: null input stream");
                }
                try {
                    ExifInterface metaData = new ExifInterface(in);
                    orientation = metaData.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                } finally {
                    in.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return orientation;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

        // Maps the three pure rotation tags to 90, 180 and 270 degrees. NORMAL and UNDEFINED
        // resolve to ORIENTATION_UNDEFINED, which is 0, and the flipped and transposed tags fall
        // to the default 0, so those bitmaps come back as they are.
        int degrees;

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degrees = android.media.ExifInterface.ORIENTATION_UNDEFINED;
                break;
            case android.media.ExifInterface.ORIENTATION_UNDEFINED:
                degrees = android.media.ExifInterface.ORIENTATION_UNDEFINED;
                break;
            case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        // With a rotation a new bitmap is built and returned, leaving the input untouched; with 0
        // the input itself comes back.
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }
}
