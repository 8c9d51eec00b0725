/*
 * Parses labeltype.txt from the assets into rule entries with the same JSON layout LabelTypeEntity
 * reads, but with no fallback file and with the label list kept in method. For each object, every
 * key except default_Key becomes a condition pair, and the array under default_Key is turned into
 * MethodEntity labels. checkCondition tests an exact pair, while isSameAs matches the name
 * ignoring case and then compares values, treating two nulls as a match.
 */
package com.android.labelprintsdk.entity;

import android.content.Context;

import com.android.labelprintsdk.entity.labelEntity.MethodEntity;
import com.android.labelprintsdk.utils.AssetsReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropEntity {
    /**
     * Reserved key holding the label array; it is skipped when conditions are collected.
     */
    private static final String default_Key = "fa2105bc-073b-4545-b436-d3d578a2e73f";
    public List<PropCell> condition;
    public ArrayList<MethodEntity> method;

    //condition中是否存在该k/v对
    public Boolean checkCondition(String key, String value) {
        // Both name and value must match exactly; the first hit returns true.
        for(PropCell pc: condition ){
            if(pc.getName().equals(key) && pc.getValue().equals(value))
                return true;
        }
        return false;
    }

    public static List<PropEntity> getPropListEntityForReader(Context context) throws JSONException {
        String jsonText = AssetsReader.getTextFromFile(context,"labeltype.txt","UTF-8","");
        // Empty text makes this constructor throw JSONException to the caller.
        JSONArray jsonArray = new JSONArray(jsonText);
        List<PropEntity> list = new ArrayList<PropEntity>();

        for (int i = 0; i < jsonArray.length(); i++) {
            PropEntity pe = new PropEntity();
            pe.condition = new ArrayList<PropCell>();
            pe.method = new ArrayList<MethodEntity>();

            JSONObject jo = (JSONObject) jsonArray.get(i);
            //欲打印标签成立的条件
            Iterator<String> ir_keys = jo.keys();
            while (ir_keys.hasNext()) {
                String _key = ir_keys.next();

                // Conditions follow the key order that the JSONObject iterator yields.
                if (!_key.equals(default_Key)) {
                    pe.condition.add(new PropCell(_key, jo.getString(_key)));
                }
            }

            //标签类型列表
            JSONArray ja = (JSONArray) jo.get(default_Key);
            for (int j = 0; j < ja.length(); j++) {
                JSONObject tmp = (JSONObject) ja.get(j);
                MethodEntity me = new MethodEntity();
                me.LabelName = tmp.getString("LabelName");
                me.LabelID = tmp.getString("LabelID");
                me.LabelContent = new ArrayList<String>();
                JSONArray ja2= (JSONArray) tmp.get("LabelContent");
                for (int k = 0; k < ja2.length(); k++){
                    me.LabelContent.add(ja2.getString(k));
                }
                pe.method.add(me);
            }// for j
            list.add(pe);
        }
        return list;
    }

    public boolean isSameAs(Map.Entry<String ,String> identify) {
        String name = identify.getKey();
        String value = identify.getValue();
        String findValue=null;
        // Only the first condition whose name matches ignoring case is used.
        for (int i=0;i< condition.size();i++) {
        	if (condition.get(i).getName().equalsIgnoreCase(name) ){
        		findValue=condition.get(i).getValue();
        		break;
        	}	
        }

        // For example, a condition Color=red and entry (color, red) give true; (color, null) gives
        // false; (size, null) gives true because nothing named size exists.
        if(value==null && findValue==null ) return true;
        if(value==null || findValue==null) return false;
        if(value.equals(findValue) ) return true ; 
      
      return false;
    }
}
