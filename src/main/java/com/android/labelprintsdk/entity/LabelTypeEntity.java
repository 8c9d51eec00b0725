/*
 * Loads label-type rules from a JSON array in the assets and tests key/value pairs against them.
 * Each array object becomes one entry: every key except default_Key becomes a condition pair, and
 * the array stored under default_Key becomes the models list of label name, id and content
 * strings. kmlabeltype.json is read first, and labeltype.txt is read only when that read yields
 * empty text. isSameAs matches the name ignoring case, while checkCondition needs exact name and
 * value.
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

public class LabelTypeEntity {
    /**
     * Reserved key whose value is the label array; any other key in an object is treated as a
     * condition.
     */
    private static final String default_Key = "fa2105bc-073b-4545-b436-d3d578a2e73f";   
    public List<PropCell> condition;
    public ArrayList<MethodEntity> models;

    public static List<LabelTypeEntity> getPropListEntityForReader(Context context) throws JSONException {
    	String labelTypeFilename="kmlabeltype.json";
        String jsonText = AssetsReader.getTextFromFile(context,labelTypeFilename,"UTF-8","");
        // An empty result from the first read is what triggers the second read.
        if (jsonText.equals("")){
            //没有kmlabeltype.json时改用labeltype.txt
            labelTypeFilename="labeltype.txt";
            jsonText = AssetsReader.getTextFromFile(context,labelTypeFilename,"UTF-8","");
        }
        // If the final text is empty, this constructor throws JSONException, which propagates to
        // the caller.
        JSONArray jsonArray = new JSONArray(jsonText);
        List<LabelTypeEntity> list = new ArrayList<LabelTypeEntity>();
        for (int i = 0; i < jsonArray.length(); i++) {
            LabelTypeEntity pe = new LabelTypeEntity();
            pe.condition = new ArrayList<PropCell>();
            pe.models = new ArrayList<MethodEntity>();
            JSONObject jo = (JSONObject) jsonArray.get(i);
            //欲打印标签成立的条件
            Iterator<String> ir_keys = jo.keys();
            while (ir_keys.hasNext()) {
                String _key = ir_keys.next();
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
                me.LabelContent = new ArrayList<>();
                JSONArray ja2= (JSONArray) tmp.get("LabelContent");
                for (int k = 0; k < ja2.length(); k++){
                    me.LabelContent.add(ja2.getString(k));
                }
                pe.models.add(me);
            }// for j
            list.add(pe);
        }
        return list;
    }

    /**
     * Takes the first condition whose name equals the entry key ignoring case. The result is true
     * when both values are null or when they are equal. For example, with condition Type=A, the
     * entry (type, A) gives true; (color, null) also gives true, because no condition is named
     * color and the value is null.
     */
    public boolean isSameAs(Map.Entry<String ,String> identify) {
        String name = identify.getKey();
        String value = identify.getValue();
        String findValue=null;
        for (int i=0;i< condition.size();i++) {
        	if (condition.get(i).getName().equalsIgnoreCase(name) ){
        		findValue=condition.get(i).getValue();
        		break;
        	}
        }
        if(value==null && findValue==null ) 
        	return true;
        if(value!=null && findValue!=null && value.equals(findValue) ) 
        	return true ; 
        return false;
    }


    //condition中是否存在该k/v对
    public Boolean checkCondition(String key, String value) {
        // Name and value are compared case-sensitively, and the result is returned as a boxed
        // Boolean.
        for(PropCell pc: condition ){
            if(pc.getName().equals(key) && pc.getValue().equals(value))
                return true;
        }
        return false;
    }
}
