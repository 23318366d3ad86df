/*
 * Shows a numeric value as a pointer drawn by a CircularGaugeView over an optional background
 * image, next to the text label that GaugeValueView manages. Most setters store their value and
 * call refreshLabel. It formats the label, copies the angles, pointer geometry, style, scaled
 * thickness, reverse flag and value fraction into the pointer view, and posts a bitmap request
 * when the image URL has changed and the gauge has a size. BitmapLoadCallback records the image
 * size and calls layoutGauge, which sizes and centres both children within the gauge and refreshes
 * again. onLayout posts refreshTask so a changed layout is refreshed once the size is known.
 */
package com.eldato.android.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.ImageViewTarget;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.ResourceUrl;

public class DialGauge extends GaugeValueView {
    public static final String GAUGE_MODE_CROP = "crop";
    public static final String GAUGE_MODE_FIT = "fit";
    public static final String GAUGE_MODE_STRETCH = "stretch";

    public static final String STYLE_BASIC = "basic"; //{default}
    public static final String STYLE_LINE = "line";

    private static final Integer DEFAULT_POINTER_COLOR = Color.BLACK;
    private static final Integer DEFAULT_TEXT_SIZE = 18;
    private static final Integer DEFAULT_VALUE_COLOR3 = Color.BLACK;

    private String gaugeImageUrl;
    private String gaugeImageMode;
    private boolean animate = true;
    private Double minValue;
    private Double maxValue;
    /**
     * Handed to the pointer view as startAngle and endAngle.
     */
    private int maxDegrees = 360;
    private int minDegrees = 0; 
    private boolean reverse;
    private int pointerColor = DEFAULT_POINTER_COLOR;
    /**
     * These four ratios pass unchanged to the pointer view as radiusXRatio, radiusYRatio,
     * centerXRatio and centerYRatio.
     */
    private float pointerHorizontalLength = 0.45f;
    private float pointerPivotX = 0.5f;
    private float pointerPivotY = 0.5f;
    private String pointerStyle = STYLE_BASIC;
    private int pointerThickness = 0;
    private float pointerVerticalLength = 0.45f;

    private Double value;
    private ImageView gaugeImageView;
    private CircularGaugeView needleView;
    /**
     * Image size used by layoutGauge; it stays -1 until a bitmap load starts and is passed to
     * BitmapUtils.fitWithin as it is.
     */
    private int imageHeight = -1;
    private int imageWidth = -1;
    /**
     * URL of the last bitmap request; refreshLabel requests again only when gaugeImageUrl differs
     * from it.
     */
    private String lastImageUrl = "";

