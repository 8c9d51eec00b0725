/*
 * Receives a label layout's header block. LabelEntity writes each header child tag into the field
 * whose LabelAnnotation name equals the tag, parsing the text according to the annotation type.
 * Fields with no matching tag keep their Java defaults or the 0 given here. Tag names must match
 * case exactly as written, for example Width capitalised but scale in lowercase.
 */
package com.android.labelprintsdk.entity.labelEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public class LabelHeaderEntity{

	@LabelAnnotation(name="scale", type="Float")
	public float scale;

	@LabelAnnotation(name="gap", type="Integer")
	public int gap;

	@LabelAnnotation(name="backGroundImageUrl", type="String")
	public String backGroundImageUrl;

	@LabelAnnotation(name="backGroundBMP", type="String")
	public String backGroundBMP;

	@LabelAnnotation(name="Width", type="Float")
	public float Width;

	@LabelAnnotation(name="Height", type="Float")
	public float Height;

	/**
	 * Annotated as Integer but declared float: the text is parsed as int, and Field.set widens it,
	 * so "3" is stored as 3.0.
	 */
	@LabelAnnotation(name="T20Direct", type="Integer")
	public float T20Direct=0;

	/**
	 * These boxed fields start at 0, so they are never null when their tag is missing.
	 */
	@LabelAnnotation(name="T20down", type="Integer")
	public Integer T20down=0;

	@LabelAnnotation(name="T20left", type="Integer")
	public Integer T20left=0;
	
	@LabelAnnotation(name="C800down", type="Integer")
	public Integer C800down=0;

	@LabelAnnotation(name="C800left", type="Integer")
	public Integer C800left=0;
	
	@LabelAnnotation(name="C600down", type="Integer")
	public Integer C600down=0;
	
	@LabelAnnotation(name="C600left", type="Integer")
	public Integer C600left=0;		

	@LabelAnnotation(name="DataSourcePath", type="String")
	public String DataSourcePath;

	@LabelAnnotation(name="LastUpdateTime", type="String")
	public String LastUpdateTime;

	@LabelAnnotation(name="LabelId", type="String")
	public String LabelId;

	@LabelAnnotation(name="LabelName", type="String")
	public String LabelName;

	/**
	 * Rows and columns are parsed as int, so text such as 2.0 throws NumberFormatException.
	 */
	@LabelAnnotation(name="PaperSize_Rows", type="Integer")
	public int PaperSize_Rows;

	@LabelAnnotation(name="PaperSize_Cols", type="Integer")
	public int PaperSize_Cols;
	
	/**
	 * Kept as text; this field is not parsed into a number.
	 */
	@LabelAnnotation(name="ElementCount", type="String")
	public String ElementCount;

	@LabelAnnotation(name="PaperSize_PaperName", type="String")
	public String PaperSize_PaperName;

	@LabelAnnotation(name="PrintDirect", type="Float")
	public float PrintDirect;

	@LabelAnnotation(name="PaperSize_PrinterName", type="String")
	public String PaperSize_PrinterName;

	@LabelAnnotation(name="PaperSize_PaperWidth", type="Float")
	public float PaperSize_PaperWidth;
	
	@LabelAnnotation(name="PaperSize_PaperHeight", type="Float")
	public float PaperSize_PaperHeight;

	@LabelAnnotation(name="PaperSize_MarginLeft", type="Float")
	public float PaperSize_MarginLeft;

	@LabelAnnotation(name="PaperSize_MarginTop", type="Float")
	public float PaperSize_MarginTop;

	@LabelAnnotation(name="PaperSize_ColMargin", type="Float")
	public float PaperSize_ColMargin;

	@LabelAnnotation(name="PaperSize_RowMargin", type="Float")
	public float PaperSize_RowMargin;
	
	@LabelAnnotation(name="leftMargin", type="Float")
	public float leftMargin;

	@LabelAnnotation(name="topMargin", type="Float")
	public float topMargin;
	
}
