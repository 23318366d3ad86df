package com.eldato.android.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details pane of a customer, opened from the list of the home tile "Customers". */
@RunWith(RobolectricTestRunner.class)
public class DetailsPaneTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    /** Logs on, opens the customers and taps the first one. */
    static TabbedFormActivity openFirstCustomer() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home, "Customers", TabbedFormActivity.class);
        ListView list = (ListView) page.findViewById(R.id.list);
        View row = list.getChildAt(0);
        TestDevice.tap(list, row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
        TabbedFormActivity details = Robolectric.buildActivity(TabbedFormActivity.class,
                TestDevice.waitForStart(page, TabbedFormActivity.class)).setup().get();
        TestDevice.settle();
        return details;
    }

    @Test
    public void editAndSave() throws Exception {
        TabbedFormActivity details = openFirstCustomer();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ListPaneTest.dump(details.getWindow().getDecorView(), "");
        details.findViewById(R.id.cEditButton).performClick();
        TestDevice.settle();
        ((android.widget.EditText) field(details, "Name")).setText("Acme Tools and Dies");
        TestDevice.settle();
        ((android.widget.EditText) field(details, "Quantity")).setText("10");
        TestDevice.settle();
        TestDevice.settle();
        System.out.println("total now " + ((android.widget.TextView) field(details, "Total")).getText());
        System.out.println("name now " + ((android.widget.TextView) field(details, "Name")).getText());
        details.findViewById(R.id.cSaveButton).performClick();
        TestDevice.settle();
        ListPaneTest.dump(details.getWindow().getDecorView(), "");
        for (android.content.Intent i; (i = shadowOf(details).getNextStartedActivity()) != null;) System.out.println("started " + i);
        for (android.app.Dialog dl : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("dialog " + dl + " " + dl.isShowing() + (dl instanceof android.app.AlertDialog && !(dl instanceof android.app.ProgressDialog) ? " " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dl).getTitle() + ": " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dl).getMessage() : ""));
    }

    /** The value view of the details field with this label. */
    static View field(android.app.Activity page, String label) {
        View labelView = TestDevice.findText(page.getWindow().getDecorView(), label);
        return ((android.view.ViewGroup) ((android.view.ViewGroup) labelView.getParent()).getChildAt(1)).getChildAt(0);
    }
}