    public DialGauge(Context context) {
        super(context,  new TextView(context));

        gaugeImageView = new ImageView(context);
        addView(gaugeImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        needleView = new CircularGaugeView(context);
        needleView.paint.setStrokeCap(Paint.Cap.ROUND);
        addView(needleView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // wire up properties with the gauge proper.
        setValueTextSizePxls(ViewStyles.dpToPx(DEFAULT_TEXT_SIZE));
        setValueFormat("${0}%");
        setValueColor(DEFAULT_VALUE_COLOR3);
        setPointerColor(pointerColor);
        setPointerThickness(pointerThickness);
    }

    // -- public properties    

    public boolean getAnimate() {
        return animate;
    }

    public void setAnimate(boolean value) {
        animate = value;
        refreshLabel();
    }

    public String getGaugeImageURL() {
        return gaugeImageUrl;
    }

    public void setGaugeImageURL(String value) {
        gaugeImageUrl = value;
        refreshLabel();
    }

    public String getGaugeImageMode() {
        return gaugeImageMode;
    }

    public void setGaugeImageMode(String value) {
        gaugeImageMode = value;
        refreshLabel();
    }

    public int getMaxDegrees() {
        return maxDegrees;
    }

    public void setMaxDegrees(int value) {
        maxDegrees = value;
        refreshLabel();
    }

    public int getMinDegrees() {
        return minDegrees;
    }

    public void setMinDegrees(int value) {
        minDegrees = value;
        refreshLabel();
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double value) {
        minValue = value;
        refreshLabel();
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double value) {
        maxValue = value;
        refreshLabel();
    }

    public Integer getPoionterColor() {
        return pointerColor;
    }

    /**
     * Null resets both the field and the paint to DEFAULT_POINTER_COLOR.
     */
    public void setPointerColor(Integer value) {
        if (value != null) {
            pointerColor = value;
            needleView.paint.setColor(pointerColor);
        } else {
            pointerColor = DEFAULT_POINTER_COLOR;
            needleView.paint.setColor(DEFAULT_POINTER_COLOR);
        }
    }

    public float getPointerHorizontalLength() {
        return pointerHorizontalLength;
    }

    public void setPointerHorizontalLength(float value) {
        pointerHorizontalLength = value;
        refreshLabel();
    }

    public float getPointerPivotX() {
        return pointerPivotX;
    }

    public void setPointerPivotX(float value) {
        pointerPivotX = value;
        refreshLabel();
    }

    public float getPointerPivotY() {
        return pointerPivotY;
    }

    public void setPointerPivotY(float value) {
        pointerPivotY = value;
        refreshLabel();
    }

    public String getPointerStyle() {
        return pointerStyle;
    }

    public void setPointerStyle(String value) {
        pointerStyle = value;
        refreshLabel();
    }

    public int getPointerThickness() {
        return pointerThickness;
    }

    /**
     * Unlike the other setters this does not refresh; the new width reaches the pointer view on
     * the next refreshLabel.
     */
    public void setPointerThickness(int value) {
        pointerThickness = value;
    }

    public float getPointerVerticalLength() {
        return pointerVerticalLength;
    }

    public void setPointerVerticalLength(float value) {
        pointerVerticalLength = value;
        refreshLabel();
    }

    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean value) {
        reverse = value;
        refreshLabel();
    }

    // -- public calls

    public double getValueAsDouble() {
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * Recolours the pointer paint only; a null foreColor restores pointerColor.
     */
    public void applyAnnotations(Integer foreColor, Integer backColor) {
        if (foreColor != null) {
            needleView.paint.setColor(foreColor);
        } else {
            needleView.paint.setColor(pointerColor);
        }
        // backColor is not applied
    }

    private double scale = 1.0;
    /**
     * The scale multiplies the pointer stroke width and is passed to positionLabel; layoutGauge
     * resizes the children and refreshes.
     */
    public void applyCnfScaling(double scale) {
        this.scale = scale;
        setUseFormsSizing(true);
        layoutGauge();
    }

    // -- implement field view base calls

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof Number) {
            this.value = ((Number)value).doubleValue();
            refreshLabel();
        }
    }

