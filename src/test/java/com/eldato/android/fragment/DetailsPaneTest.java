/*
 * Tests a customer's details pane opened from the first row of the customer list. It covers how
 * each kind of value reads, edit mode with its server-computed total and its choice dialogs, save
 * and cancel, and the formatter and parser rules underneath. Each UI test logs on afresh through
 * openFirstCustomer, and reopening the record confirms what was stored. Fields are located by
 * their visible label, which must share a row with a value wrapper.
 */
package com.eldato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.core.ValueFormatter;
import com.eldato.android.ValueParser;
import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.v2.R;
import com.eldato.model.PropertyDef2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/** The details pane of a customer, opened from the list of the home tile "Customers". */
@RunWith(RobolectricTestRunner.class)
public class DetailsPaneTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void editChangeAndSaveWritesTheRecord() throws Exception {
        TabbedFormActivity details = openFirstCustomer();
        // Read mode: every kind of value as text, a check box as Yes/No, money with its symbol.
        assertEquals("Acme Tools", text(details, "Name"));
        // Dates read as month/day/two-digit year, and times use a 12-hour clock with AM or PM.
        assertEquals("2/2/11", text(details, "Customer since"));
        assertEquals("09:15 AM", text(details, "Call time"));
        assertEquals("Yes", text(details, "Active"));
        assertEquals("Wholesale", text(details, "Tags"));
        assertEquals("400000007919", text(details, "Article code"));
        assertEquals("39.7100:-104.9100", text(details, "Location"));
        assertEquals("$18.25", text(details, "Price"));
        // An image field counts as filled when its ImageView has a drawable.
        assertTrue(((ImageView) field(details, "Logo")).getDrawable() != null);

        details.findViewById(R.id.cEditButton).performClick();
        TestDevice.settle();
        // In edit mode the boolean becomes a check box, while the price stays a read-only
        // TextView. Because EditText extends TextView, both checks are needed.
        assertTrue(field(details, "Active") instanceof CheckBox);
        assertTrue(field(details, "Price") instanceof TextView && !(field(details, "Price") instanceof EditText));
        ((EditText) field(details, "Phone")).setText("555-0199");
        ((EditText) field(details, "Quantity")).setText("10");
        // Settling lets the server's answer to the changed quantity arrive before the total is
        // read.
        TestDevice.settle();
        // The server works out the side effect: total = quantity x price.
        assertEquals("$182.50", text(details, "Total"));

        // The status offers the values the server has for it.
        field(details, "Status").performClick();
        // The status field opens an AlertDialog, and the latest dialog shown is the one just
        // opened.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        assertEquals("Prospect", String.valueOf(items.getItemAtPosition(0)));
        assertEquals("Closed", String.valueOf(items.getItemAtPosition(2)));
        // Picks the first item, Prospect.
        shadowOf(choices).clickOnItem(0);
        TestDevice.settle();
        // The tags are a multi-select of the values the server offers.
        field(details, "Tags").performClick();
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Export", String.valueOf(tags.getListView().getItemAtPosition(3)));
        // Position 3 toggles Export in the multi-select, and the positive button then confirms the
        // selection.
        tags.getListView().performItemClick(null, 3, 3);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.settle();

