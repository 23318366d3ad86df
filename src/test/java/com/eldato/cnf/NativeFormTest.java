package com.eldato.cnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.component.BarGauge;
import com.eldato.android.component.DialGauge;
import com.eldato.android.v2.R;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIComponentFactory;
import com.eldato.cnf.real.RealButton;
import com.eldato.cnf.real.RealCheckBox;
import com.eldato.cnf.real.RealImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A details pane shown as a native form, reached from the home tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeFormTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    /** Logs on, taps the tile and waits until the form shows its record. */
    private static TabbedFormActivity open(String tile) throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), tile, TabbedFormActivity.class);
        for (int i = 0; i < 20 && ((CNFFrameView) page.findViewById(R.id.cCNFView)).getController().getGUIForm() == null; i++) {
            TestDevice.settle();
        }
        return page;
    }

    /** The view a form component (by its form id) is shown with. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T real(TabbedFormActivity page, String id) {
        GUIComponentFactory factory = ((CNFFrameView) page.findViewById(R.id.cCNFView)).getController().getComponentFactory();
        GUIComponent gui = factory.get(factory.getComponent(id));
        ViewGroupScan scan = new ViewGroupScan();
        RelativeLayout controls = (RelativeLayout) page.findViewById(R.id.cControls);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View v = controls.getChildAt(i);
            if (v instanceof com.eldato.cnf.real.IRealField && ((com.eldato.cnf.real.IRealField) v).getGUIComponent() == gui) {
                return (T) v;
            }
        }
        throw new AssertionError("no view for " + id);
    }

    static class ViewGroupScan {
    }

    private static String text(TabbedFormActivity page, String id) {
        return ((TextView) real(page, id)).getText().toString();
    }

    @Test
    public void tileShowsTheFormWithTheRecordsValues() throws Exception {
        TabbedFormActivity page = open("Work order");

        assertEquals("Work Order", text(page, "title"));
        assertNull(TestDevice.findText(page.getWindow().getDecorView(), "Only the form designer shows this"));
        assertEquals("Acme Tools", text(page, "customer"));
        assertEquals("Replace the pump seal.\nCheck the valves.", text(page, "notes"));
        assertFalse(((RealCheckBox) real(page, "rush")).isSelected());
        assertTrue(((RealCheckBox) real(page, "statusOpen")).isSelected());
        assertFalse(((RealCheckBox) real(page, "statusDone")).isSelected());
        assertEquals("3/14/25", text(page, "dueDate"));
        assertEquals("09:30 AM", text(page, "dueTime"));
        assertEquals("Normal", text(page, "priority"));
        assertEquals("2.5", text(page, "hours"));
        assertEquals(40.0, ((BarGauge) real(page, "progressBar")).getValueAsDouble(), 0.001);
        assertEquals(40.0, ((DialGauge) real(page, "progressGauge")).getValueAsDouble(), 0.001);

        // Placed by the form's points scaled to the frame's width; page 2 follows page 1 and a separator.
        View frame = page.findViewById(R.id.cCNFView);
        float scale = frame.getWidth() / 320f;
        float separator = 15 * page.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams title = (RelativeLayout.LayoutParams) real(page, "title").getLayoutParams();
        assertEquals((int) (60 * scale), title.leftMargin);
        assertEquals((int) (18 * scale + separator / 2), title.topMargin);
        RelativeLayout.LayoutParams mark = (RelativeLayout.LayoutParams) real(page, "mark").getLayoutParams();
        assertEquals((int) (270 * scale), mark.leftMargin);
        assertEquals((int) ((480 + 10) * scale + separator * 1.5), mark.topMargin);

        // Cell backgrounds and borders, the form's background and the page separator are painted
        // on the canvas below the fields.
        // The screen draws the frame, which hands the canvas its form; the whole canvas is read here.
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        View canvasView = page.findViewById(R.id.cCanvas);
        Bitmap painted = Bitmap.createBitmap(canvasView.getWidth(), canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        canvasView.draw(new Canvas(painted));
        float top = separator / 2;
        assertEquals(Color.rgb(210, 225, 245), painted.getPixel((int) (100 * scale), (int) (top + 30 * scale)));
        assertEquals(Color.rgb(40, 70, 140), painted.getPixel((int) (100 * scale), (int) (top + 10 * scale)));
        assertEquals(Color.rgb(250, 250, 245), painted.getPixel((int) (150 * scale), (int) (top + 300 * scale)));
        assertEquals(Color.rgb(150, 150, 150), painted.getPixel((int) (10 * scale), (int) (top + 300 * scale)));
        assertEquals(Color.rgb(50, 50, 50), painted.getPixel((int) (150 * scale), (int) (top + 480 * scale + separator / 2)));

        // Painting shows the images on screen: the button's picture is fetched from the server.
        String base = TestDevice.server().getBaseUrl();
        assertEquals(base + "/files/forms/ship.png", ((RealButton) real(page, "ship")).getBinaryRef().getUrl());
        assertEquals(base + "/files/forms/mark.png", ((RealImage) real(page, "mark")).getBinaryRef().getUrl());
        TestDevice.settle();
        System.out.println("DRAWABLE " + ((RealButton) real(page, "ship")).getDrawable() + " " + ((RealImage) real(page, "mark")).getDrawable());
    }
}
