/*
 * Checks how form XML becomes a tree of Form, Page, Cell and component objects, and how
 * Form.resize() places them. One test reads the work-order form by URL from TestDevice's server
 * with a progress listener; the others feed short XML strings through TextReader, which runs the
 * reader's own SAX handling on text and takes the Form from the entries it collected. Rectangles
 * are compared as x, y, width and height lists, so a failure shows all four numbers.
 */
package com.eldato.cnf.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldato.android.TestDevice;
import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Vector;
import com.eldato.cnf.xml.reader.XMLParseProgressListener;
import com.eldato.cnf.xml.reader.XMLSpecReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** The rules native form XML is read and laid out by: XMLSpecReader, SpecFactory, Layout, Component. */
@RunWith(RobolectricTestRunner.class)
public class FormSpecTest {

    /** Reads form XML from text with the reader's own SAX handling. */
    static class TextReader extends XMLSpecReader {
        /**
         * The reader itself is passed as the SAX handler; once parsing ends, the Form is looked up
         * under Globals.FORM in its collected entries.
         */
        Form parse(String xml) throws Exception {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
            return (Form) AssocList.get(Globals.FORM, getCurrentEntries()).value();
        }
    }

    /**
     * Depth first, each parent before its children, so the ids come out in document order.
     */
    private static List<String> ids(Container container) {
        List<String> ids = new ArrayList<String>();
        for (Component child : container.children) {
            ids.add(child.id);
            if (child instanceof Container) {
                ids.addAll(ids((Container) child));
            }
        }
        return ids;
    }

    private static void assertRect(Rect expected, Rect actual) {
        assertEquals(Arrays.asList(expected.x, expected.y, expected.width, expected.height),
                Arrays.asList(actual.x, actual.y, actual.width, actual.height));
    }

    @Test
    public void theServedFormIsReadIntoPagesCellsAndComponents() throws Exception {
        TestDevice.prepare();
        final List<Float> progress = new ArrayList<Float>();
        // A one-element array and a list, so the anonymous listener can record into them.
        final boolean[] closed = {false};
        Vector<Assoc<String, Object>> entries = new XMLSpecReader().read(TestDevice.server().getBaseUrl()
                + "/files/forms/work-order.xml", new XMLParseProgressListener() {
            @Override
            public void onXMLParseProgress(float fraction) {
                progress.add(fraction);
            }

            @Override
            public void onXMLParseClose() {
                closed[0] = true;
            }
        });
        Form form = (Form) AssocList.get(Globals.FORM, entries).value();

        // The form has exactly two children, and both are pages.
        assertEquals(2, form.children.size());
        assertTrue(form.children.get(0) instanceof Page && form.children.get(1) instanceof Page);
        // Design is skipped; repeated siblings all stay, in document order.
        List<String> ids = ids(form);
        assertTrue(!ids.contains("designOnly"));
        // The body is the first page's second child.
        Cell body = (Cell) ((Page) form.children.get(0)).children.get(1);
        assertEquals(Arrays.asList("customerLabel", "customer", "notesLabel", "notes", "rushLabel", "rush", "statusLabel",
                "statusOpen", "statusOpenLabel", "statusDone", "statusDoneLabel", "dueDateLabel", "dueDate", "dueTimeLabel",
                "dueTime", "priorityLabel", "priority", "hoursLabel", "hours", "ship", "reload"), ids(body));
        // Index 7 is statusOpen in the id list above; its binding path names the value in
        // brackets, and its radio group is status.
        CheckBox open = (CheckBox) body.children.get(7);
        assertEquals("status[Open]", open.binding.path);
        assertEquals("status", open.radioGroup);
        assertEquals(new Color(150, 150, 150, 1), body.borderColor);
        assertEquals(new Edges(2, 2, 2, 2), body.borderWidths);
        // Index 18 is hours.
        assertEquals(TextAlignment.Right, ((TextField) body.children.get(18)).textAlignment);
        // Page 2's first cell, seventh child, is a horizontal bar chart.
        assertEquals(BarOrientation.horizontal, ((BarChart) ((Cell) ((Page) form.children.get(1)).children.get(0)).children.get(6)).orientation);
        // The listener must have been closed and given at least one progress value.
        assertTrue(closed[0] && progress.size() > 0);
    }

