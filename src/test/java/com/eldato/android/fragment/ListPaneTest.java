package com.eldato.android.fragment;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list pane, reached from the home tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ListPaneTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    static void dump(View v, String indent) {
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void tileShowsTheRows() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home, "Customers", TabbedFormActivity.class);
        TestDevice.settle();
        android.widget.ListView list = (android.widget.ListView) page.findViewById(com.eldato.android.v2.R.id.list);
        System.out.println("count " + list.getCount());
        list.setSelection(list.getCount() - 1);
        TestDevice.settle();
        System.out.println("count after " + list.getCount());
        list.setSelection(list.getCount() - 1);
        TestDevice.settle();
        System.out.println("count after2 " + list.getCount());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long t0 = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, 200, row.getTop() + 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 50, android.view.MotionEvent.ACTION_UP, 200, row.getTop() + 10, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TestDevice.settle();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(page).peekNextStartedActivity();
        android.content.Intent det = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        TabbedFormActivity details = org.robolectric.Robolectric.buildActivity(TabbedFormActivity.class, det).setup().get();
        TestDevice.settle();
        dump(details.getWindow().getDecorView(), "");
        for (android.app.Dialog dl : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("dialog " + dl + " " + dl.isShowing() + (dl instanceof android.app.AlertDialog && !(dl instanceof android.app.ProgressDialog) ? " " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dl).getTitle() + ": " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dl).getMessage() : ""));
    }
}
