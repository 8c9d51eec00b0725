/*
 * Opens a TrueType file, walks its table directory to the name table, and fills fontProperties
 * with name ID to string. getFontName then reads the family name, or falls back to the full name.
 * parse clears the map first, so each result reflects only the last call. A failed parse keeps
 * whatever was read before the error, which is possibly nothing, and getFontName then returns "".
 */
package com.ixvodor.wewinprinter_utils;

import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * TTF字体文件属性解析：读取字体文件name表中的名称
 */
public class ixvodorPrinterTTFAttributesParser {

	// name表中的名称编号：1 字体族名，4 完整名称
	public static final int FAMILY_NAME = 1;
	public static final int FULL_FONT_NAME = 4;

	/**
	 * Keyed by name-table name ID; each parse call replaces the contents.
	 */
	private final HashMap<Integer, String> fontProperties = new HashMap<>();

	/**
	 * 解析字体文件，失败时名称为空
	 * @param fileName 字体文件路径
	 */
	public void parse(String fileName){
		fontProperties.clear();
		if(fileName == null){
			return;
		}
		RandomAccessFile file = null;
		try{
			file = new RandomAccessFile(fileName, "r");
			// 偏移表：版本(4) 表数量(2) searchRange entrySelector rangeShift(6)
			file.seek(4);
			int numTables = file.readUnsignedShort();
			file.skipBytes(6);
			// Each directory record is 16 bytes: tag, checksum, offset and length, 4 bytes each.
			for(int i = 0; i < numTables; i++){
				byte[] tag = new byte[4];
				file.readFully(tag);
				file.skipBytes(4);// checkSum
				// The mask reads the 32-bit offset as unsigned.
				long offset = file.readInt() & 0xFFFFFFFFL;
				file.skipBytes(4);// length
				if("name".equals(new String(tag, "ISO-8859-1"))){
					readNameTable(file, offset);
					// Only the name table is read; the scan stops once it is found.
					break;
				}
			}
		}catch(Exception ex){
			// A missing or truncated file is only logged, and the entries read so far stay in the
			// map.
			ex.printStackTrace();
		}finally{
			if(file != null){
				try{
					file.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	private void readNameTable(RandomAccessFile file, long tableOffset) throws Exception{
		// The header is format, count and stringOffset, 2 bytes each; the records follow at +6, 12
		// bytes each.
		file.seek(tableOffset + 2);// format
		int count = file.readUnsignedShort();
		int stringOffset = file.readUnsignedShort();
		for(int i = 0; i < count; i++){
			// Seeks to each record explicitly because reading the previous string moved the file
			// pointer.
			file.seek(tableOffset + 6 + i * 12L);
			int platformId = file.readUnsignedShort();
			file.skipBytes(4);// encodingID languageID
			int nameId = file.readUnsignedShort();
			int length = file.readUnsignedShort();
			int offset = file.readUnsignedShort();
			// A Windows record always overwrites; any other platform fills only an ID not yet
			// stored. So Mac then Windows, or Windows then Mac, both keep the Windows name.
			if(fontProperties.containsKey(nameId) && platformId != 3){
				continue;// Windows平台的名称优先
			}
			byte[] bytes = new byte[length];
			// stringOffset is relative to the table start, and each record's offset is relative to
			// that.
			file.seek(tableOffset + stringOffset + offset);
			file.readFully(bytes);
			// Unicode与Windows平台为UTF-16BE，Macintosh平台为单字节
			String name = (platformId == 0 || platformId == 3) ? new String(bytes, "UTF-16BE") : new String(bytes, "ISO-8859-1");
			fontProperties.put(nameId, name);
		}
	}

	/**
	 * 字体族名，未解析到时返回空字符串
	 */
	public String getFontName(){
		String name = fontProperties.get(FAMILY_NAME);
		if(name == null){
			name = fontProperties.get(FULL_FONT_NAME);
		}
		return name == null ? "" : name;
	}
}
