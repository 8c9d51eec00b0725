/*
 * Abstract source of print records: subclasses build a list of DataEntity records from an activity
 * or a string, and parseJson gives them a shared JSON path. Each record is a list of name/value
 * PropCell cells.
 */
package com.brabevia.kmlib.kmprintsdk.model.dataModel;

import android.app.Activity;
import android.util.JsonReader;

import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataModel {
    public abstract List<DataEntity> getData(Activity callActivity);
    public abstract List<DataEntity> getData(String strData);
    public abstract String getTypeName();

    /**
     * Expects a top-level array of flat objects with string values, for example
     * [{"text":"a","Text":"b","code":"1"}]. Each object becomes one DataEntity whose cells keep
     * the key order.
     */
    public List<DataEntity> parseJson(String content){
        List<DataEntity> lde=new ArrayList<>();
        JsonReader jReader = new JsonReader(new StringReader(content));
        try {
            jReader.beginArray();
            while (jReader.hasNext()) {
                jReader.beginObject();
                DataEntity de=new DataEntity();
                int idx=1;
                de.attrs=new ArrayList<>();
                while (jReader.hasNext()) {
                    String name = jReader.nextName();
                    String value = jReader.nextString();
                    // Every key equal to "text" in any case gets a running number added, but keeps
                    // its own case. The example above yields text1, Text2 and code.
                    if(name.toLowerCase().equals("text")){
                        name+=idx;
                        idx++;
                    }
                    de.attrs.add(new PropCell(name,value));
                }
                jReader.endObject();
                lde.add(de);
            }

            jReader.endArray();
        } catch (IOException e) {
            // A read failure discards the records already built, so the caller gets null rather
            // than a partial list.
            lde=null;
        }
        return lde;
    }
}
