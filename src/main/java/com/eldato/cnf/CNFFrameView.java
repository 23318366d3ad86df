/*
 * Hosts a pannable, pinch-zoomable form: a content frame holding a container of native field views
 * and a canvas view, both sized to a virtual size that is at least as wide as the on-screen
 * viewport. The scroll position lives in scrollOffset as a translation that is zero or negative.
 * Gesture listeners and the Scroller change it, and onDraw applies it to the content frame and
 * passes the visible rectangle to the canvas. onMeasure derives the viewport from the measure
 * specs and rescales the virtual size, while setVirtualSize lets the form lay out its pages and
 * resizes the child views. initLayouts must run before setForm or any layout, and start and stop
 * attach and detach the global layout listener that follows the cursor and watches keyboard
 * visibility.
 */
package com.eldato.cnf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.fragment.CNFViewFragment;
import com.eldato.android.fragment.CNFViewFragment.CursorChangeListener;
import com.eldato.android.fragment.CNFViewFragment.CursorState;
import com.eldato.android.util.ViewStyles;
import com.eldato.cnf.gui.GUIButton;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIForm;
import com.eldato.cnf.gui.GUITappable;
import com.eldato.cnf.gui.GUIValueHolder;
import com.eldato.cnf.real.IRealField;
import com.eldato.cnf.spec.Button;

public class CNFFrameView extends RelativeLayout implements View.OnTouchListener, CursorChangeListener {
    private static String TAG = "ELDATO";

    /**
     * Five dp converted to pixels once at class load; used as extra padding when scrolling the
     * cursor into view.
     */
    private static int touchSlop = ViewStyles.dpToPx(5);
    /**
     * Zoom limits: clampScale and clampToZoomRange keep the virtual width between 1 and 20 times
     * the viewport width.
     */
    private static int minScale = 1;
    private static int maxScale = 20;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private RelativeLayout fieldContainer;
    private CNFCanvasView canvasView;
    private FrameLayout contentFrame;

    private GUIForm form;

    private boolean scaling;
    private float contentHeight;

    private PointF scaledPoint = new PointF();
    /**
     * Content translation relative to the viewport: 0 at the top-left, negative as the user moves
     * right or down; the gesture handlers keep it within [viewport - content, 0].
     */
    private PointF scrollOffset = new PointF();
    /**
     * Full content size in pixels; (-1, -1) means not yet measured, which makes onMeasure adopt
     * the first measured size unchanged.
     */
    private PointF virtualSize = new PointF(-1, -1);
    private PointF viewportSize = new PointF();

    /**
     * Snapshots of what onDraw last pushed to the canvas; any difference from the live values
     * triggers a redraw.
     */
    private PointF lastScrollOffset = new PointF();
    private PointF lastViewportSize = new PointF();
    private PointF lastVirtualSize = new PointF(-1, -1);

    /**
     * Forces the next onDraw to redraw even when no geometry changed; setForm sets it.
     */
    private boolean redrawPending = false;
    /**
     * Starts as true so the first layout without a keyboard runs disableAllControls once.
     */
    private boolean keyboardShown = true;

    private Scroller scroller;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private CNFController controller;
    private CursorState cursor;
    private IRealField selectedField;

    // Used to skip re-calculations on subsequent layout passes when nothing has changed
    private Point lastMeasureSpec = new Point(-999, -999);
    /**
     * The -999 sentinels differ from -1 and from any real size, so the first onMeasure always
     * takes the full path.
     */
    private PointF lastMeasuredVirtualSize = new PointF(-999, -999);
    /**
     * Counts measure passes since the last reset; onMeasure does the full work while this is at
     * most 1, so the first two passes after a reset are never skipped.
     */
    private long layoutPasses = 0l;

    public CNFController getController() {
        return controller;
    }

    public void setController(CNFController controller) {
        this.controller = controller;
    }

