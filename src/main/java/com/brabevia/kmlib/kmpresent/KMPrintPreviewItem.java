/*
 * Holds one preview entry: indexes locating a model's label and text box, plus its preview bitmap
 * and font text.
 */
package com.brabevia.kmlib.kmpresent;

import android.graphics.Bitmap;

public class KMPrintPreviewItem {
	/* 以下数据定位标签位置 */
	public int modelid;	/* 数据模型号 */
	public int labelid;	/* 标签号 */
	public int textidx;	/* 文本框号 */
	/* 以下为预览显示标签需要的数据 */
	public String misc;	/* 字体等信息 */
	public String fontsizeName;	/* 字体名和字号 */
	public Bitmap bmp;	/* 文字预览图片 */
	
	/**
	 * textidx stays 0, and misc and fontsizeName stay null until assigned.
	 */
	public KMPrintPreviewItem(Bitmap bmp, int mid, int lid)
	{
		modelid = mid;
		labelid = lid;
		this.bmp = bmp;
	}
}
