/*
 * Drives the native form screen end to end under Robolectric: each test logs on through
 * TestDevice, opens a home tile, waits for the form controller, then reads or changes the shown
 * controls and checks both the views and the record held by TestDevice's server. Helpers find the
 * Android view bound to a form component id, tap it by turning its layout margins into frame
 * coordinates, click footer buttons, and drag the frame to scroll. Work order W1 is copied before
 * each test and written back after it, so an edit made in one test does not reach the next.
 */
package com.eldato.cnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.CaptureSignatureActivity;
import com.eldato.android.activity.ImagePickerActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.component.BarGauge;
import com.eldato.android.component.DialGauge;
import com.eldato.android.v2.R;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIComponentFactory;
import com.eldato.cnf.real.IRealField;
import com.eldato.cnf.real.RealButton;
import com.eldato.cnf.real.RealCheckBox;
import com.eldato.cnf.real.RealImage;
import com.eldato.cnf.real.RealSignatureCapture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** A details pane shown as a native form, reached from the home tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeFormTest {

    /**
     * Snapshot of W1 taken before each test and used by restore() to put the record back.
     */
    private JSONObject workOrder;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        // Parsing the row's text gives an independent copy; keeping the row object itself would
        // also hold the test's own edits, and restore() would write those back unchanged.
        workOrder = new JSONObject(TestDevice.server().getRecord("workOrders", "W1").toString());
    }

    /** Puts the stand-in's work order back, so each test starts from the same record. */
    @After
    public void restore() throws Exception {
        // Only the snapshot's keys are written back, so a key that a test added to the row stays
        // there.
        JSONObject row = TestDevice.server().getRecord("workOrders", "W1");
        for (Iterator<String> it = workOrder.keys(); it.hasNext();) {
            String name = it.next();
            row.put(name, workOrder.get(name));
        }
    }

    /** Logs on, taps the tile and waits until the form shows its record. */
    private static TabbedFormActivity open(String tile) throws Exception {
        // Logs on again on every call, so a second open() in one test, as in the cancel test, gets
        // a fresh page.
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), tile, TabbedFormActivity.class);
        CNFFrameView frame = (CNFFrameView) page.findViewById(R.id.cCNFView);
        // Up to 20 settle rounds, stopping once the frame has a controller with a GUI form; the
        // page is returned even if that never happens, so a slow load fails later in a lookup
        // rather than here.
        for (int i = 0; i < 20 && (frame.getController() == null || frame.getController().getGUIForm() == null); i++) {
            TestDevice.settle();
        }
        return page;
    }

    /** The view a form component (by its form id) is shown with. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T real(TabbedFormActivity page, String id) {
        // Maps the form id to its component, then to the GUI component the factory made for it;
        // the view is matched by identity against that GUI component.
        GUIComponentFactory factory = ((CNFFrameView) page.findViewById(R.id.cCNFView)).getController().getComponentFactory();
        GUIComponent gui = factory.get(factory.getComponent(id));
        RelativeLayout controls = (RelativeLayout) page.findViewById(R.id.cControls);
        // Only the direct children of cControls are searched, so a view nested deeper would not be
        // found.
        for (int i = 0; i < controls.getChildCount(); i++) {
            View v = controls.getChildAt(i);
            if (v instanceof IRealField && ((IRealField) v).getGUIComponent() == gui) {
                return (T) v;
            }
        }
        throw new AssertionError("no view for " + id);
    }

    /** Taps the form where the component shows, as a finger would, and waits out the double-tap time. */
    private static void tap(TabbedFormActivity page, String id) throws InterruptedException {
        // The margins place the view in the scrolled content; subtracting the content's scroll
        // gives the centre in frame coordinates. Example: leftMargin 75, width 250 and scrollX 0
        // give x = 75 + 125 = 200.
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) real(page, id).getLayoutParams();
        View content = page.findViewById(R.id.cLayout);
        tapAt(page, at.leftMargin + at.width / 2f - content.getScrollX(), at.topMargin + at.height / 2f - content.getScrollY());
    }

    private static void tapAt(TabbedFormActivity page, float x, float y) throws InterruptedException {
        View frame = page.findViewById(R.id.cCNFView);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, with no move in between, form a single
        // tap.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Without this idle, a tap made soon after could be paired with this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestDevice.settle();
    }

    /** Clicks a footer button (Edit, Save, Cancel) and waits for the server's answer. */
    private static void click(TabbedFormActivity page, int buttonId) throws InterruptedException {
        // Fails at once if the footer or the button is hidden, for example when Save is clicked
        // before Edit.
        assertEquals(View.VISIBLE, page.findViewById(R.id.cFooter).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(buttonId).getVisibility());
        page.findViewById(buttonId).performClick();
        TestDevice.settle();
        // A second settle runs the work that the first round queued.
        TestDevice.settle();
    }

    /** Drags a finger over the view from one height to another, then holds it still and lifts it. */
    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten equal steps 20 ms apart; with fromY 350 and toY 50 the finger passes 320, 290 and so
        // on down to 50 at t + 200.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // This move comes 800 ms after the tenth and at the same point, so the finger is at rest
        // when it lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        // The screen redraws: the form scrolls and shows what came into view.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String text(TabbedFormActivity page, String id) {
        // Throws ClassCastException if the component is not shown with a TextView.
        return ((TextView) real(page, id)).getText().toString();
    }

    /** The activity of the given class the page (or the app) started, found among those it started. */
    private static Intent started(Activity page, Class<?> wanted) {
        // Drains the started-activity queue: intents ahead of the wanted one are consumed and
        // lost, so looking up the same class again needs a new start.
        for (Intent next; (next = shadowOf(page).getNextStartedActivity()) != null;) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(wanted.getName())) {
                return next;
            }
        }
        throw new AssertionError(wanted.getSimpleName() + " was not started");
    }

    /** The image the stand-in stored with the work order's property. */
    private static Bitmap stored(String property) throws InterruptedException {
        byte[] saved = null;
        // Polls for up to 40 settle rounds because the binary can appear some rounds after the
        // save; if it is still null, the assert fails.
        for (int i = 0; i < 40 && saved == null; i++) {
            TestDevice.settle();
            saved = TestDevice.server().getRecordBinary("workOrders", "W1", property);
        }
        assertNotNull(property + " was not stored", saved);
        // BitmapFactory returns null for bytes it cannot decode, which the callers' size checks
        // then trip over.
        return BitmapFactory.decodeByteArray(saved, 0, saved.length);
    }

    /** The messages of the binding error alerts shown so far. */
    private static List<String> bindingErrors() {
        List<String> messages = new ArrayList<String>();
        // getShownDialogs lists every dialog shown during the test, not only the open ones, so an
        // alert shown twice is counted twice.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("Binding error")) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).trim());
            }
        }
        return messages;
    }

    @Test
    public void tileShowsTheFormWithTheRecordsValues() throws Exception {
        // Values appear as the controls format them: the date as 3/14/25, the time with AM, hours
        // as 2.5.
        TabbedFormActivity page = open("Work order");

        assertEquals("Work Order", text(page, "title"));
        // Searches the whole window for the text, so the designer-only component must not be shown
        // anywhere.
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
        // The form is 320 points wide. For example, a 480-pixel frame gives a scale of 1.5, which
        // puts the title at x 60 at leftMargin 90.
        float scale = frame.getWidth() / 320f;
        // The separator is 15 dp; page 1 starts half a separator down.
        float separator = 15 * page.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams title = (RelativeLayout.LayoutParams) real(page, "title").getLayoutParams();
        assertEquals((int) (60 * scale), title.leftMargin);
        assertEquals((int) (18 * scale + separator / 2), title.topMargin);
        RelativeLayout.LayoutParams mark = (RelativeLayout.LayoutParams) real(page, "mark").getLayoutParams();
        assertEquals((int) (270 * scale), mark.leftMargin);
        // Page 2 starts after page 1's 480 points plus a full separator, on top of the half
        // separator above page 1, which makes 1.5 separators; the mark is 10 points into page 2.
        assertEquals((int) ((480 + 10) * scale + separator * 1.5), mark.topMargin);

        // Cell backgrounds and borders, the form's background and the page separator are painted on
        // the canvas below the fields. The screen draws the frame, which hands the canvas its form;
        // the whole canvas is read here.
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        View canvasView = page.findViewById(R.id.cCanvas);
        Bitmap painted = Bitmap.createBitmap(canvasView.getWidth(), canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws only the canvas view into a bitmap of its own size, so the checked pixels are the
        // canvas's and not the fields'.
        canvasView.draw(new Canvas(painted));
        // Canvas y positions are measured from below the first half separator.
        float top = separator / 2;
        assertEquals(Color.rgb(210, 225, 245), painted.getPixel((int) (100 * scale), (int) (top + 30 * scale)));
        assertEquals(Color.rgb(40, 70, 140), painted.getPixel((int) (100 * scale), (int) (top + 10 * scale)));
        assertEquals(Color.rgb(250, 250, 245), painted.getPixel((int) (150 * scale), (int) (top + 300 * scale)));
        assertEquals(Color.rgb(150, 150, 150), painted.getPixel((int) (10 * scale), (int) (top + 300 * scale)));
        // This point is 480 points down plus half a separator, which lies halfway through the
        // separator between the pages.
        assertEquals(Color.rgb(50, 50, 50), painted.getPixel((int) (150 * scale), (int) (top + 480 * scale + separator / 2)));

        // Painting shows the images on screen: the button's picture is fetched from the server.
        String base = TestDevice.server().getBaseUrl();
        // The button's picture is already requested from the server's /files/forms path before any
        // scrolling.
        assertEquals(base + "/files/forms/ship.png", ((RealButton) real(page, "ship")).getBinaryRef().getUrl());
        // Page 2's images wait until the form is scrolled to them.
        assertNull(((RealImage) real(page, "mark")).getBinaryRef());
        // Dragging up 300 pixels scrolls page 2 into view, and the redraw at the end of drag()
        // lets its images be requested.
        drag(frame, 160, 350, 50);
        assertEquals(base + "/files/forms/mark.png", ((RealImage) real(page, "mark")).getBinaryRef().getUrl());
        // Settling lets both downloads finish before their drawables are read.
        TestDevice.settle();
        assertEquals(Color.rgb(40, 140, 60), ((BitmapDrawable) ((RealButton) real(page, "ship")).getDrawable()).getBitmap().getPixel(1, 1));
        assertEquals(Color.rgb(30, 70, 160), ((BitmapDrawable) ((RealImage) real(page, "mark")).getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void editChangeSaveAndCancel() throws Exception {
        TabbedFormActivity page = open("Work order");
        // Save stays hidden until Edit is clicked.
        assertEquals(View.GONE, page.findViewById(R.id.cSaveButton).getVisibility());
        click(page, R.id.cEditButton);

        // The tap puts the field into editing; the text is then set directly instead of typed, and
        // the tap at (5, 5) comes before the next field is touched.
        tap(page, "customer");
        ((TextView) real(page, "customer")).setText("Acme Tools Ltd");
        tapAt(page, 5, 5);
        tap(page, "rush");
        tap(page, "statusDone");
        // Open and Done belong to the same status radio group, so choosing Done clears Open.
        assertFalse(((RealCheckBox) real(page, "statusOpen")).isSelected());
        tap(page, "dueDate");
        AlertDialog date = TestDevice.waitForAlert("Date Entry");
        // DatePicker months start at 0, so month 3 is April, which is why the saved value is
        // 2025-04-01.
        TestDevice.findView(date.getWindow().getDecorView(), DatePicker.class).updateDate(2025, 3, 1);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(page, "priority");
        AlertDialog values = TestDevice.waitForAlert("Choose a value");
        // Settles before choosing so the value list is filled; item 2 is the third entry, expected
        // to read High.
        TestDevice.settle();
        shadowOf(values).clickOnItem(2);
        TestDevice.settle();
        assertEquals("High", text(page, "priority"));
        click(page, R.id.cSaveButton);

        JSONObject saved = TestDevice.server().getRecord("workOrders", "W1");
        assertEquals("Acme Tools Ltd", saved.getString("customer"));
        assertTrue(saved.getBoolean("rush"));
        assertEquals("Done", saved.getString("status"));
        // The date is stored as an object with a value field, not as a plain string.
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
        // The scratch text never reaches the server, and reopening the tile shows the saved name.
        assertTrue(page.isFinishing());
        assertEquals("Acme Tools Ltd", TestDevice.server().getRecord("workOrders", "W1").getString("customer"));
        assertEquals("Acme Tools Ltd", text(open("Work order"), "customer"));
    }

    @Test
    public void buttonRunsItsAction() throws Exception {
        TabbedFormActivity page = open("Work order");
        // The action changes the server's record, while the open form keeps its old values until
        // the refresh below.
        tap(page, "ship");
        TestDevice.settle();
        assertEquals("Done", TestDevice.server().getRecord("workOrders", "W1").getString("status"));

        // The form's refresh button (eldato:action:name:#refresh) reads the record again.
        tap(page, "reload");
        TestDevice.settle();
        // After the refresh, the radio group shows Done and the bar reads 100, both taken from the
        // reloaded record.
        assertTrue(((RealCheckBox) real(page, "statusDone")).isSelected());
        assertFalse(((RealCheckBox) real(page, "statusOpen")).isSelected());
        assertEquals(100.0, ((BarGauge) real(page, "progressBar")).getValueAsDouble(), 0.001);
    }

    /** Needs the JVM option --add-opens=java.base/java.io=ALL-UNNAMED (Robolectric closes file descriptors). */
    @Test
    public void photoAndSignatureAreTakenAndStored() throws Exception {
        TabbedFormActivity page = open("Work order");
        // Turns on editing first, then scrolls as in the first test so the lower components are on
        // screen.
        click(page, R.id.cEditButton);
        drag(page.findViewById(R.id.cCNFView), 160, 350, 50);

        // The photo is imported through the image options and the picker.
        tap(page, "photo");
        // Position 1 in the image options list starts the picker.
        TestDevice.waitForAlert("Image Options").getListView().performItemClick(null, 1, 1);
        // The picker is built from the intent the form page started; set up, it starts its own
        // request for a document.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started(page, ImagePickerActivity.class)).setup().get();
        Intent documents = shadowOf(picker).getNextStartedActivityForResult().intent;
        File photo = new File(picker.getCacheDir(), "site.png");
        FileOutputStream out = new FileOutputStream(photo);
        // An 800 × 600 PNG; the server's copy is checked below to be 640 wide, so the photo is
        // scaled down on the way.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Hands the picker a file URI as if the document request had returned it.
        shadowOf(picker).receiveResult(documents, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Up to 40 settle rounds for the picker to take the image and finish.
        for (int i = 0; i < 40 && !picker.isFinishing(); i++) {
            TestDevice.settle();
        }

        // The signature is drawn on the capture screen, which hands it back to the form.
        tap(page, "signature");
        Intent capture = started(page, CaptureSignatureActivity.class);
        CaptureSignatureActivity signing = Robolectric.buildActivity(CaptureSignatureActivity.class, capture).setup().get();
        // The signature area is half as high as it is wide.
        Point area = SignatureWatcher.getInstance().getLayoutSize(signing);
        // For example, an area 400 wide must be 200 high.
        assertEquals(area.x / 2, area.y);
        // The pad is the first child of the first child of the content view.
        View pad = ((ViewGroup) ((ViewGroup) signing.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Draws a short vertical stroke at x 20, from y 10 to 60.
        drag(pad, 20, 10, 60);
        TestDevice.findText(signing.getWindow().getDecorView(), "Save").performClick();
        TestDevice.settle();
        assertTrue(signing.isFinishing());

        // Saved with the record: both images are uploaded, stored and shown from the server.
        click(page, R.id.cSaveButton);
        Bitmap storedPhoto = stored("photo");
        assertEquals(640, storedPhoto.getWidth());
        Bitmap storedSignature = stored("signature");
        // The stored signature must fit within 400 × 160.
        assertTrue(storedSignature.getWidth() <= 400 && storedSignature.getHeight() <= 160);
        String base = TestDevice.server().getBaseUrl();
        // After saving, both views load from the server's /binaries/ path.
        assertTrue(((RealImage) real(page, "photo")).getBinaryRef().getUrl().startsWith(base + "/binaries/"));
        assertTrue(((RealSignatureCapture) real(page, "signature")).getBinaryRef().getUrl().startsWith(base + "/binaries/"));
    }

    @Test
    public void aWronglyBoundFormShowsItsBindingErrorsOnce() throws Exception {
        // The Inspection tile's form still shows its correctly bound fields, such as customer.
        TabbedFormActivity page = open("Inspection");
        assertEquals("Cedar Works", text(page, "customer"));
        // All three errors arrive in one alert, one per line; they are compared as a set, so their
        // order is not fixed.
        List<String> errors = bindingErrors();
        assertEquals(1, errors.size());
        assertEquals(new HashSet<String>(Arrays.asList(
                "Binding error: inspector  control type: com.eldato.cnf.gui.GUITextField",
                "Binding error: status  control type: com.eldato.cnf.gui.GUICheckBox",
                "Binding error: approve  control type: com.eldato.cnf.gui.GUIButton")),
                new HashSet<String>(Arrays.asList(errors.get(0).split("\n"))));

        // Loading the record again (Edit) does not show them again.
        click(page, R.id.cEditButton);
        // Still one alert after Edit loads the record again.
        assertEquals(1, bindingErrors().size());
    }

    @Test
    public void aWiderFrameLaysTheFormOutAgain() throws Exception {
        TabbedFormActivity page = open("Work order");
        View frame = page.findViewById(R.id.cCNFView);
        // The old height is kept so that only the width changes.
        int height = frame.getHeight();
        // Wider, as tall as before (a window resized sideways): the fields follow the new scale.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measuring and laying the frame out at 400 pixels makes it scale the form again.
        frame.layout(0, 0, 400, height);
        RelativeLayout.LayoutParams title = (RelativeLayout.LayoutParams) real(page, "title").getLayoutParams();
        // The scale is 400 / 320 = 1.25, so the 60-point left edge becomes 75 and the 200-point
        // width becomes 250.
        assertEquals((int) (60 * 400 / 320f), title.leftMargin);
        assertEquals((int) (200 * 400 / 320f), title.width);
    }
}
