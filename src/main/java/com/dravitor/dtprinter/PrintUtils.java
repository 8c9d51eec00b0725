/*
 * Static helpers: one loads a bitmap from the classpath image folder, the other shortens a string
 * to a given display width.
 */
package com.dravitor.dtprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class PrintUtils {	
	/**
	 * 获取指定文件名的图片
	 * 
	 * @param fileName  文件名
	 */
	public static Bitmap getImage(String fileName) {
		// Reads from the classpath under /com/dravitor/image/; a missing resource or a decode
		// failure gives null, and the stream is closed either way.
		InputStream is = null;
		try {
			is = PrintUtils.class.getResourceAsStream("/com/dravitor/image/"
					+ fileName);
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) { // 读取失败时返回null
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * "abcdefghij" at maxWidth 8 has width 10; the tail takes g to j (width 4), the head limit is
	 * 8 - 4 - 2 = 2 giving "ab", and the result is "ab**ghij". A non-empty s with maxWidth 0 or
	 * less is returned unchanged. Below 6 the head limit is 0 or less, so only "**" and the tail
	 * remain.
	 */
	public static String getShortString(String s, int maxWidth) {
		if (TextUtils.isEmpty(s)) {
			s = "";
		} else if (maxWidth > 0) {
			// 编码大于0xFF的字符宽度算2，其余算1；超长时保留开头部分和宽度不超过4的结尾部分，中间以两个星号代替
			int length = 0;
			for (int i = 0; i < s.length(); i++) {
				length += (s.charAt(i) >= 256 ? 2 : 1);
			}

			if (length > maxWidth) {
				final int ELLIPSIS_LENGTH = 4;
				String tail = "";
				int tailLength = 0;
				for (int i = s.length() - 1; i >= 0; i--) {
					char ch = s.charAt(i);
					tailLength += (ch >= 256 ? 2 : 1);
					if (tailLength > ELLIPSIS_LENGTH)
						break;
					tail = ch + tail;
				}
				String head = "";
				int headLength = 0;
				int hLength = maxWidth - ELLIPSIS_LENGTH - 2;
				for (int i = 0; i < s.length(); i++) {
					char ch = s.charAt(i);
					headLength += (ch >= 256 ? 2 : 1);
					if (headLength > hLength)
						break;
					head = head + ch;
				}
				s = head + "**" + tail;
			}
		} 
		return s;
	}
}
