package com.eldato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.net.Uri;
import android.os.Looper;

import com.eldato.android.activity.DocumentFileActivity;
import com.eldato.android.activity.DocumentImageActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageCallback;
import com.eldato.android.v2.R;
import com.eldato.model.ResourceUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Images and documents: downloads, viewers and the image service, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    /** Runs the main looper until the activity starts another one, and returns its intent. */
    private static Intent waitForIntent(android.app.Activity from) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("nothing was started" + (alert == null ? "" : ": " + shadowOf(alert).getMessage()));
    }

    @Test
    public void documentIsDownloadedAndHandedToAViewer() throws Exception {
        TabbedFormActivity card = openCard();
        // The price list's open action, next to its value.
        ((ViewGroup) field(card, "Price list").getParent()).getChildAt(1).performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        assertEquals(DocumentFileActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<DocumentFileActivity> document = Robolectric.buildActivity(DocumentFileActivity.class, open).setup();
        Intent view = waitForIntent(document.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = view.getData();
        assertEquals("content", shared.getScheme());
        assertEquals("pricelist.pdf", shared.getLastPathSegment());
        File copy = new File(DocumentFileActivity.getStorageDir(card), "temp/pricelist.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/docs/pricelist.pdf").toPath()), Files.readAllBytes(copy.toPath()));

        // Back from the viewer: the copy is removed and the screen closes.
        document.pause().resume();
        assertTrue(document.get().isFinishing());
        assertFalse(copy.exists());
    }

    @Test
    public void remoteImageComesResizedThroughTheImageService() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        final Bitmap[] loaded = new Bitmap[1];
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
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            TestDevice.settle();
        }
        // The 640x480 source, fitted into 100x100 by the service.
        assertEquals(100, loaded[0].getWidth());
        assertEquals(75, loaded[0].getHeight());
    }

    @Test
    public void pickerShowsThumbnailsAndOpensTheTappedImage() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home, "Photos", TabbedFormActivity.class);
        GridView grid = null;
        for (int i = 0; i < 40 && (grid == null || grid.getChildCount() < 3 || !thumbnailsLoaded(grid)); i++) {
            TestDevice.settle();
            // A grid refreshed for a taller thumbnail is laid out again on the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            grid = (GridView) findView(page.getWindow().getDecorView(), GridView.class);
        }
        assertEquals(3, grid.getChildCount());
        assertTrue(thumbnailsLoaded(grid));
        assertNotNull(TestDevice.findText(grid, "Blue Harbor"));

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
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        return TestDevice.openTile(home, "Customer card", TabbedFormActivity.class);
    }

    /** The value view of the details field with this label. */
    private static View field(android.app.Activity page, String label) {
        View labelView = TestDevice.findText(page.getWindow().getDecorView(), label);
        return ((ViewGroup) ((ViewGroup) labelView.getParent()).getChildAt(1)).getChildAt(0);
    }
}
