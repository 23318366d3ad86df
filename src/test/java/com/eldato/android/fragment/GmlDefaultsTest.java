/*
 * Checks how GML text is parsed, and how the tenant's GML defaults colour a screen with no GML of
 * its own and a pane whose GML leaves colours unset. Two tests parse GML strings directly, and two
 * log on and inspect text colours on a list and on a details pane.
 */
package com.eldato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.eldato.gml.CascadingGML;
import com.eldato.gml.GmlXmlHandler;
import com.eldato.gml.TopGML;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The demo tenant's GML defaults (tenant property GMLDefaults, files/gml/defaults.xml of the
 * stand-in server), read at logon into GlobalGML.
 */
@RunWith(RobolectricTestRunner.class)
public class GmlDefaultsTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void anUnknownTagIsSkippedWithoutNestingTheElementsInIt() throws Exception {
        // The unknown later element is dropped, but its two detail children still count at the top
        // level instead of being nested under it.
        TopGML top = GmlXmlHandler.parseGML("<gml><later><detail/><detail/></later></gml>", "test", GmlXmlHandler.ParseType.DETAILS);
        assertEquals(2, top.getElements().length);
    }

    @Test
    public void aStyleNamedByAConstantIsFoundByThatName() throws Exception {
        // Style names are matched while the tree is imported, before its constants are loaded.
        TopGML top = GmlXmlHandler.parseGML("<gml><style name=\"@const/banner\" labelColor=\"#7D3C98\"/><detail styleNames=\"@const/banner\"/></gml>", "test", GmlXmlHandler.ParseType.DETAILS);
        // Index 0 is the style itself and index 1 the detail that names it, which takes its label
        // colour from that style.
        assertEquals("#7D3C98", ((CascadingGML) top.getElements()[1]).labelColor.getValue());
    }

    @Test
    public void aListWithoutGmlOfItsOwnIsColouredByTheTenantDefaults() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        // The notifications list is reached from the home menu, not from a tile.
        TestDevice.clickMenu(home, "Notifications");
        TabbedFormActivity messages = TestDevice.follow(home, TabbedFormActivity.class);
        ListView list = (ListView) messages.findViewById(R.id.list);
        // The tenant's android element: rows in its listTextColor, column labels in its listLabelTextColor.
        assertEquals(0xFF1B4F72, ((TextView) TestDevice.findText(list, " Order shipped ")).getCurrentTextColor());
        // The second row starts with a column label, and its text is a Spanned whose label part
        // carries its own colour.
        Spanned second = (Spanned) ((TextView) TestDevice.findTextStarting(list, " Message: ")).getText();
        ForegroundColorSpan label = second.getSpans(0, second.length(), ForegroundColorSpan.class)[0];
        // The first colour span covers exactly the label, spaces included, so the value after it
        // keeps the row colour.
        assertEquals(" Message: ", second.subSequence(second.getSpanStart(label), second.getSpanEnd(label)).toString());
        assertEquals(0xFFB03A2E, label.getForegroundColor());
    }

    @Test
    public void aPanesOwnGmlInheritsTheTenantDefaults() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Site photo", TabbedFormActivity.class);
        // The pane's GML names no label colour: its labels take the tenant root's labelColor.
        TextView name = (TextView) TestDevice.findText(page.findViewById(R.id.cDetailsHolder), "Name:");
        assertEquals(0xFF1E8449, name.getCurrentTextColor());
        // The value text does not take the label colour, so that default applies to labels only.
        assertNotEquals(0xFF1E8449, ((TextView) TestDevice.findText(page.findViewById(R.id.cDetailsHolder), "Blue Harbor depot")).getCurrentTextColor());
    }
}