    @Test
    public void layoutResolvesGridPercentRemainderAndAlignment() throws Exception {
        Form form = new TextReader().parse("<Form><Layout><UOM>points</UOM><Origin><X>0</X><Y>0</Y></Origin>"
                + "<Size><Width>400</Width><Height>300</Height></Size></Layout><Children><Page><Children>"
                + "<Cell><Id>grid</Id><Layout><Origin><X>20</X><Y>10</Y></Origin><Size><Width>100</Width><Width>60</Width>"
                + "<Width><Remainder/></Width><Height>30</Height><Height><PercentOfParent>50</PercentOfParent></Height></Size></Layout>"
                + "<Children>"
                + "<Label><Id>cell</Id><Layout><Column>2</Column><Row>1</Row></Layout></Label>"
                + "<Label><Id>centered</Id><Layout><Origin><HorizontalCenter/><VerticalBottom/></Origin>"
                + "<Size><Width>100</Width><Height>20</Height></Size></Layout></Label>"
                + "<Label><Id>share</Id><Layout><Origin><X><PercentOfParent>25</PercentOfParent></X><Y>5</Y></Origin>"
                + "<Size><Width><PercentOfParent>50</PercentOfParent></Width><Height>20</Height></Size></Layout></Label>"
                + "</Children></Cell></Children></Page></Children></Form>");
        form.resize();
        Cell grid = (Cell) ((Page) form.children.get(0)).children.get(0);
        // The width is the columns 100 + 60 plus the remainder of the 400-point form, 240; the
        // height is 30 + 50% of 300 = 180.
        assertRect(new Rect(20, 10, 400, 180), grid.rect());
        // Column 2, row 1: after the 100 and 60 columns and the 30 row, as wide as the remainder.
        assertRect(new Rect(180, 40, 240, 150), grid.children.get(0).rect());
        // Centred in the 400-point grid: 20 + (400 − 100) / 2 = 170; bottom aligned: 10 + 180 − 20
        // = 170.
        assertRect(new Rect(170, 170, 100, 20), grid.children.get(1).rect());
        // Percentages are of the grid's width: x 20 + 25% of 400 = 120, width 50% of 400 = 200.
        assertRect(new Rect(120, 15, 200, 20), grid.children.get(2).rect());
    }

    @Test
    public void aRemainderColumnTakesWhatAPercentColumnLeaves() throws Exception {
        Form form = new TextReader().parse("<Form><Layout><UOM>points</UOM><Origin><X>0</X><Y>0</Y></Origin>"
                + "<Size><Width>400</Width><Height>300</Height></Size></Layout><Children><Page><Children>"
                + "<Cell><Id>grid</Id><Layout><Origin><X>0</X><Y>0</Y></Origin><Size><Width><PercentOfParent>50</PercentOfParent></Width>"
                + "<Width><Remainder/></Width><Height>30</Height></Size></Layout>"
                + "<Children><Label><Id>cell</Id><Layout><Column>1</Column><Row>0</Row></Layout></Label></Children>"
                + "</Cell></Children></Page></Children></Form>");
        form.resize();
        Cell grid = (Cell) ((Page) form.children.get(0)).children.get(0);
        // The 50% column takes 200 of the 400 points, so the remainder column starts at x 200 and
        // is 200 wide.
        assertRect(new Rect(200, 0, 200, 30), grid.children.get(0).rect());
    }

    @Test
    public void aBrokenElementStopsTheRead() throws Exception {
        try {
            // An Origin with X and no Y.
            new TextReader().parse("<Form><Layout><Origin><X>0</X></Origin></Layout></Form>");
            fail("read an origin without Y");
        } catch (NativeFormsException e) {
            // The message names the element that failed, Origin, not the Form around it.
            assertEquals("Cannot parse Entity at name: Origin", e.getMessage());
        }
    }
}
