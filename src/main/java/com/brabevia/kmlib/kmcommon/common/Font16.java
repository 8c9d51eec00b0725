/*
 * Renders text from 16-pixel-high bitmap font tables in the app's assets. Characters below 0x80
 * use 16-byte, 8-pixel-wide glyphs at offset char*16; other characters are encoded with GB2312 and
 * mapped to a 32-byte, 16x16 glyph index. resolveString turns a string's first character into a
 * 0/1 matrix, and drawStringLine lays a whole string out left to right as black on white in an
 * ARGB bitmap. Each lookup opens the asset, skips to the glyph and reads its bytes.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.view.KMContext;

import java.io.IOException;
import java.io.InputStream;

public class Font16 {
	/**
	 * Replaced on each resolveString call, whose return value is this same array.
	 */
	private byte[][] arr;

	private static final String ENCODE = "GB2312";
	// 汉字字库文件
	private static final String ZK16 = "font/HZK16.DOT";
	private static final String ASC16 = "font/ASC16.DOT";

	/**
	 * Wide-glyph sizes: 16 rows, 2 bytes per row and 32 bytes per glyph.
	 */
	private int all_16_32 = 16;
	private int all_2_4 = 2;
	private int all_32_128 = 32;

	private int font_width = 8;
	private int font_height = 16;
	private int all_16 = 16;

	/**
	 * str must be non-empty; only its first character is used.
	 */
	public byte[][] resolveString(String str) {

		byte[] data;
		if (str.charAt(0) < 0x80) {
			arr = new byte[font_height][font_width];
			data = read_a(str.charAt(0));

			int byteCount = 0;
			int lCount = 0;
			for (int line = 0; line < 16; line++, lCount = 0) { // line <16,
																// 根据字体大小而定
				for (int k = 0; k < 1; k++) { // 一个byte
					// 分解为8个
					for (int j = 0; j < 8; j++) {
						// Bit 7 - j puts the most significant bit leftmost; the byte 0x81 gives
						// the row 1,0,0,0,0,0,0,1.
						if ((((data[byteCount] >> (7 - j)) & 1) == 1)) {
							arr[line][lCount] = 1;
						} else {
							arr[line][lCount] = 0;
						}
						++lCount;
					}
					++byteCount;
				}
			}

		} else {
			arr = new byte[all_16_32][all_16_32];
			// Each wide row spans two bytes, giving columns 0 to 7 from the first and 8 to 15 from
			// the second.
			data = getPrintGB18030(str.substring(0, 1));

			int byteCount = 0;
			int lCount = 0;
			for (int line = 0; line < all_16_32; line++, lCount = 0) { // line
				// <16,
				// 根据字体大小而定
				for (int k = 0; k < all_2_4; k++) { // 一个byte
					// 分解为8个
					for (int j = 0; j < 8; j++) {
						if (((data[byteCount] >> (7 - j) & 1) == 1)) {
							arr[line][lCount] = 1;
						} else {
							arr[line][lCount] = 0;
						}
						++lCount;
					}
					++byteCount;
				}
			}

		}
		return arr;
	}

	// 字符串 画图 为一行
	public Bitmap drawStringLine(String str) {
		int i, j, k;
		int Width = 0;
		// Width adds 8 per character below 0x80 and 16 otherwise, so "A中" is 24 pixels wide.
		for (i = 0; i < str.length(); i++) {
			char Ch = str.charAt(i);
			if (Ch < 0x80) {
				Width += 8;
			} else {
				Width += 16;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(Width, 16, Bitmap.Config.ARGB_8888);
		int Pixels[] = new int[Width * 16];

		byte[] data;

		int x = 0;
		for (i = 0; i < str.length(); i++) {
			char Ch = str.charAt(i);
			if (Ch < 0x80) {

				arr = new byte[font_height][font_width];
				data = read_a(Ch);

				int byteCount = 0;
				for (int y = 0; y < 16; y++) { // 字体高度，固定相同
					int xx = 0;
					for (k = 0; k < 1; k++) { // 字体宽度，在类型为2中多于1个
						for (j = 0; j < 8; j++) {
							if (((data[byteCount] >> (7 - j) & 1) == 1)) {
								// Pixels are stored row-major: column 2 of the glyph at x = 8 in
								// row 2 of a 24-wide bitmap is index 2*24+8+2 = 58. Set bits are
								// opaque black, clear bits opaque white.
								Pixels[y * Width + x + xx] = 0xFF000000;
							} else {
								Pixels[y * Width + x + xx] = 0xFFFFFFFF;
							}
							++xx;
						}
						++byteCount;
					}
				}
				x += 8;
			} else {
				// 画汉字

				arr = new byte[all_16_32][all_16_32];
				data = getPrintGB18030(String.valueOf(Ch));

				int byteCount = 0;
				for (int y = 0; y < all_16_32; y++) { // 字体高度，固定相同
					int xx = 0;
					for (k = 0; k < all_2_4; k++) { // 字体宽度，在类型为2中多于1个
						for (j = 0; j < 8; j++) {
							if (((data[byteCount] >> (7 - j) & 1) == 1)) {
								Pixels[y * Width + x + xx] = 0xFF000000;
							} else {
								Pixels[y * Width + x + xx] = 0xFFFFFFFF;
							}
							++xx;
						}
						++byteCount;
					}
				}
				x += 16;
			}
		}
		bmp.setPixels(Pixels, 0, Width, 0, 0, Width, 16);
		return bmp;
	}

	/**
	 * The buffer is allocated before the asset opens, so an I/O failure yields 16 zero bytes, a
	 * blank glyph; 'A' (65) is read from byte 1040.
	 */
	protected byte[] read_a(char char_num) {
		String filename = ASC16;
		InputStream inputStream;
		int ascii = char_num;
		byte[] data = null;
		try {
			data = new byte[all_16];
			inputStream = KMContext.getApplicationContext().getResources().getAssets().open(filename);
			int offset = ascii * 16;

			inputStream.skip(offset);
			inputStream.read(data, 0, all_16);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Subtracting 0xA0 gives 1-based area and position; area 0xB0 with position 0xA1 gives
	 * 32*((16-1)*94+0) = 45120. Returns null if reading fails.
	 */
	protected byte[] read(int areaCode, int posCode) {
		int area = areaCode - 0xa0;
		int pos = posCode - 0xa0;
		byte[] data = null;
		// read character
		try {
			InputStream in = KMContext.getApplicationContext().getResources().getAssets().open(ZK16);
			long offset = all_32_128 * ((area - 1) * 94 + pos - 1);

			in.skip(offset);
			data = new byte[all_32_128];
			in.read(data, 0, all_32_128);
			in.close();
		} catch (Exception ex) {

		}
		return data;
	}

	/**
	 * Turns the two signed encoded bytes into 0 to 255; on failure the entries not yet set stay 0.
	 */
	protected int[] getByteCode(String str) {

		int[] byteCode = new int[2];
		try {
			byte[] data = str.getBytes(ENCODE);
			/**
			 * 所有双字节汉字的第一个字节均使用了0xA1-0xF7（把01-87区的区号加上0xA0），
			 * 而汉字的第二个字节使用了0xA1-0xFE（把01-94加上0xA0）
			 * 故一个汉字在内存中占用两个字节，每个字节8bit,而每个ASCII字符在内存中占用8bit
			 * ，所以计算机这样区分汉字与ASCII:首先检测第一个字节，如果大于0xa0，就假定是汉字
			 */
			byteCode[0] = (data[0] < 0 ? (int) data[0] + 256 : data[0]);
			byteCode[1] = (data[1] < 0 ? (int) data[1] + 256 : data[1]);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return byteCode;
	}

	// 取得字符的GB原码
	private byte[] getPrintGB18030(String str) {
		int Code1 = 0, Code2 = 0, Code3 = 0, Code4 = 0;
		try {
			byte[] data = str.getBytes(ENCODE);
			Code1 = (data[0] & 0xFF);
			Code2 = (data[1] & 0xFF);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		long CodeAddr;
		if (Code3 != 0 && Code4 != 0) {
			CodeAddr = (Code1 - 0x81) * 12600 + (Code2 - 0x39) * 1260 - 2380 - 0x39 + 22046;
		} else {

			// The lead and trail byte ranges select a glyph index; lead 0xB0 with trail 0xA1 gives
			// (0)*94+0+1038 = 1038, read from byte 1038*32 = 33216.
			if ((Code1 >= 0xA1) && (Code1 <= 0xA9) && (Code2 >= 0xA1)) {
				CodeAddr = (Code1 - 0xA1) * 94 + (Code2 - 0xA1);
			} else if ((Code1 >= 0xA8) && (Code1 <= 0xA9) && (Code2 < 0xA1)) {
				// Lowering trails above 0x7F by one skips 0x7F, so trails 0x40 to 0x7E and 0x80
				// onward map to consecutive indexes.
				if (Code2 > 0x7F) {
					Code2 -= 1;
				}
				CodeAddr = (Code1 - 0xA8) * 96 + (Code2 - 0x40) + 846;
			} else if ((Code1 >= 0xB0) && (Code1 <= 0xF7) && (Code2 >= 0xA1)) {
				CodeAddr = (Code1 - 0xB0) * 94 + (Code2 - 0xA1) + 1038;
			} else if ((Code1 < 0xA1) && (Code1 >= 0x81)) {
				if (Code2 > 0x7F) {
					Code2 -= 1;
				}
				CodeAddr = (Code1 - 0x81) * 190 + (Code2 - 0x40) + 1038 + 6768;
			} else if ((Code1 >= 0xAA) && (Code2 < 0xA1)) {
				if (Code2 > 0x7F) {
					Code2 -= 1;
				}
				CodeAddr = (Code1 - 0xAA) * 96 + (Code2 - 0x40) + 1038 + 12848;
			} else {
				// Byte pairs in none of these ranges read glyph 0.
				CodeAddr = 0;
				// invalid codes and (Code1 = 0x80)
			}

		}
		// Stays null if opening or reading the asset fails.
		byte[] data = null;
		// read character
		try {
			InputStream in = KMContext.getApplicationContext().getResources().getAssets().open(ZK16);
			in.skip(CodeAddr * all_32_128);

			data = new byte[all_32_128];
			in.read(data, 0, all_32_128);
			in.close();
		} catch (Exception ex) {

		}
		return data;
	}
}
