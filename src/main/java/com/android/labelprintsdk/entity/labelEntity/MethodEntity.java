/*
 * One label entry from the rule JSON: its name, id and content strings.
 */
package com.android.labelprintsdk.entity.labelEntity;

import java.util.ArrayList;

public class MethodEntity {
	public String LabelName;
	public String LabelID;
	public ArrayList<String> LabelContent; 
}
