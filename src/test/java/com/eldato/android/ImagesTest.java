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
import android.net.Uri;
import android.os.Looper;

import com.eldato.android.activity.DocumentFileActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageCallback;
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
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        AndroidApplicationProvider.getInstance().openWorkbench(TestDevice.server().getBaseUrl() + "/files/docs/pricelist.pdf");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(DocumentFileActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<DocumentFileActivity> document = Robolectric.buildActivity(DocumentFileActivity.class, open).setup();
        Intent view = waitForIntent(document.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = view.getData();
        assertEquals("content", shared.getScheme());
        assertEquals("pricelist.pdf", shared.getLastPathSegment());
        File copy = new File(DocumentFileActivity.getStorageDir(home), "temp/pricelist.pdf");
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
}
