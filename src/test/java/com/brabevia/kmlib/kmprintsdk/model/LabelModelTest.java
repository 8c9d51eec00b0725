/*
 * Checks how LabelModel picks template files for a data row, using the label types that a new
 * KMPrintHelper loads. A row whose PrintType value matches a known type gets that type's template
 * paths and width, with names matched regardless of case. A value that matches no type throws
 * NoFindPrintTypeException.
 */
package com.brabevia.kmlib.kmprintsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindPrintTypeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * Label-type matching: a data row picks the templates of the first label type (kmlabeltype.json)
 * whose conditions it meets, names and values compared ignoring case.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelModelTest {

    /**
     * Builds a row of two cells, the given name and value plus Code A1, and sets it on a new
     * model.
     */
    static LabelModel model(KMPrintHelper helper, String name, String value) {
        DataEntity data = new DataEntity();
        data.attrs = Arrays.asList(new PropCell(name, value), new PropCell("Code", "A1"));
        LabelModel model = new LabelModel(helper);
        model.setPrintData(data);
        return model;
    }

    @Test
    public void aRowGetsTheTemplatesOfTheTypeItMatches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KMPrintHelper helper = new KMPrintHelper(activity);
        // Two label types are loaded when the helper is constructed.
        assertEquals(2, helper.km_labelTypeList.size());

        // The lower-case name printtype still matches.
        LabelModel model = model(helper, "printtype", "1002");
        model.getLabels(activity);
        // paths is read by reflection after getLabels has filled it.
        assertEquals(Collections.singletonList("1002.xml"), ReflectionHelpers.getField(model, "paths"));
        assertEquals(48f, model.getWidth(), 0f);

        try {
            // initPaths alone raises the error, and its message names the column and value.
            model(helper, "PrintType", "1003").initPaths(activity);
            fail();
        } catch (NoFindPrintTypeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("PrintType:1003"));
        }
    }
}