    /**
     * Stores the requested size, then, if a form is present, lets the form lay out for that width
     * and replaces the height with the total content height: page height times page count plus
     * separators. For example, 1000 px pages, 3 pages and 40 px of separators give 3040. The child
     * views are resized only when the truncated size actually changes.
     */
    public void setVirtualSize(float width, float height) {
        virtualSize.x = width;
        virtualSize.y = height;

        if (form != null) {
            PointF size = form.setAvailableLayoutSize(width, virtualSize.y);
            contentHeight = size.y * form.pageCount() + (float) form.totalPageSeperatorHeight();
            virtualSize.y = contentHeight;
        }

        // Comparing truncated values avoids setLayoutParams calls, each of which would request
        // another layout on every measure.
        if (contentFrame.getLayoutParams().width != (int) virtualSize.x || contentFrame.getLayoutParams().height != (int) virtualSize.y) {
            ViewGroup.LayoutParams fieldFrameParams = contentFrame.getLayoutParams();

            fieldFrameParams.width = (int) virtualSize.x;
            fieldFrameParams.height = (int) virtualSize.y;

            contentFrame.setLayoutParams(fieldFrameParams);

            // The container and canvas follow the frame size so field positions and drawing share
            // one coordinate space; the viewport rectangle is refreshed first.
            if (canvasView != null) {
                updateViewPort();

                ViewGroup.LayoutParams fieldContainerParams = fieldContainer.getLayoutParams();

                fieldContainerParams.width = (int) virtualSize.x;
                fieldContainerParams.height = (int) virtualSize.y;

                fieldContainer.setLayoutParams(fieldContainerParams);

                ViewGroup.LayoutParams canvasParams = canvasView.getLayoutParams();

                canvasParams.width = (int) virtualSize.x;
                canvasParams.height = (int) virtualSize.y;

                canvasView.setLayoutParams(canvasParams);
            }
        }
    }

