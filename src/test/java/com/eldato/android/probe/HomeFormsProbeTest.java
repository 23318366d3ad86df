package com.eldato.android.probe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.OptionsFormActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFormsProbeTest {
    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    static void dump(View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + v.getId() + " vis=" + v.getVisibility() + t);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void probe() throws Exception {
        OptionsFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Report options", OptionsFormActivity.class);
        com.eldato.android.activity.FormPageTest.clickMenu(page, "Settings");
        OptionsFormActivity settings = TestDevice.follow(page, OptionsFormActivity.class);
        dump(settings.getWindow().getDecorView(), "");
    }
}
