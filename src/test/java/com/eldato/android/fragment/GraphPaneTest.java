package com.eldato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The graph pane, reached from the home tiles against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GraphPaneTest {

    /** A canvas that keeps the texts drawn on it. */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<String>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    static void dump(ChartView chart) {
        System.out.println("SIZE " + chart.getWidth() + "x" + chart.getHeight() + " vis=" + chart.getVisibility());
        for (ChartSeries s : chart.getSeries()) {
            System.out.println("SERIES " + s.a() + " " + s.C().getClass().getSimpleName() + " color=" + Integer.toHexString(s.color()));
            for (ChartPoint p : s.D()) System.out.println("  P " + p.a() + " " + p.a(0) + " " + p.a(1) + " label=" + p.w() + " c=" + Integer.toHexString(p.color()));
        }
        System.out.println("X " + chart.getAreas().get(0).b().a().e() + ".." + chart.getAreas().get(0).b().a().f() + " strips=" + chart.getAreas().get(0).b().b().size());
        System.out.println("Y " + chart.getAreas().get(0).c().a().e() + ".." + chart.getAreas().get(0).c().a().f() + " strips=" + chart.getAreas().get(0).c().b().size());
        System.out.println("AREAS " + chart.getAreas().size() + " legends " + chart.getLegends().size() + " plot=" + chart.getAreas().get(0).d());
        TextCanvas c = new TextCanvas();
        chart.draw(c);
        System.out.println("TEXTS " + c.texts);
    }

    @Test
    public void probe() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        for (String tile : new String[] {"Sales share", "Sales to target", "Sales and cost", "Sales by visits"}) {
            TabbedFormActivity page = TestDevice.openTile(home, tile, TabbedFormActivity.class);
            TestDevice.settle();
            TestDevice.settle();
            System.out.println("=== " + tile);
            dump((ChartView) page.findViewById(R.id.cChartView));
        }
    }
}
