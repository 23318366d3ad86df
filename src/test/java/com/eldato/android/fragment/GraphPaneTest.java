package com.eldato.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTransform;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartBubbleType;
import com.soldario.aiCharts.Types.ChartColumnType;
import com.soldario.aiCharts.Types.ChartLineType;
import com.soldario.aiCharts.Types.ChartPieType;
import com.soldario.aiCharts.Types.ChartStackedColumnType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The graph pane, reached from the home tiles against the stand-in server: the rows of table
 * "sales" (North 120, South 80, East 150, West 50 revenue) drawn as the graph def of each tile says.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphPaneTest {

    /** The grey of the graph pane's strip lines. */
    private static final int STRIP_COLOR = -3355444;

    /** A canvas that keeps the texts drawn on it (labels, axis titles, legend) and the strip lines. */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<String>();
        final List<RectF> strips = new ArrayList<RectF>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            if (paint.getColor() == STRIP_COLOR) {
                strips.add(new RectF(left, top, right, bottom));
            }
        }
    }

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    private static ChartView openGraph(String tile) throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home, tile, TabbedFormActivity.class);
        return (ChartView) page.findViewById(R.id.cChartView);
    }

    private static List<String> drawnTexts(ChartView chart) {
        TextCanvas canvas = new TextCanvas();
        chart.draw(canvas);
        return canvas.texts;
    }

    private static double[] values(ChartSeries series, int index) {
        double[] values = new double[series.D().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = index < 0 ? series.D().get(i).a() : series.D().get(i).a(index);
        }
        return values;
    }

    /** Where the chart draws the value (x, y) of the series, in view pixels. */
    private static PointF at(ChartView chart, ChartSeries series, double x, double y) {
        drawnTexts(chart);
        PointF at = new PointF();
        ChartTransform.a(series).a(x, y, at);
        return at;
    }

    private static MotionEvent fingers(long down, int action, float[][] xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length];
        for (int i = 0; i < xy.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Two fingers at y, from x1 and x2, moved by dx each (apart when dx is positive). */
    private static void pinch(View view, float x1, float x2, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, new float[][] {{x1, y}}));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{x1, y}, {x2, y}}));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, new float[][] {{x1 - dx, y}, {x2 + dx, y}}));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{x1 - dx, y}, {x2 + dx, y}}));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, new float[][] {{x1 - dx, y}}));
    }

    // ---- job 1: the rows as the graph type says

    @Test
    public void pieShowsOneSlicePerRow() throws Exception {
        ChartView chart = openGraph("Sales share");

        assertEquals(1, chart.getSeries().size());
        ChartSeries revenue = chart.getSeries().get(0);
        assertTrue(revenue.C() instanceof ChartPieType);
        assertEquals("Revenue", revenue.a());
        assertArrayEquals(new double[] {120, 80, 150, 50}, values(revenue, 0), 0);
        // each slice has its own colour, and the legend names the slices by the identity column
        assertTrue(revenue.D().get(0).color() != revenue.D().get(1).color());
        assertTrue(drawnTexts(chart).containsAll(java.util.Arrays.asList("North", "South", "East", "West")));
    }

    @Test
    public void barAndLineShareTheAxesOfTheGraphDef() throws Exception {
        ChartView chart = openGraph("Sales to target");

        assertEquals(2, chart.getSeries().size());
        ChartSeries revenue = chart.getSeries().get(0);
        ChartSeries target = chart.getSeries().get(1);
        assertTrue(revenue.C() instanceof ChartColumnType);
        assertTrue(target.C() instanceof ChartLineType);
        assertArrayEquals(new double[] {120, 80, 150, 50}, values(revenue, 0), 0);
        assertArrayEquals(new double[] {100, 90, 140, 70}, values(target, 0), 0);
        assertEquals(0xFFFF0000, target.color());
        // y range 0..200 as the def says; axis titles, region labels and a legend of the series
        ChartAxisScale y = chart.getAreas().get(0).c().a();
        assertEquals(0, y.e(), 0);
        assertEquals(200, y.f(), 0);
        List<String> texts = drawnTexts(chart);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Amount", "Region", "East", "200", "Revenue", "Target")));
    }

    @Test
    public void stackedBarsStackTheSeries() throws Exception {
        ChartView chart = openGraph("Sales and cost");

        ChartSeries cost = chart.getSeries().get(0);
        ChartSeries revenue = chart.getSeries().get(1);
        assertTrue(cost.C() instanceof ChartStackedColumnType);
        assertTrue(revenue.C() instanceof ChartStackedColumnType);
        // East: cost 90 under revenue 150 makes the highest stack
        assertEquals(240, revenue.C().b(revenue).b, 0);
        // without a range in the def the axis starts 10 % of the span below the lowest value,
        // rounded down: 40 - 11 -> 20
        drawnTexts(chart);
        assertEquals(20, chart.getAreas().get(0).c().a().e(), 0);
    }

    @Test
    public void bubblesPlotOneColumnAgainstAnother() throws Exception {
        ChartView chart = openGraph("Sales by visits");

        ChartSeries revenue = chart.getSeries().get(0);
        assertTrue(revenue.C() instanceof ChartBubbleType);
        // x from visits, y from revenue, size from cost (in x order)
        assertArrayEquals(new double[] {8, 12, 21, 30}, values(revenue, -1), 0);
        assertArrayEquals(new double[] {50, 120, 150, 80}, values(revenue, 0), 0);
        assertArrayEquals(new double[] {40, 70, 90, 50}, values(revenue, 1), 0);
        assertEquals(0, chart.getLegends().size());
        // the quadrant lines come a second later, in the middle of the def's ranges 0..40 and 0..200
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextCanvas canvas = new TextCanvas();
        chart.draw(canvas);
        PointF middle = at(chart, revenue, 20, 100);
        assertEquals(2, canvas.strips.size());
        assertEquals(middle.x, canvas.strips.get(0).centerX(), 1);
        assertEquals(middle.y, canvas.strips.get(1).centerY(), 1);
    }

    // ---- job 2: select a point, its row actions, zoom

    @Test
    public void tappingAColumnSelectsItsRowAndOffersItsActions() throws Exception {
        ChartView chart = openGraph("Sales to target");
        ChartSeries revenue = chart.getSeries().get(0);
        PointF east = at(chart, revenue, 2, 75);

        TestDevice.tap(chart, (int) east.x, (int) east.y);
        ChartPoint selected = revenue.D().get(2);
        assertEquals(Integer.valueOf(-1), selected.backColor());
        View button = ((View) chart.getParent()).findViewById(R.id.cSelectButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Revenue:  East:  150", ((android.widget.Button) button).getText().toString());

        button.performClick();
        AlertDialog actions = TestDevice.waitForAlert("Select an option");
        assertEquals("Open", shadowOf(actions).getItems()[0].toString());
        shadowOf(actions).clickOnItem(0);
        TabbedFormActivity region = TestDevice.follow((android.app.Activity) chart.getContext(), TabbedFormActivity.class);
        assertNotNull(TestDevice.findText(region.getWindow().getDecorView(), "East"));
    }

    @Test
    public void pinchingZoomsTheRegionsAndBack() throws Exception {
        ChartView chart = openGraph("Sales to target");
        ChartAxisScale x = chart.getAreas().get(0).b().a();
        ChartSeries revenue = chart.getSeries().get(0);
        PointF left = at(chart, revenue, 1, 190);
        PointF right = at(chart, revenue, 2, 190);
        double all = x.g();

        // columns narrower than 70 px: fingers moving apart zoom in on the x axis only
        pinch(chart, left.x, right.x, left.y, 20);
        assertEquals(all * 0.8, x.g(), 1e-9);
        assertEquals(200, chart.getAreas().get(0).c().a().g(), 0);

        // fingers moving together zoom out by 1.2, until the whole range shows again
        pinch(chart, left.x - 20, right.x + 20, left.y, -20);
        assertEquals(all * 0.8 * 1.2, x.g(), 1e-9);
        pinch(chart, left.x - 20, right.x + 20, left.y, -20);
        assertNull(x.k());
        assertEquals(all, x.g(), 1e-9);
    }

    // ---- the rules they rest on

    @Test
    public void tappingTheSelectedSliceAgainPutsItBack() throws Exception {
        ChartView chart = openGraph("Sales share");
        ChartPoint north = chart.getSeries().get(0).D().get(0);
        // North's slice runs from 12 o'clock clockwise: a point inside it, right of the top
        drawnTexts(chart);
        android.graphics.Rect plot = chart.getAreas().get(0).d();
        int tx = plot.centerX() + plot.height() / 8;
        int ty = plot.centerY() - plot.height() / 4;

        TestDevice.tap(chart, tx, ty);
        assertEquals(Integer.valueOf(25), north.a(ChartPieType.i));
        TestDevice.tap(chart, tx, ty);
        assertEquals(Integer.valueOf(0), north.a(ChartPieType.i));
        assertNull(north.backColor());
        assertEquals(View.INVISIBLE, ((View) chart.getParent()).findViewById(R.id.cSelectButton).getVisibility());
    }
}
