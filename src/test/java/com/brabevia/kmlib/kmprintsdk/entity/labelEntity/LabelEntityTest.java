/*
 * Parses the bundled label/1001.xml asset and checks its header values and element list, then
 * checks that a document with no header is rejected with an exception whose message contains
 * 缺少header.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * Template parsing: header values and one element per element tag, typed by its type attribute.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelEntityTest {

    @Test
    public void theTemplateGivesItsHeaderAndTypedElements() throws Exception {
        LabelEntity label = LabelEntity.getLabelEntityByInputStream(
                RuntimeEnvironment.getApplication().getAssets().open("label/1001.xml"), "UTF-8");
        assertEquals("1001", label.header.LabelId);
        assertEquals(48f, label.header.Width, 0f);
        assertEquals(30f, label.header.Height, 0f);
        StringBuilder types = new StringBuilder();
        for (KmElementBase e : label.elements)
            types.append(e.type);
        // One type digit per element, in document order, so five elements; the fourth, typed 6, is
        // read as a KmElementText.
        assertEquals("72466", types.toString());
        assertEquals(46f, label.elements.get(0).ElementWidth, 0f);
        KmElementText text = (KmElementText) label.elements.get(3);
        // The text takes its value from the Text1 column.
        assertEquals("Text1", text.dataSourceColName);
        assertEquals(12f, text.fontSize, 0f);
        assertEquals(21f, text.ElementWidth, 0f);

        try {
            // A label with an elements tag but no header.
            LabelEntity.getLabelEntityByInputStream(new ByteArrayInputStream("<label><elements/></label>".getBytes()), "UTF-8");
            // Reached only if parsing did not throw.
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("缺少header"));
        }
    }
}
