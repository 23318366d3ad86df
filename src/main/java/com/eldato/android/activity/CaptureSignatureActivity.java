/*
 * Shows a signature pad above Save, Clear and Cancel buttons, and delivers the result through
 * deliver. onCreate reads the extras, falls back to a 0.5 ratio and black on white, and builds the
 * layout. The pad collects touch strokes into one Path. On Save it renders that path to a bitmap,
 * scaled down to the maximum size when one is given. Save on an empty pad, Cancel and back all
 * deliver null. The delivered flag makes only the first of these reach SignatureWatcher, and each
 * of them ends in finish().
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.ViewStyles;
import com.eldato.cnf.SignatureWatcher;

/**
 * Lets the user sign on a pad and hands the signature to SignatureWatcher: a Bitmap on Save, null
 * on Cancel or back. Extras: SIGNATURE_SIZE_RATIO (Float, pad height / width), SIGNATURE_MAX_SIZE
 * (Point, the largest bitmap handed over), SIGNATURE_LINE_COLOR and SIGNATURE_BACK_COLOR (ARGB
 * Integer or null for black ink on white).
 */
public class CaptureSignatureActivity extends Activity {

    /**
     * Created in onCreate; the button listeners read it.
     */
    private SignaturePad pad;
    /**
     * Stays null when the extra is missing, and then toBitmap does not scale.
     */
    private Point maxSize;
    /**
     * Set once the result went to SignatureWatcher, so it is handed over only once.
     */
    private boolean delivered;

    public static Class<? extends Activity> getCaptureActivity() {
        return CaptureSignatureActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityDialogController.applySecureFlag(this);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // With a width of 800 px this default gives a 400 px tall pad.
        float ratio = 0.5f;
        Integer lineColor = null;
        Integer backColor = null;
        if (extras != null) {
            ratio = extras.getFloat("SIGNATURE_SIZE_RATIO", ratio);
            maxSize = extras.getParcelable("SIGNATURE_MAX_SIZE");
            // These extras must hold an Integer or nothing; a missing extra gives null and so the
            // default color.
            lineColor = (Integer) extras.get("SIGNATURE_LINE_COLOR");
            backColor = (Integer) extras.get("SIGNATURE_BACK_COLOR");
        }

        pad = new SignaturePad(this, ratio, lineColor != null ? lineColor : Color.BLACK,
                backColor != null ? backColor : Color.WHITE);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(newButton("Save", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty pad counts as a cancel, so the watcher gets null.
                deliver(pad.isEmpty() ? null : pad.toBitmap(maxSize));
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton("Clear", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pad.clear();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliver(null);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = ViewStyles.dpToPx(10);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        // Back is a cancel, reported as null before the activity finishes.
        deliver(null);
    }

    private Button newButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * A null bitmap tells the watcher the signature was cancelled.
     */
    private void deliver(Bitmap signature) {
        // Save, Cancel and back can all arrive; only the first one gets through.
        if (!delivered) {
            delivered = true;
            try {
                SignatureWatcher.getInstance().setSignature(signature);
            } finally {
                // In a finally block, so the activity closes even if setSignature throws.
                finish();
            }
        }
    }

    /**
     * Freehand drawing surface whose height follows the width times the size ratio.
     */
    static class SignaturePad extends View {
        /**
         * Height divided by width, used in onMeasure.
         */
        private final float ratio;
        private final int backColor;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * clear() swaps in a fresh Path instead of clearing this one.
         */
        private Path path = new Path();
        /**
         * Set by any move or up event, so a single tap also makes the pad non-empty.
         */
        private boolean empty = true;

        SignaturePad(Context context, float ratio, int lineColor, int backColor) {
            super(context);
            this.ratio = ratio;
            this.backColor = backColor;
            paint.setColor(lineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(ViewStyles.dpToPx(3));
            setBackgroundColor(backColor);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path = new Path();
            empty = true;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 1000 with ratio 0.5 gives height 500. If only 400 is offered, height becomes
            // 400 and width 800.
            int height = (int) (width * ratio);
            // A pad too tall for the screen keeps the ratio by narrowing.
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            // An UNSPECIFIED spec or a size of 0 sets no limit, so the height is then kept
            // whatever it is.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && maxHeight > 0 && height > maxHeight) {
                height = maxHeight;
                width = (int) (height / ratio);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Adds the points batched since the last event, so fast strokes keep their
                    // shape rather than becoming straight chords.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    empty = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap leaves a dot.
                    path.lineTo(x + 0.5f, y + 0.5f);
                    empty = false;
                    break;
                default:
                    // Other actions, such as ACTION_CANCEL or pointer events, are not consumed and
                    // cause no redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        /**
         * Renders the pad on its background color, scaled down to fit maxSize when one is given.
         */
        Bitmap toBitmap(Point maxSize) {
            // Android's createBitmap rejects a zero size, so a pad not yet laid out still gives a
            // 1x1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is painted in, since the view's background color is not part of the
            // path.
            canvas.drawColor(backColor);
            canvas.drawPath(path, paint);
            // Only scales down; a bitmap already within maxSize is returned as drawn.
            if (maxSize != null && (bitmap.getWidth() > maxSize.x || bitmap.getHeight() > maxSize.y)) {
                Point size = BitmapUtils.fitWithin(bitmap.getWidth(), bitmap.getHeight(), maxSize.x, maxSize.y, false);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(size.x, 1), Math.max(size.y, 1), true);
                // The full-size bitmap is freed once the scaled copy exists.
                bitmap.recycle();
                bitmap = scaled;
            }
            return bitmap;
        }
    }
}
