/*
 * Supplies images for Html.fromHtml without blocking: each image source gets an empty placeholder
 * at once, and an AsyncTask downloads the image through HttpClients in the background. When the
 * download finishes on the UI thread, the placeholder takes the image and its size. The view is
 * then redrawn, and a TextView is given its own text again so its spans are measured anew.
 */
package com.eldato.android;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.eldato.android.util.HttpClients;

public class HtmlImageGetter implements Html.ImageGetter {

    private View view;

    public HtmlImageGetter(View view) {
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        // The placeholder starts with empty bounds and draws nothing, so the text first lays out
        // as if the image were absent.
        PlaceholderDrawable drawable = new PlaceholderDrawable();
        new ImageLoadTask(drawable).execute(new String[]{source});
        return drawable;
    }

    private class PlaceholderDrawable extends BitmapDrawable {

        protected Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) {
                image.draw(canvas);
            }
        }
    }

    private class ImageLoadTask extends AsyncTask<Object, Void, Object> {

        PlaceholderDrawable placeholder;

        private ImageLoadTask(PlaceholderDrawable placeholder) {
            this.placeholder = placeholder;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object drawable) {
            applyDrawable((Drawable)drawable);
        }

        protected Drawable loadInBackground(String... args) {
            return fetchDrawable(args[0]);
        }

        protected void applyDrawable(Drawable drawable) {
            if (drawable != null) {
                // The placeholder takes the image's intrinsic size, so the text layout makes room
                // for it once the text is laid out again.
                placeholder.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                placeholder.image = drawable;
                // A TextView needs its text set again before it lays out anew; other views are
                // only redrawn.
                if (view instanceof TextView) ((TextView) view).setText(((TextView) view).getText());
                if (view != null) view.invalidate();
            }
        }

        /**
         * Returns null for a null source or on any failure while opening or decoding. An
         * undecodable stream gives a null Drawable, the setBounds call on it throws into the same
         * catch, and the placeholder stays empty.
         */
        Drawable fetchDrawable(String source) {
            if (source != null) {
                HttpClients.HttpResponse response = null;
                try {
                    response = HttpClients.openUrlString(source);
                    Drawable drawable = Drawable.createFromStream(response.getStream(), "src");
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    response.close();
                    return drawable;
                } catch (Exception e) {
                    return null;
                } finally {
                    if (response != null) {
                        try {
                            response.close();
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }
}