    /**
     * The Scroller drives flings and programmatic scrolls, and the view feeds its own touches to
     * the detectors through onTouch. setWillNotDraw(false) is needed because onDraw is where
     * scrolling and redraws are applied.
     */
    public CNFFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scroller = new Scroller(context);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new MyGestureListener());

        setOnTouchListener(this);

        setFocusable(true);
        setWillNotDraw(false);
    }

    /**
     * The old form is released before being replaced. A non-null form also clears any control
     * state, recalculates sizes, shows both layers and forces a full redraw and measure. Passing
     * null only releases the previous form.
     */
    public void setForm(GUIForm form) {
        if (form != this.form) {
            // Release the old one
            if (this.form != null) {
                this.form.release();
                canvasView.invalidate();
            }
        }

        this.form = form;

        if (this.form != null) {
            // Hides the keyboard and clears the selection so no field from the previous form stays
            // focused.
            disableAllControls();

            // Recalculate for which widgets should be shown
            setVirtualSize(virtualSize.x, virtualSize.y);

            fieldContainer.setVisibility(View.VISIBLE);
            canvasView.setVisibility(View.VISIBLE);

            redrawPending = true;
            layoutPasses = 0l;

            requestLayout();
            invalidate();
        }
    }

    /**
     * Stores the three layers used by layout, drawing and touch handling, so it must run before
     * them. The layout listener is only created here; start registers it.
     */
    public void initLayouts(FrameLayout fieldFrame, RelativeLayout fieldContainer, CNFCanvasView canvasView, CNFViewFragment parent) {
        this.contentFrame = fieldFrame;
        this.fieldContainer = fieldContainer;
        this.canvasView = canvasView;

        this.canvasView.setVisibility(View.VISIBLE);

        // Detects whether the keyboard is shown by comparing the visible frame to the root view
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Skipped during a pinch, while the field container is hidden and sizes change on
                // every event.
                if (!scaling) {
                    // Re-running the cursor check on each layout scrolls a locked cursor back into
                    // view when the visible frame shrinks.
                    onCursorChange(cursor);

                    Rect r = new Rect();
                    getWindowVisibleDisplayFrame(r);
                    int screenHeight =  fieldContainer.getRootView().getHeight();
                    // Root height minus visible frame height; above 250 px the keyboard counts as
                    // shown. For example, a root of 1920 and a visible frame of 1100 give 820, so
                    // it is shown.
                    int heightDiff = screenHeight - (r.bottom - r.top);

                    if (heightDiff > 250) {
                        Log.d(TAG, "YES KEYBOARD");
                        keyboardShown = true;
                    } else {
                        Log.d(TAG, "NO KEYBOARD");

                        // Only on the shown-to-hidden transition, so controls are disabled once
                        // per keyboard dismissal rather than on every layout.
                        if (keyboardShown) {
                            disableAllControls();

                            keyboardShown = false;
                        }

                        // The viewport grows when the keyboard closes, so the offset is pulled
                        // back and no empty area shows past the content's far edge.
                        if (clampScrollOffset(scrollOffset)) {
                            invalidate();
                        }
                    }
                }
            }
        };
    }

    public void invalidateView(View view) {
        canvasView.invalidate();
    }

    /**
     * Resetting the counter sends the next two measure passes through the full path.
     */
    public void onMyConfigurationChanged(Configuration newConfig) {
        layoutPasses = 0l;
    }

    /**
     * Scrolls so a locked cursor lies inside the visible window frame. Any running scroll is first
     * jumped to its end so the math starts from where the content will settle. getCurrentRow is
     * checked against the left and right edges and getCurrentCol against the top and bottom. Past
     * the far edge, the scroll covers the overshoot plus touchSlop; before the near edge, it
     * covers the gap.
     */
    @Override
    public void onCursorChange(CursorState cursorState) {
        // Disabling scroll if we are scaling
        if (scaling || cursorState == null || !cursorState.isLocked()) {
            // The stored cursor is updated only for locked states outside a pinch.
            return;
        }

        cursor = cursorState;

        if (!scroller.isFinished()) {
            scroller.forceFinished(true);

            scrollOffset.x = scroller.getFinalX();
            scrollOffset.y = scroller.getFinalY();
        }

        Rect visibleRect = new Rect();
        getWindowVisibleDisplayFrame(visibleRect);

        visibleRect.left -= scrollOffset.x;
        visibleRect.right -= scrollOffset.x;

        // Converts the window frame to content coordinates. For a top of 80, a bottom of 1080 and
        // offset.y of -500, the bottom becomes 1500 and the top 500, so content rows 500 to 1500
        // are visible.
        visibleRect.bottom = (int) (visibleRect.bottom - (visibleRect.top) - scrollOffset.y);
        visibleRect.top = 0 - (int) scrollOffset.y;

        int offsetX = 0;
        int offsetY = 0;

        // Handle some padding in case of lack of precision
        if (cursor.getCurrentRow() > visibleRect.right) {
            offsetX = (visibleRect.right - (cursor.getCurrentRow() + touchSlop));
        } else if (cursor.getCurrentRow() < visibleRect.left) {
            offsetX = (visibleRect.left - (cursor.getCurrentRow()));
        }

        if (cursor.getCurrentCol() > visibleRect.bottom) {
            // Example: bottom 1500, getCurrentCol 1600, slop 13 gives 1500 - 1613 = -113, moving
            // the content up by 113 px.
            offsetY = (visibleRect.bottom - (cursor.getCurrentCol() + touchSlop));
        } else if (cursor.getCurrentCol() < visibleRect.top ) {
            offsetY = (visibleRect.top - cursor.getCurrentCol());
        }

        if (offsetX != 0 || offsetY != 0) {
            // Only starts the animation; onDraw reads the scroller each frame and applies its
            // position.
            scroller.startScroll((int) scrollOffset.x, (int) scrollOffset.y, offsetX, offsetY);
            invalidate();
        }
    }

    /**
     * The detectors see events only while a form is set. Returning true consumes the whole stream
     * so they also receive the follow-up moves and ups.
     */
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouchEvent(event);

        if (form != null) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Each layout request resets the pass counter so onMeasure does the full work for the next two
     * passes.
     */
    public void requestLayout() {
        layoutPasses = 0l;
        super.requestLayout();
    }

    /**
     * Restores the touch listener that stop cleared, and registers the keyboard listener once
     * initLayouts has created it.
     */
    public void start() {
        AppLog.logDebug("CNFFrameView.shutdown");
        setOnTouchListener(this);

        if (layoutListener != null) {
            AppLog.logDebug("CNFFrameView.start");
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Counterpart of start; the API level decides between the current and the deprecated removal
     * call.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void stop() {
        AppLog.logDebug("CNFFrameView.stop");
        setOnTouchListener(null);

        if (layoutListener != null) {
            if (AndroidApplicationProvider.isJellyBean()) {
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    /**
     * The scroll range, extent and offset overrides feed the framework's scroll bars. Offsets are
     * negated because scrollOffset grows negative.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return (int) virtualSize.x;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return (int) viewportSize.x;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return 0 - (int) scrollOffset.x;
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Vertical range uses contentHeight, which includes page separators.
        return (int) contentHeight;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return (int) viewportSize.y;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return (int) (scrollOffset.y * -1);
    }

    /**
     * While the scroller runs, its position is copied into the offset and another frame is posted;
     * this loop animates flings and cursor scrolls. Then, only if something changed since the last
     * draw, the canvas is redrawn and the content frame is scrolled to the negated offset.
     */
    protected void onDraw(Canvas canvas) {
        if (scroller.computeScrollOffset()) {
            scrollOffset.x = scroller.getCurrX();
            scrollOffset.y = scroller.getCurrY();

            // Keeps onDraw repeating until computeScrollOffset reports that the scroll has
            // finished.
            postInvalidate();

            awakenScrollBars();

            updateViewPort();
        }

        if (redrawPending || lastScrollOffset.x != scrollOffset.x || lastScrollOffset.y != scrollOffset.y
                || lastViewportSize.x != viewportSize.x || lastViewportSize.y != viewportSize.y || lastVirtualSize.x != virtualSize.x || lastVirtualSize.y != virtualSize.y) {
            redrawPending = false;

            lastScrollOffset.x = scrollOffset.x;
            lastScrollOffset.y = scrollOffset.y;
            lastViewportSize.x = viewportSize.x;
            lastViewportSize.y = viewportSize.y;
            lastVirtualSize.x = virtualSize.x;
            lastVirtualSize.y = virtualSize.y;

            canvasView.invalidateWith(form);

            // Scroll the frame by the difference to the negated offset
            if (contentFrame != null) {
                // Scrolls by the difference: with offset.y at -300 and a frame scrollY of 200,
                // scrollBy moves by 100, reaching 300.
                int x = (int) (scrollOffset.x * -1) - contentFrame.getScrollX();
                int y = (int) (scrollOffset.y * -1) - contentFrame.getScrollY();

                contentFrame.scrollBy(x, y);
            }
        }
    }

    /**
     * Before the normal layout, each field whose component holds a value is told whether it is
     * maintainable now, according to the controller. This is skipped once the controller is
     * destroyed. Requires controller and fieldContainer to be set.
     */
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // Verify that we prepareForMode any widgets depending on mode
        for (int i=0; i<fieldContainer.getChildCount(); ++i) {
            View v = fieldContainer.getChildAt(i);
            if (v instanceof IRealField) {
                GUIComponent comp = ((IRealField) v).getGUIComponent();
                if (comp instanceof GUIValueHolder) {
                    if (!controller.isDestroyed()) {
                        ((GUIValueHolder)comp).prepareForMode(controller.isMaintainableNow(comp.component));
                    }
                }
            }
        }

        super.onLayout(changed, l, t, r, b);
    }

    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        final long t = System.currentTimeMillis();

        // Because of short-circuiting, layoutPasses is incremented only when the specs and virtual
        // size are unchanged. The full path runs on any change, or on the first two unchanged
        // passes after a reset.
        if (widthMeasureSpec != lastMeasureSpec.x || heightMeasureSpec != lastMeasureSpec.y || virtualSize.x != lastMeasuredVirtualSize.x || virtualSize.y != lastMeasuredVirtualSize.y || layoutPasses++ <= 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            float reportedWidth = getMeasuredWidth();
            float reportedHeight = getMeasuredHeight();

            // The viewport takes the spec sizes whatever their mode.
            viewportSize.x = MeasureSpec.getSize(widthMeasureSpec);
            viewportSize.y = MeasureSpec.getSize(heightMeasureSpec);

            // On the first measure (-1) the measured size is adopted. Afterwards the width ratio
            // to the new viewport is kept. With a virtual width of 2160 and a viewport of
            // 1080x1800, the ratio is 2, giving 2160x3600 before clamping and before
            // setVirtualSize substitutes the form's content height.
            if (virtualSize.x != reportedWidth || virtualSize.y != reportedHeight) {
                float scale = virtualSize.x;

                if (virtualSize.x == -1) {
                    setVirtualSize(reportedWidth, reportedHeight);
                } else {
                    scale /= viewportSize.x;

                    scaledPoint.x = (int) (viewportSize.x * scale);
                    scaledPoint.y = (int) (viewportSize.y * scale);

                    scaledPoint = clampToZoomRange(scaledPoint);

                    setVirtualSize(scaledPoint.x, scaledPoint.y);
                    clampScrollOffset(scrollOffset);
                }

                updateViewPort();
            }

            lastMeasureSpec.x = widthMeasureSpec;
            lastMeasureSpec.y = heightMeasureSpec;
            lastMeasuredVirtualSize.x = virtualSize.x;
            lastMeasuredVirtualSize.y = virtualSize.y;

            AppLog.logDebug(String.format("CNFFrameView.onMeasure-b duration: %s ", ((System.currentTimeMillis() - t)/1000.0)));
        } else {
            // onMeasure must set a measured dimension; reusing the previous one satisfies this
            // without measuring the children.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());

            AppLog.logDebug(String.format("CNFFrameView.onMeasure-a duration: %s ", ((System.currentTimeMillis() - t)/1000.0)));
        }
    }

    // Region Private

    private boolean clampScrollOffset(PointF offset) {
        // Moves the offset only when the content's far edge would end inside the viewport. It then
        // aligns that edge with the viewport edge, or uses 0 if the content is smaller. Example:
        // viewport 1080, virtual 2160, offset.x -1500 gives 660 < 1080, so offset.x becomes -1080.
        // Returns whether anything changed so callers invalidate only then.
        float originalX = offset.x;
        float originalY = offset.y;

        // Cap boundaries
        if (offset.x + virtualSize.x < viewportSize.x) {
            if (virtualSize.x > viewportSize.x) {
                offset.x = viewportSize.x - virtualSize.x;
            } else {
                offset.x = 0;
            }
        }

        if (offset.y + contentHeight < viewportSize.y) {
            if (contentHeight > viewportSize.y) {
                offset.y = viewportSize.y - contentHeight;
            } else {
                offset.y = 0;
            }
        }

        return offset.x != originalX || offset.y != originalY;
    }

    /**
     * Bounds a pinch factor so the resulting virtual width stays between 1 and 20 viewport widths.
     * With a viewport of 1080 and a virtual width of 2160, the range is 0.5 to 10, so 0.3 becomes
     * 0.5, giving exactly 1080.
     */
    private Float clampScale(Float scale) {
        float minScaleFactor = (viewportSize.x * minScale) / virtualSize.x;
        float maxScaleFactor = (viewportSize.x * maxScale) / virtualSize.x;

        return Math.min(Math.max(minScaleFactor, scale), maxScaleFactor);
    }

    /**
     * When the width is out of range, both axes are set to viewport times the limit, so the aspect
     * follows the viewport. Mutates and returns the same object.
     */
    private PointF clampToZoomRange(PointF scaledPoint) {
        if (scaledPoint.x < viewportSize.x * minScale) {
            scaledPoint.x = viewportSize.x * minScale;
            scaledPoint.y = viewportSize.y * minScale;
        } else if (scaledPoint.x > viewportSize.x * maxScale) {
            scaledPoint.x = viewportSize.x * maxScale;
            scaledPoint.y = viewportSize.y * maxScale;
        }

        return scaledPoint;
    }

    private void updateViewPort() {
        // The canvas receives the visible region in content coordinates: origin at the negated
        // offset, extent equal to the viewport.
        com.eldato.cnf.spec.Rect r = new com.eldato.cnf.spec.Rect(0 - scrollOffset.x, 0 - scrollOffset.y, viewportSize.x, viewportSize.y);
        canvasView.setViewPortRect(r);
    }

    /**
     * Turns off touch on every field, makes each focusable, moves focus to the container, hides
     * the soft keyboard and clears the selection. contentFrame must be attached for its window
     * token.
     */
    private void disableAllControls() {
        Log.d(TAG, "CNFFrameView.disableAllControls()");

        for (int i=0; i<fieldContainer.getChildCount(); ++i) {
            View v = fieldContainer.getChildAt(i);
            if (v instanceof IRealField) {
                ((IRealField) v).setEnableTouch(false);
                ((IRealField)v).setFocusable();
            }
        }

        fieldContainer.requestFocus();

        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);

        selectedField = null;
    }

    /**
     * Returns 0 for points that Rect.contains accepts. Outside on both axes it returns the
     * straight-line distance to the nearest corner, otherwise the gap on the one axis. Example:
     * rect 0..100, point (130, 140) gives 30 and 40, so 50; point (130, 50) gives 30.
     */
    private int distanceToRect(Rect rect, Point point){
        boolean inside = rect.contains(point.x, point.y);
        if (inside){
            return 0;
        }

        float diffX = 0, diffY = 0;

        if (point.x < rect.left) {
            diffX = rect.left - point.x;
        } else if (point.x > rect.right) {
            diffX = point.x - rect.right;
        }

        if (point.y < rect.top) {
            diffY = rect.top - point.y;
        } else if (point.y > rect.bottom) {
            diffY = point.y - rect.bottom;
        }

        if (diffX != 0 && diffY != 0) {
            return (int) Math.sqrt((diffX * diffX) + (diffY * diffY));
        } else {
            return (int) (diffX + diffY);
        }
    }

    /**
     * Only buttons can interact, as decided by the controller; every other component yields false.
     */
    private boolean shouldInteract(IRealField field) {
        GUIComponent comp = field.getGUIComponent();

        boolean shouldInteract = false;

        if (comp instanceof GUIButton) {
            shouldInteract = controller.buttonShouldInteract((Button)comp.component);
        }

        return shouldInteract;
    }

    // ********************
    // Handle events

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (cursor != null) {
                // The cursor is released so onCursorChange stops pulling the view back during the
                // fling.
                cursor.release();
            }

            scroller.forceFinished(true);
            // The lower bounds are the negative overflow. A viewport 1800 high over 3040 of
            // content gives a minimum y of -1240, and Math.min keeps it at 0 for short content.
            scroller.fling((int) scrollOffset.x, (int) scrollOffset.y, (int) velocityX, (int) velocityY, (int) (viewportSize.x - virtualSize.x), 0, (int) Math.min(0, viewportSize.y - contentHeight), 0);
            invalidate();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (cursor != null) {
                cursor.release();
            }

            awakenScrollBars();

            // distanceX and distanceY are the finger's travel since the last event, so they are
            // subtracted. The outer min with 0 pins content narrower than the viewport at 0.
            float scrollOffsetX = Math.min(Math.max(scrollOffset.x - distanceX, viewportSize.x - virtualSize.x), 0);
            float scrollOffsetY = Math.min(Math.max(scrollOffset.y - distanceY, viewportSize.y - contentHeight), 0);

            scrollOffset.x = scrollOffsetX;
            scrollOffset.y = scrollOffsetY;

            updateViewPort();

            invalidate();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            selectedField = null;

            int offsetX = (int) (event.getX() + (scrollOffset.x * -1));
            int offsetY = (int) (event.getY() + (scrollOffset.y * -1));

            Point point = new Point(offsetX, offsetY);

            int closestDistance = ViewStyles.dpToPx(24);
            AppLog.logDebug("DistanceForNonMatch: " + closestDistance);

            View closestMatch = null;
            boolean fingerInsidePreferredViewBounds = false;

            boolean shouldInteract = false;

            for (int i=0; i<fieldContainer.getChildCount(); ++i) {
                View currentView = fieldContainer.getChildAt(i);

                if (currentView instanceof IRealField && ((IRealField) currentView).getGUIComponent() instanceof GUITappable) {
                    LayoutParams viewParams = (LayoutParams) currentView.getLayoutParams();

                    // Bounds come from the margins and the width and height in the params, in the
                    // same space as the shifted tap point.
                    Rect widgetBounds = new Rect(viewParams.leftMargin, viewParams.topMargin, viewParams.leftMargin + viewParams.width, viewParams.topMargin + viewParams.height);

                    int distance = distanceToRect(widgetBounds, point);

                    if (distance == 0) {
                        fingerInsidePreferredViewBounds = true;
                        // Zero distance means no later near miss can become closer, so an inside
                        // hit always outranks nearby fields.
                        closestDistance = 0;
                    } else if (distance < closestDistance) {
                        closestDistance = distance;
                        closestMatch = currentView;
                        currentView = null;
                    }

                    if (distance == 0) {
                        selectedField = (IRealField) currentView;
                        selectedField.getGUIComponent().fieldTapped(selectedField, event);

                        shouldInteract = shouldInteract(selectedField);
                    }
                }
            }

            if (!fingerInsidePreferredViewBounds && closestMatch != null) {
                selectedField = (IRealField) closestMatch;
                selectedField.getGUIComponent().fieldTapped(selectedField, event);

                shouldInteract = shouldInteract(selectedField);
            }

            if (selectedField == null) {
                disableAllControls();
            }

            getController().onSingleTapConfirmed(shouldInteract);

            if (closestMatch != null) {
                AppLog.logDebug("Closest Match: " + closestDistance + "  " + closestMatch.getClass().getName());
            }

            return true;
        }
    }

    /**
     * Pinch zoom: scales the virtual size by a clamped factor and shifts the offset so the focus
     * point stays under the fingers. The field container is hidden during the gesture, so only the
     * canvas shows the zoom.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so successive calls
            // compound.
            float scaleFactor = clampScale(detector.getScaleFactor());

            if (scaleFactor != 1) {
                PointF scaledSize = new PointF(virtualSize.x * scaleFactor, virtualSize.y * scaleFactor);

                // Adjust the scroll offset so the focus point keeps its place while scaling
            {
                // Focus in content coordinates; the new offset is the offset minus p times (factor
                // - 1). With p = 500, an offset of 0 and a factor of 1.2, the offset becomes -100,
                // so content point 600 sits at screen x 500. Capped at 0.
                float offsetRatioX = detector.getFocusX() + (scrollOffset.x * -1);

                scrollOffset.x = Math.min(0, scrollOffset.x - ((offsetRatioX - offsetRatioX * scaleFactor) * -1));
            }

            {
                float offsetRatioY = detector.getFocusY() + (scrollOffset.y * -1);

                scrollOffset.y = Math.min(0, scrollOffset.y - ((offsetRatioY - offsetRatioY * scaleFactor) * -1));
            }

            // setVirtualSize then replaces the height with the form's content height for the new
            // width.
            setVirtualSize(scaledSize.x, scaledSize.y);
		    }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The scaling flag blocks cursor following and the keyboard listener until onScaleEnd.
            scaling = true;

            InputMethodManager imm = (InputMethodManager) AndroidApplicationProvider.getInstance().getCurrentContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            form.disableControls();

            fieldContainer.setVisibility(View.INVISIBLE);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Restores controls and fields; setVirtualSize lets the form lay out again for the
            // final width.
            scaling = false;

            form.enableControls();
            fieldContainer.setVisibility(View.VISIBLE);

            // Reactivate the view
            setVirtualSize(virtualSize.x, virtualSize.y);
        }
    }
}
