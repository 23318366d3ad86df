/*
 * Checks RateLimiter with a limit of 3 over six quick tryAcquire calls, with the "diagnosticsPref"
 * preference set and without it. The results are joined into one string so a whole sequence is
 * compared in one assertion.
 */
package com.eldato.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.eldato.android.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The logo-tap gate in front of the app console. */
@RunWith(RobolectricTestRunner.class)
public class RateLimiterTest {

    private Activity activity;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void withDiagnosticsEveryThirdQuickTapPasses() {
        // commit writes the preference synchronously before the limiter is built.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("diagnosticsPref", true).commit();
        RateLimiter limiter = new RateLimiter(activity, 3);
        assertEquals("false false true false false true", taps(limiter, 6));
    }

    @Test
    public void withoutDiagnosticsNoTapPasses() {
        RateLimiter limiter = new RateLimiter(activity, 3);
        assertEquals("false false false false false false", taps(limiter, 6));
    }

    private static String taps(RateLimiter limiter, int count) {
        StringBuilder passed = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The calls run back to back, so every one counts as a quick tap. With a limit of 3,
            // calls three and six pass.
            passed.append(i == 0 ? "" : " ").append(limiter.tryAcquire());
        }
        return passed.toString();
    }
}
