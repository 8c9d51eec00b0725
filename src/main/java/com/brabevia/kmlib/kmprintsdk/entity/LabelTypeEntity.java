/*
 * Loads label types from a JSON array in the app assets. Each object maps condition names to
 * values and holds its label models under one reserved key. Each resulting entity pairs a list of
 * PropCell conditions with a list of MethodEntity models, and isSameAs or checkCondition test a
 * name/value pair against those conditions. The loader needs a Context and throws JSONException on
 * malformed or incomplete entries.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import android.content.Context;

import com.android.labelprintsdk.entity.labelEntity.MethodEntity;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签类型：匹配条件及对应的标签模型。
 */
public class LabelTypeEntity {

    /**
     * Reserved JSON key under which each label type stores its array of models. Every other key of
     * the object is treated as a condition.
     */
    private static final String default_Key = "fa2105bc-073b-4545-b436-d3d578a2e73f";

    public List<PropCell> condition;

    public ArrayList<MethodEntity> models;

    public static List<LabelTypeEntity> getPropListEntityForReader(Context context) throws JSONException {
        // Reads "kmlabeltype.json" first and falls back to "labeltype.txt" only when the first
        // read yields an empty string. If both are empty, new JSONArray("") throws.
        String jsonText= AssetsReader.getTextFromFile(context,"kmlabeltype.json","UTF-8", "");
        if (jsonText.equals("")){
            jsonText= AssetsReader.getTextFromFile(context,"labeltype.txt","UTF-8", "");//兼容之前的
        }
        JSONArray jsonArray = new JSONArray(jsonText);

        List<LabelTypeEntity> list = new ArrayList<>();

        for (int i=0;i<jsonArray.length();i++){
            LabelTypeEntity pe = new LabelTypeEntity();
            pe.condition = new ArrayList<>();
            pe.models = new ArrayList<>();

            JSONObject jo = (JSONObject)jsonArray.get(i);
            Iterator<String> ir_keys = jo.keys();
            while (ir_keys.hasNext()){
                String _key = ir_keys.next();
                // Condition values are read with getString, so each non-reserved entry must have a
                // value that getString accepts.
                if (!_key.equals(default_Key)) {
                    pe.condition.add(new PropCell(_key, jo.getString(_key)));
                }
            }

            // Every object must contain the reserved key holding an array. Each model in it needs
            // LabelName, LabelID and a LabelContent array of strings, or a JSONException or
            // ClassCastException stops the whole load.
            JSONArray ja = (JSONArray)jo.get(default_Key);
            for (int j=0;j<ja.length();j++){
                JSONObject tmp = (JSONObject)ja.get(j);
                MethodEntity me = new MethodEntity();
                me.LabelName = tmp.getString("LabelName");
                me.LabelID = tmp.getString("LabelID");
                me.LabelContent = new ArrayList<>();
                JSONArray ja2 = (JSONArray)tmp.get("LabelContent");
                for (int k = 0;k<ja2.length();k++){
                    me.LabelContent.add(ja2.getString(k));
                }
                pe.models.add(me);
            }
            list.add(pe);
        }

        return list;
    }

    /**
     * Finds the first condition whose name equals the entry's key, ignoring case, and compares its
     * value exactly.
     */
    public boolean isSameAs(Map.Entry<String,String> identify){
        String name = identify.getKey();
        String value = identify.getValue();
        String findValue = null;
        for (int i=0;i<condition.size();i++){
            if (condition.get(i).getName().equalsIgnoreCase(name)){
                findValue = condition.get(i).getValue();
                break;
            }
        }
        // Matches when both values are null, or when the entry's value equals the found one. If no
        // condition has that name, findValue stays null, so an entry with a null value matches and
        // any non-null value does not.
        return ((value==null)&&(findValue)==null)||(value!=null&&value.equals(findValue));

    }

    /**
     * Unlike isSameAs, both name and value must match with case, and any one condition matching is
     * enough. A condition with a null value causes a NullPointerException when its name matches.
     */
    public Boolean checkCondition(String key,String value) {

        for (PropCell pc : condition) {
            if (pc.getName().equals(key) && pc.getValue().equals(value))
                return true;
        }

        return false;
    }

}
