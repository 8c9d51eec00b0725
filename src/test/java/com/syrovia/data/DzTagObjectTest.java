/*
 * Tests that DzTagObject.valueOf turns an XML string into a tag tree and that its lookups read it:
 * getChildren finds child elements by name and getProperty returns a child element's text. The
 * second test expects valueOf to throw on malformed documents.
 */
package com.syrovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DzTagObjectTest {

    @Test
    public void printEntriesAndTheirFieldsAreRead() throws Exception {
        // The Print nested inside Other must not be counted, the lowercase print checks
        // case-insensitive names across surrounding whitespace, and &amp; checks entity decoding.
        DzTagObject root = DzTagObject.valueOf("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                + "<Data><Print><PrintType>1001</PrintType><Code>QD-0001</Code><Text1>机房 A</Text1><Text2></Text2></Print>"
                + "<Other><Print><PrintType>9</PrintType></Print></Other>"
                + "<print>\n  <printtype>1005</printtype>\n  <Text1>a &amp; b</Text1>\n</print></Data>");
        assertEquals("Data", root.TagName);
        List<DzTagObject> prints = root.getChildren("Print");
        // Only direct children count, names ignoring case.
        assertEquals(2, prints.size());
        assertEquals("1001", prints.get(0).getProperty("PrintType"));
        assertEquals("QD-0001", prints.get(0).getProperty("Code"));
        assertEquals("机房 A", prints.get(0).getProperty("Text1"));
        // An empty element reads as "", while an absent one (Text3 below) reads as null.
        assertEquals("", prints.get(0).getProperty("Text2"));
        assertNull(prints.get(0).getProperty("Text3"));
        assertEquals("1005", prints.get(1).getProperty("PrintType"));
        assertEquals("a & b", prints.get(1).getProperty("Text1"));
        assertTrue(root.getChildren("Missing").isEmpty());
    }

    @Test
    public void malformedXmlThrows() {
        // The first document closes Print before PrintType; the second ends with its tags still
        // open.
        for (String xml : new String[] {"<Data><Print><PrintType>1001</Print></Data>", "<Data><Print>"}) {
            try {
                DzTagObject.valueOf(xml);
                fail(xml);
            } catch (Exception expected) {
                System.out.println(xml + " -> " + expected);
            }
        }
    }
}
