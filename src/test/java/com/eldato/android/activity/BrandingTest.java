package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.eldato.android.BrandedLauncher;
import com.eldato.android.BrandedLogin;
import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Branding: the stand-in server's tenant "branded" names logon and home images in its tenant
 * properties brandingLoginJSON and brandingLauncherJSON (files under stubs/server/files/branding).
 */
@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

    private static final int LOGIN_TOP = 0xffc81e1e, LOGIN_BOTTOM = 0xff1ea03c, LOGIN_BACKGROUND = 0xfff0e6c8;
    private static final int HOME_TOP = 0xff143cc8, HOME_BACKGROUND = 0xffdcdcfa;

    @Before
    public void device() throws Exception {
        restart();
    }

    @Test
    public void logonDownloadsTheBrandingAndTheLogonAndHomeScreensShowIt() throws Exception {
        ActivityController<LogonActivity> screen = TestDevice.startController();
        LogonActivity logon = screen.get();
        assertNotEquals(LOGIN_TOP, colour(((ImageView) logon.findViewById(R.id.cTopLogoImage)).getDrawable()));
        submit(logon);
        download();
        assertTrue(BrandedLogin.getInstance().getCacheFile("branded", "topLogoURL").isFile());
        assertTrue(BrandedLauncher.getInstance().getCacheFile("branded", "backgroundURL").isFile());

        // Back on the logon screen in branded mode: it shows the logon images, then goes home.
        screen.pause().resume();
        assertLogonBranding(logon);
        WorkbenchActivity home = Robolectric.buildActivity(WorkbenchActivity.class, waitForHome()).setup().get();
        TestDevice.settle();
        assertEquals(HOME_TOP, colour(((ImageView) home.findViewById(R.id.cTopLogoImage)).getDrawable()));
        assertEquals(HOME_BACKGROUND, colour(((ImageView) home.findViewById(R.id.cBackgroundImage)).getDrawable()));

        // The next start shows the kept logon branding at once.
        restart();
        assertLogonBranding(TestDevice.start());
    }

    @Test
    public void brandingIsDownloadedAgainOnlyWhenACachedImageIsMissing() throws Exception {
        submit(TestDevice.start());
        download();

        // Same branding, all images cached: the next logon goes straight home.
        restart();
        submit(TestDevice.start());
        waitForHome();

        // One image lost from the cache: the next logon downloads again.
        assertTrue(BrandedLauncher.getInstance().getCacheFile("branded", "topLogoURL").delete());
        restart();
        submit(TestDevice.start());
        download();
    }

    private static void restart() throws Exception {
        TestDevice.prepare();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("tenantIdPref", "branded").commit();
    }

    private static void submit(LogonActivity logon) {
        ((EditText) logon.findViewById(R.id.cUserId)).setText("alice");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("secret");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
    }

    /** Waits for the logon to start BrandingDownloadActivity and runs it until it has finished. */
    private static void download() throws InterruptedException {
        Intent started = next(BrandingDownloadActivity.class);
        BrandingDownloadActivity downloading = Robolectric.buildActivity(BrandingDownloadActivity.class, started).setup().get();
        for (int i = 0; i < 40 && !downloading.isFinishing(); i++) {
            TestDevice.settle();
        }
        assertTrue(downloading.isFinishing());
    }

    /** Waits for the home screen with its session, with no branding download before it. */
    private static Intent waitForHome() throws InterruptedException {
        Intent started;
        do {
            started = next(WorkbenchActivity.class, BrandingDownloadActivity.class);
            assertFalse("branding downloaded", started.getComponent().getClassName().equals(BrandingDownloadActivity.class.getName()));
        } while (!started.hasExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT"));
        return started;
    }

    /** The next activity the app starts of one of these classes. */
    private static Intent next(Class<?>... wanted) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                for (Class<?> c : wanted) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) {
                        return next;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(wanted[0].getSimpleName() + " was not started");
    }

    private static void assertLogonBranding(LogonActivity logon) {
        assertEquals(LOGIN_TOP, colour(((ImageView) logon.findViewById(R.id.cTopLogoImage)).getDrawable()));
        assertEquals(LOGIN_BOTTOM, colour(((ImageView) logon.findViewById(R.id.cBottomLogoImage)).getDrawable()));
        assertEquals(LOGIN_BACKGROUND, colour(logon.findViewById(R.id.cBackgroundImage).getBackground()));
    }

    /** The colour of the (solid-colour) image a view shows. */
    private static int colour(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }
}
