/*
 * Holds the shared state of one label item as public fields: size, position, rotation, content,
 * font styling and several rectangle edge sets. Each field carries a LabelAnnotation whose name
 * repeats the field name and whose type is Integer, Float or String. Subclasses implement
 * drawPreView to render the item onto a Canvas. The line, frame, table and barcode types all
 * follow the same steps: convert tempWidth, tempHeight, RectLabelLeft and RectLabelTop from
 * millimetres to pixels, build an off-screen bitmap, pass it through setRotate when rate is
 * non-zero, draw it, then recycle it.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * Each concrete subclass must supply drawPreView, and setRotate is the only method shared here.
 */
public abstract class BaseTypeEntity {
	@LabelAnnotation(name = "type", type = "Integer")
	public int type;
	/**编码*/
	@LabelAnnotation(name = "encoding", type = "Integer")
	public int encoding;
	/**以毫米为单位的宽度*/
	@LabelAnnotation(name = "width", type = "Float")
	public float width;
	/**以毫米为单位的缩放过度宽度*/
	@LabelAnnotation(name = "tempWidth", type = "Float")
	public float tempWidth;
	/**以毫米为单位的缩放过度高度*/
	@LabelAnnotation(name = "tempHeight", type = "Float")	
	public float tempHeight;
	/**以毫米为单位的高度*/
	@LabelAnnotation(name = "height", type = "Float")	
	public float height;
	/**X坐标*/
	@LabelAnnotation(name = "left", type = "Float")
	public float left;
	/**Y坐标*/
	@LabelAnnotation(name = "top", type = "Float")
	public float top;
	/**缩放比例*/
	@LabelAnnotation(name = "scale", type = "Float")
	public float scale;
	/**ID*/
	@LabelAnnotation(name = "id", type = "String")
	public String id;
	/**打印内容是否被选中*/
	@LabelAnnotation(name = "isselected", type = "String")
	public String isselected;
	/**打印内容是否被缩放过*/
	@LabelAnnotation(name = "iszoom", type = "String")
	public String iszoom;
	@LabelAnnotation(name = "blankSpaceWidth", type = "Float")
	public float blankSpaceWidth;
	/**打印内容是否被锁定*/
	@LabelAnnotation(name = "isLock", type = "String")
	public String isLock;
	/**打印内容是否可以打印*/
	@LabelAnnotation(name = "isPrinter", type = "String")
	public String isPrinter;
	/**旋转角度*/
	@LabelAnnotation(name = "rate", type = "Float")
	public float rate;
	/**文本Byte数据*/
	@LabelAnnotation(name = "_content", type = "String")
	public String _content;
	/**文本内容*/
	@LabelAnnotation(name = "FormatContent", type = "String")
	public String FormatContent;
	/**标题内容*/
	@LabelAnnotation(name = "Title", type = "String")
	public String Title;
	/**背景透明度*/
	@LabelAnnotation(name = "barckgroundTransparency", type = "Integer")
	public int barckgroundTransparency;
	@LabelAnnotation(name = "fontIndex", type = "Integer")
	public int fontIndex;
	/**字体大小*/
	@LabelAnnotation(name = "fontSize", type = "Float")
	public float fontSize;
	/**字体宽缩放比例*/
	@LabelAnnotation(name = "fontWidthScale", type = "Float")
	public float fontWidthScale;
	/**字体下划线*/
	@LabelAnnotation(name = "fontUnderline", type = "Integer")
	public int fontUnderline;
	/**字体加粗*/
	@LabelAnnotation(name = "fontBlod", type = "Integer")
	public int fontBlod;
	/**字体斜体*/
	@LabelAnnotation(name = "fontItalic", type = "Integer")
	public int fontItalic;
	/**每个数据内容所对应的对象项的前绑定数据源的原始列名*/
	@LabelAnnotation(name = "dataSourceColName", type = "String")
	public String dataSourceColName;
	/**每个数据内容所对应的对象项的前绑定数据源的原始列名索引*/
	@LabelAnnotation(name = "dataSourceColIndex", type = "String")
	public String dataSourceColIndex;
	@LabelAnnotation(name = "zoomdirect", type = "Integer")
	public int zoomdirect;
	@LabelAnnotation(name = "ismoving", type = "String")
	public String ismoving;
	@LabelAnnotation(name = "isclicked", type = "String")
	public String isclicked;

