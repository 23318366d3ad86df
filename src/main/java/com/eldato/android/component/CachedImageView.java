/*
 * Once given a PlaceholderCache, this image view records the intrinsic size of every non-null
 * drawable set on it as a grey placeholder, keyed by its view id. applyPlaceholder later shows
 * that placeholder, or a default-sized one, so the view takes the size of its last image before
 * another is set. Several views may share one cache; views without an id all use the same key,
 * View.NO_ID. onMeasure keeps the drawable's aspect ratio when the width is fixed and the height
 * wraps its content.
 */
package com.eldato.android.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.app.core.format.CellAttributes;
import com.eldato.android.util.ViewStyles;

/**
 * ImageView that keeps a sized placeholder per view id.
 */
public class CachedImageView extends AppCompatImageView {

    public static class PlaceholderCache {

        private SparseArray<Drawable> drawables;

        public PlaceholderCache() {
            drawables = new SparseArray<>();
        }

        public static Drawable createPlaceholder(int width, int height) {
            SizedColorDrawable result = new SizedColorDrawable(CellAttributes.toColor("#e0e0e0"));
            // Setting the bounds is what gives the SizedColorDrawable its intrinsic width and
            // height.
            result.setBounds(0, 0, width, height);
            return result;
        }

        public void storePlaceholder(Integer viewId, int width, int height) {
            drawables.put(viewId, createPlaceholder(width, height));
        }

        public Drawable getPlaceholder(Integer viewId) {
            return drawables.get(viewId);
        }
    }

    private boolean markedAsRes;
    private PlaceholderCache placeholderCache;

    public boolean isMarkedAsRes() {
        return markedAsRes;
    }

    public void setIsMarkedAsRes(boolean value) {
        markedAsRes = value;
    }

    public PlaceholderCache getPlaceholderCache() {
        return placeholderCache;
    }

    public void setPlaceholderCache(PlaceholderCache value) {
        placeholderCache = value;
    }

    public CachedImageView(Context context) {
        super(context);
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return super.getLayoutParams();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && placeholderCache != null) {
            // Each non-null drawable replaces the placeholder stored for this id.
            placeholderCache.storePlaceholder(getId(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    // shows the cached placeholder, or a default-sized one, without storing it
    public void applyPlaceholder() {
        Drawable placeholder = null;
        if (placeholderCache != null) {
            placeholder = placeholderCache.getPlaceholder(getId());
        }
        if (placeholder != null) {
            // super.setImageDrawable bypasses the override, so the placeholder is not stored back
            // into the cache.
            super.setImageDrawable(placeholder);
        } else {
            int defaultSize = ViewStyles.dpToPx(100);
            int minDimension = defaultSize;
            if (getLayoutParams() != null) {
                if (getLayoutParams().width > 0) minDimension = getLayoutParams().width;
                // Height wins over width when both are positive. Example: width 300 with height
                // wrap_content gives a placeholder 300 px wide and 100 dp high.
                if (getLayoutParams().height > 0) minDimension = getLayoutParams().height;
            }
            super.setImageDrawable(PlaceholderCache.createPlaceholder(minDimension, defaultSize));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getLayoutParams().width > 0 && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 400 and a 200 x 100 drawable measure as 400 x 200.
            setMeasuredDimension(width, width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
