package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start and log on, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    private LogonActivity start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LogonActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensTheLogonScreen() {
        assertNotNull(start().findViewById(R.id.cUserId));
    }

    @Test
    public void logonOpensTheHomeScreen() throws Exception {
        LogonActivity logon = start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("alice");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("secret");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        TestDevice.waitForStart(logon, WorkbenchActivity.class);
    }
}
