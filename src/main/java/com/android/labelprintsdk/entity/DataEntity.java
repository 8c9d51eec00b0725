/*
 * Holds name/value attributes and looks values up by case-insensitive name, by one-based index or
 * by zero-based index, returning an empty string when the name or index is not found.
 */
package com.android.labelprintsdk.entity;

import java.util.List;

public class DataEntity {
	public List<PropCell> attrs;
	
	public String getAttrsValue(String key){
		key=key.toUpperCase();
		for(PropCell dc: attrs ) {
			 if(key.equals(dc.getName().toUpperCase()))
				 return dc.getValue();
		}
		return "";
	}
	
	public String getAttrsValue(int idx){
		return idx<=attrs.size() ? attrs.get(idx-1).getValue() : "";
	}
	
	//序号从0开始
	public String getAttrsValue2(int idx){
		return idx<attrs.size() ? attrs.get(idx).getValue() : "";
	}
}
