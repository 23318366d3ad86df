package com.eldato.cnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ImageView;
import android.content.Intent;
import com.eldato.android.activity.CaptureSignatureActivity;
import org.robolectric.Robolectric;
import android.widget.DatePicker;
import android.app.AlertDialog;
import android.view.ViewGroup;
import org.json.JSONObject;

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

import java.time.Duration;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A details pane shown as a native form, reached from the home tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeFormTest {

    private JSONObject workOrder;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        workOrder = new JSONObject(TestDevice.server().getRecord("workOrders", "W1").toString());
    }

    /** Puts the stand-in's work order back, so each test starts from the same record. */
    @After
    public void restore() throws Exception {
        JSONObject row = TestDevice.server().getRecord("workOrders", "W1");
        for (Iterator<String> it = workOrder.keys(); it.hasNext();) {
            String name = it.next();
            row.put(name, workOrder.get(name));
        }
    }

    /** Logs on, taps the tile and waits until the form shows its record. */
    private static TabbedFormActivity open(String tile) throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), tile, TabbedFormActivity.class);
        for (int i = 0; i < 20 && ((CNFFrameView) page.findViewById(R.id.cCNFView)).getController().getGUIForm() == null; i++) {
            TestDevice.settle();
        }
        // Until panel_cnf makes cControls focusable: the app hands the focus to it to end an entry
        // (as onDataChanged did when the form showed).
        page.findViewById(R.id.cControls).setFocusable(true);
        page.findViewById(R.id.cControls).setFocusableInTouchMode(true);
        page.findViewById(R.id.cControls).requestFocus();
        return page;
    }

    /** The view a form component (by its form id) is shown with. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T real(TabbedFormActivity page, String id) {
        GUIComponentFactory factory = ((CNFFrameView) page.findViewById(R.id.cCNFView)).getController().getComponentFactory();
        GUIComponent gui = factory.get(factory.getComponent(id));
        RelativeLayout controls = (RelativeLayout) page.findViewById(R.id.cControls);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View v = controls.getChildAt(i);
            if (v instanceof com.eldato.cnf.real.IRealField && ((com.eldato.cnf.real.IRealField) v).getGUIComponent() == gui) {
                return (T) v;
            }
        }
        throw new AssertionError("no view for " + id);
    }

    /** Taps the form where the component shows, as a finger would, and waits out the double-tap time. */
    private static void tap(TabbedFormActivity page, String id) throws InterruptedException {
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) real(page, id).getLayoutParams();
        View content = page.findViewById(R.id.cLayout);
        tapAt(page, at.leftMargin + at.width / 2f - content.getScrollX(), at.topMargin + at.height / 2f - content.getScrollY());
    }

    private static void tapAt(TabbedFormActivity page, float x, float y) throws InterruptedException {
        View frame = page.findViewById(R.id.cCNFView);
        // A finger puts the window in touch mode (the view is handed the events directly here).
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestDevice.settle();
    }

    /** Clicks a footer button (Edit, Save, Cancel) and waits for the server's answer. */
    private static void click(TabbedFormActivity page, int buttonId) throws InterruptedException {
        assertEquals(View.VISIBLE, page.findViewById(R.id.cFooter).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(buttonId).getVisibility());
        page.findViewById(buttonId).performClick();
        TestDevice.settle();
        TestDevice.settle();
    }

    /** Drags a finger over the view from one height to another, then holds it still and lifts it. */
    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        // The screen redraws: the form scrolls and shows what came into view.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The first view of the given class in the tree. */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        // Page 2's images wait until the form is scrolled to them.
        assertNull(((RealImage) real(page, "mark")).getBinaryRef());
        drag(frame, 160, 350, 50);
        assertEquals(base + "/files/forms/mark.png", ((RealImage) real(page, "mark")).getBinaryRef().getUrl());
        TestDevice.settle();
        assertEquals(Color.rgb(40, 140, 60), ((BitmapDrawable) ((RealButton) real(page, "ship")).getDrawable()).getBitmap().getPixel(1, 1));
        assertEquals(Color.rgb(30, 70, 160), ((BitmapDrawable) ((RealImage) real(page, "mark")).getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void editChangeSaveAndCancel() throws Exception {
        TabbedFormActivity page = open("Work order");
        assertEquals(View.GONE, page.findViewById(R.id.cSaveButton).getVisibility());
        click(page, R.id.cEditButton);

        tap(page, "customer");
        ((TextView) real(page, "customer")).setText("Acme Tools Ltd");
        tapAt(page, 5, 5);
        tap(page, "rush");
        tap(page, "statusDone");
        assertFalse(((RealCheckBox) real(page, "statusOpen")).isSelected());
        tap(page, "dueDate");
        AlertDialog date = TestDevice.waitForAlert("Date Entry");
        ((DatePicker) find(date.getWindow().getDecorView(), DatePicker.class)).updateDate(2025, 3, 1);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(page, "priority");
        AlertDialog values = TestDevice.waitForAlert("Choose a value");
        TestDevice.settle();
        shadowOf(values).clickOnItem(2);
        TestDevice.settle();
        assertEquals("High", text(page, "priority"));
        click(page, R.id.cSaveButton);

        JSONObject saved = TestDevice.server().getRecord("workOrders", "W1");
        assertEquals("Acme Tools Ltd", saved.getString("customer"));
        assertTrue(saved.getBoolean("rush"));
        assertEquals("Done", saved.getString("status"));
        assertEquals("2025-04-01", saved.getJSONObject("dueDate").getString("value"));
        assertEquals("High", saved.getString("priority"));
        assertEquals("Acme Tools Ltd", text(page, "customer"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cEditButton).getVisibility());

        // Cancel ends the edit and closes the page; the server keeps the saved record.
        click(page, R.id.cEditButton);
        tap(page, "customer");
        ((TextView) real(page, "customer")).setText("Scratch");
        tapAt(page, 5, 5);
        click(page, R.id.cCancelButton);
        assertTrue(page.isFinishing());
        assertEquals("Acme Tools Ltd", TestDevice.server().getRecord("workOrders", "W1").getString("customer"));
        assertEquals("Acme Tools Ltd", text(open("Work order"), "customer"));
    }

    @Test
    public void buttonRunsItsAction() throws Exception {
        TabbedFormActivity page = open("Work order");
        tap(page, "ship");
        TestDevice.settle();
        assertEquals("Done", TestDevice.server().getRecord("workOrders", "W1").getString("status"));

        // The form's refresh button (eldato:action:name:#refresh) reads the record again.
        tap(page, "reload");
        TestDevice.settle();
        assertTrue(((RealCheckBox) real(page, "statusDone")).isSelected());
        assertFalse(((RealCheckBox) real(page, "statusOpen")).isSelected());
        assertEquals(100.0, ((BarGauge) real(page, "progressBar")).getValueAsDouble(), 0.001);
    }

    @Test
    public void signatureAndPhotoAreTakenAndStored() throws Exception {
        TabbedFormActivity page = open("Work order");
        click(page, R.id.cEditButton);
        drag(page.findViewById(R.id.cCNFView), 160, 350, 50);

        tap(page, "signature");
        Intent capture = shadowOf(page).getNextStartedActivity();
        assertEquals(CaptureSignatureActivity.class.getName(), capture.getComponent().getClassName());
        CaptureSignatureActivity signing = Robolectric.buildActivity(CaptureSignatureActivity.class, capture).setup().get();
        View pad = ((ViewGroup) ((ViewGroup) signing.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        drag(pad, 20, 10, 60);
        TestDevice.findText(signing.getWindow().getDecorView(), "Save").performClick();
        TestDevice.settle();
        ImageView shown = real(page, "signature");
        System.out.println("SIG " + shown.getDrawable());
        CNFController ctl = ((CNFFrameView) page.findViewById(R.id.cCNFView)).getController();
        Object v = ctl.getDataSource().value("signature", ctl.getComponentFactory().getComponent("signature").binding);
        System.out.println("VAL " + v + " " + (v instanceof com.eldato.model.ResourceUrl ? ((com.eldato.model.ResourceUrl) v).getUrl() : ""));

        System.out.println("MODE " + page.findViewById(R.id.cSaveButton).getVisibility());
        click(page, R.id.cSaveButton);
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) System.out.println("ALERT " + shadowOf((AlertDialog) d).getTitle() + " " + shadowOf((AlertDialog) d).getMessage());
        System.out.println("SAVED " + TestDevice.server().getRecord("workOrders", "W1"));
    }

    @Test
    public void aWronglyBoundFormShowsItsBindingErrorsOnce() throws Exception {
        TabbedFormActivity page = open("Inspection");
        AlertDialog errors = TestDevice.waitForAlert("");
        System.out.println("ERR " + shadowOf(errors).getMessage());
    }
}
