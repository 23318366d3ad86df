package com.eldato.android.activity;

import static org.junit.Assert.assertNotNull;

import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and log on, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void launcherOpensTheLogonScreen() {
        assertNotNull(TestDevice.start().findViewById(R.id.cUserId));
    }

    @Test
    public void logonOpensTheHomeScreen() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        assertNotNull(TestDevice.findText(home.getWindow().getDecorView(), "Customers"));
    }
}