	/**
	 * RectLabelLeft and RectLabelTop are the item's origin in millimetres. The drawing subclasses
	 * convert them with Dimension.mm2px and put the top-left corner of their rendered bitmap
	 * there, sized from tempWidth and tempHeight rather than width and height.
	 */
	@LabelAnnotation(name = "RectLabelLeft", type = "Float")
	public float RectLabelLeft;
	@LabelAnnotation(name = "RectLabelTop", type = "Float")
	public float RectLabelTop;
	@LabelAnnotation(name = "RectLeft", type = "Float")
	public float RectLeft;
	@LabelAnnotation(name = "RectTop", type = "Float")
	public float RectTop;
	@LabelAnnotation(name = "RectRight", type = "Float")
	public float RectRight;
	@LabelAnnotation(name = "RectBottom", type = "Float")
	public float RectBottom;
	/**
	 * The Lt, Rt, Rb and Lb groups each hold the left, right, top and bottom edges of one
	 * rectangle.
	 */
	@LabelAnnotation(name = "LtSelectRectLeft", type = "Float")
	public float LtSelectRectLeft;
	@LabelAnnotation(name = "LtSelectRectRight", type = "Float")
	public float LtSelectRectRight;
	@LabelAnnotation(name = "LtSelectRectTop", type = "Float")
	public float LtSelectRectTop;
	@LabelAnnotation(name = "LtSelectRectBottom", type = "Float")
	public float LtSelectRectBottom;
	@LabelAnnotation(name = "RtSelectRectLeft", type = "Float")
	public float RtSelectRectLeft;
	@LabelAnnotation(name = "RtSelectRectRight", type = "Float")
	public float RtSelectRectRight;
	@LabelAnnotation(name = "RtSelectRectTop", type = "Float")
	public float RtSelectRectTop;
	@LabelAnnotation(name = "RtSelectRectBottom", type = "Float")
	public float RtSelectRectBottom;
	@LabelAnnotation(name = "RbSelectRectLeft", type = "Float")
	public float RbSelectRectLeft;
	@LabelAnnotation(name = "RbSelectRectRight", type = "Float")
	public float RbSelectRectRight;
	@LabelAnnotation(name = "RbSelectRectTop", type = "Float")
	public float RbSelectRectTop;
	@LabelAnnotation(name = "RbSelectRectBottom", type = "Float")
	public float RbSelectRectBottom;
	@LabelAnnotation(name = "LbSelectRectLeft", type = "Float")
	public float LbSelectRectLeft;
	/**
	 * This field and its annotation name are both LbelectRectRight, and the next pair are both
	 * LbelectRectTop, unlike the LbSelectRect prefix of the group's other two fields, so a rename
	 * must change field and annotation together.
	 */
	@LabelAnnotation(name = "LbelectRectRight", type = "Float")
	public float LbelectRectRight;
	@LabelAnnotation(name = "LbelectRectTop", type = "Float")
	public float LbelectRectTop;
	@LabelAnnotation(name = "LbSelectRectBottom", type = "Float")
	public float LbSelectRectBottom;
	
	/** 绘制画面
	 * @param canvas 画布
	 * @param printData 要绘制的数据内容
	 */
	public abstract void drawPreView(Canvas canvas,String printData);
	/**
	 * 根据角度旋转
	 * @param rotate 旋转角度
	 * @param bitmap 目标bitmap
	 * @return 旋转后的bitmap，原bitmap会被回收
	 */
	public Bitmap setRotate(float rotate,Bitmap bitmap){
		// The pivot is the bitmap centre, found by integer halving, so a 101-pixel-wide bitmap
		// pivots at x 50.
		Matrix matrix = new Matrix();
		matrix.setRotate(rotate,bitmap.getWidth()/2,bitmap.getHeight()/2);
		// createBitmap with a matrix sizes the result to the rotated bounds: at 90 degrees a
		// 200x50 bitmap comes back 50x200, and other angles grow the result to hold the corners.
		// The filter flag smooths the resampled pixels.
		Bitmap b = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		// The source is recycled here, so callers must use only the returned bitmap afterwards;
		// each caller in this package reassigns its variable to the result.
		if(!bitmap.isRecycled()){
			bitmap.recycle();
		}
		return b;
	}
}