    // -- protected methods

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // Posting runs the refresh after this layout pass, when getWidth and getHeight hold
            // the new size that the image request needs.
            post(refreshTask);
        }
        super.onLayout(changed, l, t, r, b);
    }

    // more likely refreshControl than just label
    @Override
    protected void refreshLabel() {
        super.refreshLabel();

        getValueLabel().setText(formatScaledValue(getValueAsDouble(), minValue, maxValue));
        positionLabel(0, scale);

        if (needleView != null) {
            needleView.animated = getAnimate();
            needleView.startAngle = getMinDegrees();
            needleView.endAngle = getMaxDegrees();
            needleView.radiusXRatio = getPointerHorizontalLength();
            needleView.radiusYRatio = getPointerVerticalLength();
            needleView.centerXRatio = getPointerPivotX();
            needleView.centerYRatio = getPointerPivotY();
            needleView.style = getPointerStyle();
            // Example: thickness 3 at scale 2 gives a 6 px stroke.
            needleView.strokeWidth = (float) (getPointerThickness() * scale);
            needleView.reversed = getReverse();
            needleView.value = toFraction(getValueAsDouble(), minValue, maxValue);
            needleView.invalidate();

            // do the background image
            // do we have a field controller? do we have a url?
            boolean nullUrl = getFieldController() == null
                || gaugeImageUrl == null
                || gaugeImageUrl.equals("null");
            // The literal string "null" counts as no URL, as does a missing field controller;
            // requests also wait for a nonzero size, since that size becomes the load constraints.
            if (!nullUrl && !lastImageUrl.equals(gaugeImageUrl) && getWidth() > 0 && getHeight() > 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // update last image URL before we start bitmap load. otherwise can recurse
                        lastImageUrl = gaugeImageUrl == null ? "" : gaugeImageUrl;
                        // The current size is the constraint for both the bitmap load and the
                        // callback target.
                        Point constraints = new Point(getWidth(), getHeight());
                        BitmapLoadCallback cb = new BitmapLoadCallback(gaugeImageView, constraints);
                        ResourceUrl resource = new ResourceUrl(gaugeImageUrl);
                        // Results come back through the callbacks of cb.
                        getFieldController().getFormatter().requestBitmap(resource, null, cb, constraints);
                    }
                });
            }
        }
    }

    // -- private methods

    public class BitmapLoadCallback extends ImageViewTarget {
        public BitmapLoadCallback(ImageView host, Point constraints) {
            super(host, constraints);
        }
        @Override
        public void onLoadStart() {
            super.onLoadStart();
            // While loading, layout uses a square of the smaller side; for example, 300 x 200
            // gives 200 x 200.
            imageWidth = Math.min(DialGauge.this.getWidth(), DialGauge.this.getHeight());
            imageHeight = Math.min(DialGauge.this.getWidth(), DialGauge.this.getHeight());
            layoutGauge();
        }
        @Override
        public void onBitmapLoaded(Bitmap bitmap) {}
        @Override
        public void onLoadFinished(Bitmap bitmap) {
            Resources res = AndroidApplicationProvider.getInstance().getCurrentContext().getResources();
            // A null bitmap falls back to the same square sizing as onLoadStart.
            if (bitmap == null) {
                // backup
                onLoadStart();
            } else {
                BitmapDrawable image = new BitmapDrawable(res, bitmap);
                // The bitmap's own size drives the fit done in layoutGauge.
                imageWidth = image.getIntrinsicWidth();
                imageHeight = image.getIntrinsicHeight();
                gaugeImageView.setImageDrawable(image);
                // Only stretch mode fills the view with FIT_XY; crop, fit and any other mode use
                // FIT_CENTER.
                if (isStretched()) {
                    gaugeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    gaugeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                layoutGauge();
            }
        }
    }

    private Runnable refreshTask = new Runnable() {
        public void run() {
            refreshLabel();
        }  
    };

    private boolean isStretched() {
        return gaugeImageMode != null && gaugeImageMode.equals(GAUGE_MODE_STRETCH);
    }

    private void layoutGauge() {
        // are we the correct dimensions?
        int targetWidth = getWidthHack();



        int targetHeight = getHeightHack();
        // In stretch mode the children fill the target; otherwise BitmapUtils.fitWithin fits the
        // image size within it.
        Point layout = isStretched()
            ? new Point(targetWidth, targetHeight)
            : BitmapUtils.fitWithin(imageWidth, imageHeight, targetWidth, targetHeight, true);
        needleView.getLayoutParams().width = layout.x;
        needleView.getLayoutParams().height = layout.y;
        ((RelativeLayout.LayoutParams)needleView.getLayoutParams()).leftMargin = (targetWidth - layout.x) / 2;
        ((RelativeLayout.LayoutParams)needleView.getLayoutParams()).topMargin = (targetHeight - layout.y) / 2;
        // The image view gets the same size and margins, so the pointer lines up with the image.
        gaugeImageView.getLayoutParams().width = layout.x;
        gaugeImageView.getLayoutParams().height = layout.y;
        ((RelativeLayout.LayoutParams)gaugeImageView.getLayoutParams()).leftMargin = (targetWidth - layout.x) / 2;
        ((RelativeLayout.LayoutParams)gaugeImageView.getLayoutParams()).topMargin = (targetHeight - layout.y) / 2;
        // Once a load has begun, this refresh does not repeat the request, because lastImageUrl
        // was updated before the load.
        refreshLabel();
    }
}
