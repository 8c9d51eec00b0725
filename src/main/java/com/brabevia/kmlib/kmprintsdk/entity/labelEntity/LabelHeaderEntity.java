/*
 * Header properties of a label template: identity, page size, scale, margins, print direction and
 * gap, background image references, per-printer-model direction and offset settings, and
 * paper-sheet layout. Each public field is annotated with the XML tag it is read from and written
 * to through reflection. The type keyword decides how the tag text is parsed, and def gives the
 * text that saveFields leaves out.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public class LabelHeaderEntity {
    @LabelAnnotation(name="LabelName",type="String",def="")
    public String LabelName;
    @LabelAnnotation(name="LabelId",type="String",def="")
    public String LabelId;
    @LabelAnnotation(name="LastUpdateTime",type="String",def="")
    public String LastUpdateTime;

    @LabelAnnotation(name="DataSourcePath",type="String",def="")
    public String DataSourcePath;
    /**
     * Float fields are parsed with Float.parseFloat, so the tag text must be a decimal number such
     * as "50" or "40.5".
     */
    @LabelAnnotation(name="Height",type="Float",def="0")
    public float Height;
    @LabelAnnotation(name="Width",type="Float",def="0")
    public float Width;

    /**
     * Initialised to 1.0f, so a template without a scale tag keeps a scale of 1.
     */
    @LabelAnnotation(name="scale",type="Float",def="1")
    public float scale = 1.0f;

    @LabelAnnotation(name="backGroundBMP",type="String",def="")
    public String backGroundBMP;

    @LabelAnnotation(name="backGroundImageUrl",type="String",def="")
    public String backGroundImageUrl;

    @LabelAnnotation(name="PrintDirect",type="Float",def="0")
    public float PrintDirect;//打印方向

    @LabelAnnotation(name="leftMargin",type="Float",def="0")
    public float leftMargin;
    @LabelAnnotation(name="topMargin",type="Float",def="0")
    public float topMargin;
    /**
     * Parsed with Integer.parseInt, so text such as "2.5" throws and aborts the template load.
     */
    @LabelAnnotation(name="gap",type="Integer",def="0")
    public int gap;


    // 各机型的打印方向、偏移与扩展设置
    @LabelAnnotation(name="T10Direct",type="Integer",def="0")
    public float T10Direct = 0f;
    /**
     * These Integer fields declare no def, so their default text is the empty string. They start
     * at 0 when the XML has no matching tag.
     */
    @LabelAnnotation(name="T10down",type="Integer")
    public Integer T10down = 0;
    @LabelAnnotation(name="T10left",type="Integer")
    public Integer T10left = 0;
    @LabelAnnotation(name="T10expand",type="Integer")
    public Integer T10expand = 0;

    @LabelAnnotation(name="T20Direct",type="Integer")
    public float T20Direct = 0f;
    @LabelAnnotation(name="T20down",type="Integer")
    public Integer T20down = 0;
    @LabelAnnotation(name="T20left",type="Integer")
    public Integer T20left = 0;
    @LabelAnnotation(name="T20expand",type="Integer")
    public Integer T20expand = 0;


    /**
     * The Direct fields are floats with the Integer keyword: the tag text is parsed as an int and
     * widened to float when assigned.
     */
    @LabelAnnotation(name="C600Direct",type="Integer")
    public float C600Direct = 0f;
    @LabelAnnotation(name="C600down",type="Integer")
    public Integer C600down = 0;
    @LabelAnnotation(name="C600left",type="Integer")
    public Integer C600left = 0;
    @LabelAnnotation(name="C600expand",type="Integer")
    public Integer C600expand = 0;

    @LabelAnnotation(name="C800Direct",type="Integer")
    public float C800Direct = 0f;
    @LabelAnnotation(name="C800down",type="Integer")
    public Integer C800down = 0;
    @LabelAnnotation(name="C800left",type="Integer")
    public Integer C800left = 0;
    @LabelAnnotation(name="C800expand",type="Integer")
    public Integer C800expand = 0;

    /**
     * The PaperSize group describes a sheet holding several labels: rows and columns count the
     * labels, while the margins give the spacing between and around them, in the same units as
     * Width and Height.
     */
    @LabelAnnotation(name="PaperSize_PaperName",type="String",def="")
    public String PaperSize_PaperName;

    @LabelAnnotation(name="PaperSize_PrinterName",type="String",def="")
    public String PaperSize_PrinterName;

    @LabelAnnotation(name="PaperSize_PaperWidth",type="Float",def="0")
    public float PaperSize_PaperWidth;

    @LabelAnnotation(name="PaperSize_PaperHeight",type="Float",def="0")
    public float PaperSize_PaperHeight;

    @LabelAnnotation(name="PaperSize_Rows",type="Integer",def="0")
    public int PaperSize_Rows;

    @LabelAnnotation(name="PaperSize_Cols",type="Integer",def="0")
    public int PaperSize_Cols;

    @LabelAnnotation(name="PaperSize_RowMargin",type="Float",def="0")
    public float PaperSize_RowMargin;

    @LabelAnnotation(name="PaperSize_ColMargin",type="Float",def="0")
    public float PaperSize_ColMargin;

    @LabelAnnotation(name="PaperSize_MarginLeft",type="Float",def="0")
    public float PaperSize_MarginLeft;

    @LabelAnnotation(name="PaperSize_MarginTop",type="Float",def="0")
    public float PaperSize_MarginTop;

}
