/*
 * Robolectric tests drive the app from logon through home tiles (via TestDevice) against a local
 * AppServer, checking document download and the viewer handoff, bitmaps resized by the image
 * service, resource naming, inline HTML images, the thumbnail picker and full-size viewer, and
 * importing, photographing and annotating a picture that is then uploaded. Before every test,
 * TestDevice.prepare resets the app's per-process state. Background work is awaited by bounded
 * loops of looper idling or TestDevice.settle, and the loop's condition is then asserted. Private
 * helpers walk the view tree (findView, field) and build inputs (portraitPhoto, drag).
 */
package com.eldato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.eldato.android.activity.DocumentFileActivity;
import com.eldato.android.activity.DocumentImageActivity;
import com.eldato.android.activity.ImageAnnotaterActivity;
import com.eldato.android.activity.ImagePickerActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageCallback;
import com.eldato.android.v2.R;
import com.eldato.model.ResourceUrl;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Images and documents: downloads, viewers and the image service, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    @Before
    public void device() throws Exception {
        // Runs before every test, so each one starts with the server up and the logon settings
        // pointing at it.
        TestDevice.prepare();
    }

    /** Runs the main looper until the activity starts another one, and returns its intent. */
    private static Intent waitForIntent(Activity from) throws InterruptedException {
        // Polls at most 150 rounds with a 50 ms sleep each, about 7.5 s of waiting. The main
        // looper has to be idled every round, because background results only reach the activity
        // through it.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        // On timeout, the latest alert's message, if one was shown, is added to the failure, so an
        // error dialog from the app explains why nothing started.
        AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("nothing was started" + (alert == null ? "" : ": " + shadowOf(alert).getMessage()));
    }

    @Test
    public void documentIsDownloadedAndHandedToAViewer() throws Exception {
        TabbedFormActivity card = openCard();
        // The price list's open action, next to its value.
        ((ViewGroup) field(card, "Price list").getParent()).getChildAt(1).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue. The click starts the
        // document screen synchronously, so no waiting is needed here.
        Intent open = shadowOf(card).getNextStartedActivity();
        assertEquals(DocumentFileActivity.class.getName(), open.getComponent().getClassName());

        // setup() runs create, start and resume. The download and the start of the viewer happen
        // after that, hence the wait.
        ActivityController<DocumentFileActivity> document = Robolectric.buildActivity(DocumentFileActivity.class, open).setup();
        Intent view = waitForIntent(document.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer must be given read access to the content URI, or it could not open the shared
        // copy.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = view.getData();
        assertEquals("content", shared.getScheme());
        assertEquals("pricelist.pdf", shared.getLastPathSegment());
        // The temporary copy under the storage dir must match the server's source file byte for
        // byte.
        File copy = new File(DocumentFileActivity.getStorageDir(card), "temp/pricelist.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/docs/pricelist.pdf").toPath()), Files.readAllBytes(copy.toPath()));

        // Back from the viewer: the copy is removed and the screen closes.
        document.pause().resume();
        // A pause followed by a resume is how a return from the external viewer looks to the
        // activity.
        assertTrue(document.get().isFinishing());
        assertFalse(copy.exists());
    }

    @Test
    public void remoteImageComesResizedThroughTheImageService() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        final Bitmap[] loaded = new Bitmap[1];
        // The callback only records the final bitmap. getTag returns the callback itself, and the
        // second request argument is null.
        new AsyncImageLoader(home, 100).requestBitmap(new ResourceUrl(TestDevice.server().getBaseUrl() + "/files/images/acme.jpg"), null,
                new ImageCallback() {
                    public void onLoadStart() {
                    }

                    public void onBitmapLoaded(Bitmap bitmap) {
                    }

                    public Object getTag() {
                        return this;
                    }

                    public void onLoadFinished(Bitmap bitmap) {
                        loaded[0] = bitmap;
                    }
                }, new Point(100, 100));
        // Stops as soon as a bitmap arrives, or after 100 settle rounds. If none arrives,
        // loaded[0] stays null and the assertions below fail.
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            TestDevice.settle();
        }
        // The 640x480 source, fitted into 100x100 by the service.
        assertEquals(100, loaded[0].getWidth());
        // The aspect ratio is kept: 640x480 fitted into 100x100 gives width 100 and height 100 *
        // 480 / 640 = 75.
        assertEquals(75, loaded[0].getHeight());
    }

    @Test
    public void anImageIsNamedByItsFileWithoutTheUploadSuffix() {
        // The first case keeps a plain file name whole. The second drops the trailing "_12" from
        // "photo_12".
        assertEquals("acme.jpg", new ResourceUrl("http://host/files/images/acme.jpg").getResourceName());
        assertEquals("photo", new ResourceUrl("http://host/files/photo_12").getResourceName());
    }

    @Test
    public void htmlTextShowsItsImage() throws Exception {
        // The Notes value is a TextView whose text is a Spanned built from HTML, so its images are
        // ImageSpans.
        android.widget.TextView notes = (android.widget.TextView) field(openCard(), "Notes");
        android.text.Spanned text = (android.text.Spanned) notes.getText();
        assertTrue(text.toString().startsWith("Approved supplier"));
        android.text.style.ImageSpan[] images = text.getSpans(0, text.length(), android.text.style.ImageSpan.class);
        assertEquals(1, images.length);
        android.graphics.Rect bounds = images[0].getDrawable().getBounds();
        // The span's drawable has empty bounds until its image is fetched, so the bounds are
        // polled for up to 40 settle rounds.
        for (int i = 0; i < 40 && bounds.isEmpty(); i++) {
            TestDevice.settle();
            bounds = images[0].getDrawable().getBounds();
        }
        // The <img src> fetched as it is (HtmlImageGetter asks no size of the image service): 48x32.
        assertEquals(48, bounds.width());
        assertEquals(32, bounds.height());
    }

    @Test
    public void pickerShowsThumbnailsAndOpensTheTappedImage() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home, "Photos", TabbedFormActivity.class);
        GridView grid = null;
        // Keeps going while the grid is missing, has fewer than three children, or still shows a
        // loading placeholder. Each round also advances the looper clock by 100 ms, up to 40
        // rounds.
        for (int i = 0; i < 40 && (grid == null || grid.getChildCount() < 3 || !thumbnailsLoaded(grid)); i++) {
            TestDevice.settle();
            // A grid refreshed for a taller thumbnail is laid out again on the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Looked up again every round, since the grid may not be in the window yet during the
            // first rounds.
            grid = (GridView) findView(page.getWindow().getDecorView(), GridView.class);
        }
        assertEquals(3, grid.getChildCount());
        assertTrue(thumbnailsLoaded(grid));
        assertNotNull(TestDevice.findText(grid, "Blue Harbor"));

        // Position 1 is the second thumbnail. Its click starts the viewer, which is picked up from
        // the shadow's queue.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(DocumentImageActivity.class.getName(), open.getComponent().getClassName());
        DocumentImageActivity viewer = Robolectric.buildActivity(DocumentImageActivity.class, open).setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.cImage);
        for (int i = 0; i < 40 && image.getDrawable() == null; i++) {
            TestDevice.settle();
        }
        // The full-size image, downloaded by the viewer.
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    /**
     * Returns false if any cell's first ImageView has no BitmapDrawable, or if its bitmap was made
     * from the AsyncImageLoader.LOADING_MARKER resource. An empty grid returns true, so callers
     * also check the child count.
     */
    private static boolean thumbnailsLoaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = (ImageView) findView(grid.getChildAt(i), ImageView.class);
            if (!(thumbnail.getDrawable() instanceof BitmapDrawable)
                    || shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getCreatedFromResId() == AsyncImageLoader.LOADING_MARKER) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first, pre-order search that returns the view itself when it matches, otherwise the
     * first match in child order, or null.
     */
    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs on and opens the home tile "Customer card". */
    private static TabbedFormActivity openCard() throws Exception {
        // Each call runs a full logon first, so the card page comes from a freshly started app.
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        return TestDevice.openTile(home, "Customer card", TabbedFormActivity.class);
    }

    /** The value view of the details field with this label. */
    private static View field(android.app.Activity page, String label) {
        View labelView = TestDevice.findText(page.getWindow().getDecorView(), label);
        // Relies on each details row having its label under a parent whose second child is a
        // container, with the value as that container's first child. Any other layout fails with a
        // ClassCastException.
        return ((ViewGroup) ((ViewGroup) labelView.getParent()).getChildAt(1)).getChildAt(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedImageIsTurnedUploadedAndShown() throws Exception {
        TabbedFormActivity card = openCard();
        // Edit mode comes first, so that tapping the picture field opens the image options.
        card.findViewById(R.id.cEditButton).performClick();
        TestDevice.settle();
        field(card, "Picture").performClick();
        AlertDialog options = TestDevice.waitForAlert("Image Options");
        // Item 1 leads to the document picker; the camera test uses item 0.
        options.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(card).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());

        // The document picker answers with a photo taken upright: stored 640x480, EXIF "turn by 90".
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        // Taken as a for-result start, so receiveResult can answer that same request.
        Intent documents = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        File photo = portraitPhoto(new File(picker.getCacheDir(), "DCIM.jpg"));
        // The picker's result carries a file URI to the written photo.
        shadowOf(picker).receiveResult(documents, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestDevice.waitForAlert("Image Quality").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // ImagePickerActivity.imageOptions is polled until it is null, which this test treats as
        // the end of processing. The loop gives up after 40 settle rounds.
        for (int i = 0; i < 40 && ImagePickerActivity.imageOptions != null; i++) {
            TestDevice.settle();
        }
        assertTrue(picker.isFinishing());

        // Saved upright at the "Small" size, uploaded with the record and shown from the server.
        card.findViewById(R.id.cSaveButton).performClick();
        // Polls the server until record K1 holds a picture binary, for up to 40 rounds.
        byte[] saved = null;
        for (int i = 0; i < 40 && saved == null; i++) {
            TestDevice.settle();
            saved = TestDevice.server().getRecordBinary("cards", "K1", "picture");
        }
        Bitmap uploaded = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // Turned upright, 640x480 becomes 480x640, and the saved image is 240x320, which is half
        // of that on each side.
        assertEquals(240, uploaded.getWidth());
        assertEquals(320, uploaded.getHeight());
        Bitmap shown = null;
        // Waits until the field shows a bitmap taller than it is wide, that is, the upright
        // picture.
        for (int i = 0; i < 40 && (shown == null || shown.getWidth() >= shown.getHeight()); i++) {
            TestDevice.settle();
            shown = ((BitmapDrawable) ((ImageView) field(card, "Picture")).getDrawable()).getBitmap();
        }
        assertTrue(shown.getWidth() < shown.getHeight());
    }

    /** A 640x480 JPEG whose EXIF orientation (6) says to turn it by 90 degrees to show it. */
    private static File portraitPhoto(File file) throws Exception {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank RGB image, encoded to JPEG with the desktop ImageIO writer that the JVM running
        // the tests provides.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112, SHORT) = 6.
        int[] exif = {0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        // The two bytes copied first are the JPEG start-of-image marker. The APP1 segment goes
        // right after it, and the rest of the original file follows.
        out.write(plain, 0, 2);
        for (int b : exif) {
            // write(int) writes only the low 8 bits, so every table entry must stay within 0 to
            // 255.
            out.write(b);
        }
        out.write(plain, 2, plain.length - 2);
        out.close();
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraWritesThroughTheFileProvider() throws Exception {
        // With CAMERA granted, the picker can start the capture intent directly.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        TabbedFormActivity card = openCard();
        card.findViewById(R.id.cEditButton).performClick();
        TestDevice.settle();
        field(card, "Picture").performClick();
        // Item 0 of Image Options is the camera.
        TestDevice.waitForAlert("Image Options").getListView().performItemClick(null, 0, 0);
        // The picker covers the card until it is done.
        Instrumentation screens = InstrumentationRegistry.getInstrumentation();
        // The card is paused by hand while the picker is in front, and resumed below once the
        // picker is done.
        screens.callActivityOnPause(card);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();

        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The capture target is a content URI from the app's FileProvider, whose authority is the
        // package name plus ".provider".
        assertEquals(picker.getPackageName() + ".provider", output.getAuthority());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The camera app writes its photo into the file shared with it.
        File shared = new File(StorageDirs.getTempDir(picker), output.getLastPathSegment());
        portraitPhoto(shared);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
        TestDevice.waitForAlert("Image Quality").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 40 && ImagePickerActivity.imageOptions != null; i++) {
            TestDevice.settle();
        }
        // After processing, the shared capture file no longer exists.
        assertFalse(shared.exists());
        screens.callActivityOnResume(card);
        Bitmap shown = null;
        for (int i = 0; i < 40 && (shown == null || shown.getWidth() >= shown.getHeight()); i++) {
            TestDevice.settle();
            shown = ((BitmapDrawable) ((ImageView) field(card, "Picture")).getDrawable()).getBitmap();
        }
        assertTrue(shown.getWidth() < shown.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void annotatedImageIsSavedIntoTheField() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity site = TestDevice.openTile(home, "Site photo", TabbedFormActivity.class);
        site.findViewById(R.id.cEditButton).performClick();
        TestDevice.settle();
        // The first ImageView inside the details holder is the page's picture field.
        findView(site.findViewById(R.id.cDetailsHolder), ImageView.class).performClick();
        AlertDialog options = TestDevice.waitForAlert("Image Options");
        assertEquals("Annotate Image", options.getListView().getItemAtPosition(3));
        options.getListView().performItemClick(null, 3, 3);
        Instrumentation screens = InstrumentationRegistry.getInstrumentation();
        screens.callActivityOnPause(site);
        ImageAnnotaterActivity annotater = Robolectric.buildActivity(ImageAnnotaterActivity.class,
                TestDevice.waitForStart(site, ImageAnnotaterActivity.class)).setup().get();
        ImageView image = (ImageView) annotater.findViewById(R.id.imageView);
        for (int i = 0; i < 40 && image.getDrawable() == null; i++) {
            TestDevice.settle();
        }
        // Kept as a separate immutable copy, so the baseline stays as it was even if the displayed
        // bitmap is changed later.
        Bitmap plain = shown(image).copy(Bitmap.Config.ARGB_8888, false);

        // A line drawn across the picture, undone and done again.
        int[] at = new int[2];
        // The drag is dispatched to the activity, so it needs window coordinates. For a 400-wide
        // view at x 0, the line runs from 100 to 300 at half height.
        image.getLocationInWindow(at);
        drag(annotater, at[0] + image.getWidth() / 4, at[1] + image.getHeight() / 2, at[0] + image.getWidth() * 3 / 4);
        assertFalse(shown(image).sameAs(plain));
        // Undo must restore pixels equal to the baseline, and redo must bring the line back.
        annotater.findViewById(R.id.undoButton).performClick();
        assertTrue(shown(image).sameAs(plain));
        annotater.findViewById(R.id.redoButton).performClick();
        Bitmap lined = shown(image).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(lined.sameAs(plain));
        // A text put on it.
        annotater.findViewById(R.id.textButton).performClick();
        AlertDialog text = TestDevice.waitForAlert("Image Text");
        ((android.widget.EditText) findView(shadowOf(text).getView(), android.widget.EditText.class)).setText("Gate 3");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the posted work from the dialog's button run before the image is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(image).sameAs(lined));

        annotater.findViewById(R.id.saveButton).performClick();
        // Saving finishes the annotater. The site page is resumed next, then its record is saved.
        assertTrue(annotater.isFinishing());
        screens.callActivityOnResume(site);
        site.findViewById(R.id.cSaveButton).performClick();
        byte[] saved = null;
        for (int i = 0; i < 40 && saved == null; i++) {
            TestDevice.settle();
            saved = TestDevice.server().getRecordBinary("cards", "K2", "picture");
        }
        Bitmap uploaded = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The uploaded picture keeps the size of the image shown before annotating.
        assertEquals(plain.getWidth(), uploaded.getWidth());
        assertEquals(plain.getHeight(), uploaded.getHeight());
    }

    private static Bitmap shown(ImageView image) {
        // Assumes the view holds a BitmapDrawable; any other drawable fails with a
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A finger put down at (x, y) and drawn sideways to toX. */
    private static void drag(Activity activity, int x, int y, int toX) throws Exception {
        // One down event, ten moves 20 ms apart with x stepped by integer division, and an up
        // event 20 ms after the last move. From x 100 to 300, the moves land at 120, 140 and so on
        // up to 300.
        long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 20 * step, android.view.MotionEvent.ACTION_MOVE, x + (toX - x) * step / 10, y, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 220, android.view.MotionEvent.ACTION_UP, toX, y, 0));
        // Settling afterwards lets the annotater finish handling the stroke before the caller
        // compares bitmaps.
        TestDevice.settle();
    }
}
