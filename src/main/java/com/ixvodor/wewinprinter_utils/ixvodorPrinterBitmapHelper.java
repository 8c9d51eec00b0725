/*
 * Encodes an Android Bitmap as PNG, either into a Base64 string or into a file at a given path.
 */
package com.ixvodor.wewinprinter_utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * 图片辅助类
 */
public class ixvodorPrinterBitmapHelper {

	/**
	 * 图片转为PNG的Base64字符串
	 * @param bitmap 图片
	 * @return Base64字符串，图片为空时返回null
	 */
	public static String Bitmap2Base64String(Bitmap bitmap){
		if(bitmap == null){
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP gives a single line with no inserted line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 保存图片为PNG文件
	 * @param bitmap 图片
	 * @param path 文件路径
	 */
	public static void savePic(Bitmap bitmap, String path){
		if(bitmap == null || path == null){
			return;
		}
		FileOutputStream out = null;
		try{
			out = new FileOutputStream(path);
			// Write failures are printed and swallowed, so the caller gets no sign that the save
			// failed.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// The stream is closed in every case, including after a failed write.
			if(out != null){
				try{
					out.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
}