        details.findViewById(R.id.cSaveButton).performClick();
        TestDevice.settle();
        // After saving, the pane shows the saved values in read mode. The tags keep the earlier
        // value first, with the new one after it.
        assertEquals("555-0199", text(details, "Phone"));
        assertEquals("10", text(details, "Quantity"));
        assertEquals("$182.50", text(details, "Total"));
        assertEquals("Prospect", text(details, "Status"));
        assertEquals("Wholesale, Export", text(details, "Tags"));
        // The edit button being visible again marks read mode.
        assertEquals(View.VISIBLE, details.findViewById(R.id.cEditButton).getVisibility());
        // Opened again, the record shows what was saved.
        TabbedFormActivity again = openFirstCustomer();
        assertEquals("555-0199", text(again, "Phone"));
        assertEquals("Prospect", text(again, "Status"));
    }

    @Test
    public void cancelRestoresTheValues() throws Exception {
        TabbedFormActivity details = openFirstCustomer();
        // The values are captured before editing, so the checks after cancel do not depend on the
        // record's exact text.
        String city = text(details, "City");
        String total = text(details, "Total");
        details.findViewById(R.id.cEditButton).performClick();
        TestDevice.settle();
        ((EditText) field(details, "City")).setText("Nowhere");
        ((EditText) field(details, "Quantity")).setText("50");
        TestDevice.settle();
        // 50 × $18.25 = $912.50, the same server-computed total as in the save test.
        assertEquals("$912.50", text(details, "Total"));
        details.findViewById(R.id.cCancelButton).performClick();
        TestDevice.settle();
        assertEquals(city, text(details, "City"));
        // The side effect is not kept: the total is the server's again.
        assertEquals(total, text(details, "Total"));
        // The save button hidden again shows that the pane left edit mode.
        assertEquals(View.GONE, details.findViewById(R.id.cSaveButton).getVisibility());
        // Reopening proves the edit never reached the record.
        assertEquals(city, text(openFirstCustomer(), "City"));
    }

    @Test
    public void aListValueShowsItsItems() {
        PropertyDef2 tags = new PropertyDef2.Builder("tags", "LIST", true).build();
        // Items are joined with a comma and a space, while an empty list and null each give their
        // own text.
        assertEquals("Retail, Export", ValueFormatter.format(Arrays.asList("Retail", "Export"), tags, false));
        assertEquals("(none selected)", ValueFormatter.format(new ArrayList<Object>(), tags, false));
        assertEquals("All", ValueFormatter.format(null, tags, false));
    }

    @Test
    public void negativeMoneyAndWholeNumbersAreExact() throws Exception {
        openFirstCustomer();
        PropertyDef2.Builder money = new PropertyDef2.Builder("price", "DECIMAL", false);
        money.dataDictionaryKey = "DATA_MONEY";
        money.presScale = 2;
        // BigDecimal built from a string holds -2.675 exactly. The expected -$2.68 at scale 2
        // needs the half rounded away from zero, with the minus sign before the symbol.
        assertEquals("-$2.68", ValueFormatter.format(new BigDecimal("-2.675"), money.build(), false));
        assertEquals(42, ValueParser.parseValue("42", new PropertyDef2.Builder("visits", "INT", true).build()));
    }

    /** Logs on, opens the customers and taps the first one. */
    static TabbedFormActivity openFirstCustomer() throws Exception {
        // Logs on and opens the customer list through the list pane test's helper.
        TabbedFormActivity page = ListPaneTest.openCustomers().get();
        ListView list = (ListView) page.findViewById(R.id.list);
        View row = list.getChildAt(0);
        // Taps the centre of the first row by coordinates, so the list's own touch handling runs
        // rather than a direct item click.
        TestDevice.tap(list, row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
        // The test runner does not launch started activities, so the intent the list page started
        // is built and set up here.
        TabbedFormActivity details = Robolectric.buildActivity(TabbedFormActivity.class,
                TestDevice.waitForStart(page, TabbedFormActivity.class)).setup().get();
        TestDevice.settle();
        return details;
    }

    /** The value view of the details field with this label. */
    static View field(Activity page, String label) {
        View labelView = TestDevice.findText(page.findViewById(R.id.cDetailsHolder), label);
        // The label's parent is the field row. Its child 1 is the value wrapper, and that
        // wrapper's first child is the value view.
        return ((ViewGroup) ((ViewGroup) labelView.getParent()).getChildAt(1)).getChildAt(0);
    }

    static String text(Activity page, String label) {
        View value = field(page, label);
        // A multi-selection spinner is a view group whose text sits in its first child.
        if (value instanceof MultiSelectionSpinner) {
            value = ((ViewGroup) value).getChildAt(0);
        }
        return ((TextView) value).getText().toString();
    }
}
