/*
 * Static helpers for directory paths and contents: adding a trailing separator, checking and
 * creating directories, joining path pieces, deleting, filtered deletion, renaming ".tmp" files
 * and moving whole trees. Most methods catch their own exceptions and report failure through a
 * false or zero result, logging the error. Per-file work is handed to KMFile. listFiles feeds
 * deleteFiles and removeTmpExtNames and never returns null, so those callers only need to loop.
 */
package com.prilania.common;

import android.text.TextUtils;

import java.io.File;
import java.util.regex.Pattern;

/** 目录操作类. */
public abstract class KMDirectory {

	public final static KMLog Log = KMLog.getLog("KMCommon");

	/**修正目录路径末尾<br>
	 * 如果文件夹名以路径分隔符结尾, 则原样返回
	 * 否则在末尾添加路径分隔符'/'
	 */
	public static String safePath(String path){
		// An empty or null path comes back unchanged, so null stays null; union replaces that null
		// with "".
		if (!TextUtils.isEmpty(path)){
			//检查文件路径结尾是否有'\'或'/'
			if (!path.endsWith(File.separator)){
				// With "/" as separator, "data/logs" becomes "data/logs/", while "data/logs/" is
				// kept as is; only File.separator is checked.
				path += File.separator;
			}
		}
		return path;
	}

	/**检查文件夹是否存在
	 * @param path 文件夹路径
	 * @return boolean
	 */
	public static boolean exists(String path) {
		boolean exists = false;
		if (!TextUtils.isEmpty(path)) {
			try {
				File directory = new File(path);
				exists = exists(directory);
			} catch (Exception e) {
				Log.e("","KMDirectory.exists(%s) failed for %s",path, e.toString());
			}
		}
		return exists;
	}
	/**检查文件夹是否存在
	 * @param directory 文件夹对象
	 * @return boolean
	 */
	public static boolean exists(final File directory){
		boolean exists = false;
		try {
			// A path that exists but is a regular file gives false.
			exists = directory.exists() && directory.isDirectory();
		} catch (Exception e) {
			Log.e("","KMDirectory.exists(%s) failed for %s",directory.getPath(), e.toString());
		}
		return exists;
	}

	/**合并目录路径
	 * @param base 基本目录路径, 可以使用/或\
	 * @param arguments 子目录相对路径
	 * */
	public static String union(String base, Object... arguments){
		String path = safePath(base);
		if (path == null) path = "";
		for (Object directory : arguments) {
			if (directory != null){
				String item = directory.toString();
				// Only one leading separator is dropped. For example, union("/sd", "a", "//b",
				// null) gives "/sd/a//b/", and the null argument is skipped.
				if (item.startsWith(File.separator)){
					item = item.substring(File.separator.length());
				}
				path += item;
				path = safePath(path);
			}
		}
		return path;
	}

	/**创建文件夹
	 * @param path 指定目录路径
	 * @return boolean
	 */
	public static boolean create(String path) {
		// Starts true so that an existing directory counts as success without calling mkdirs.
		boolean exists = true;
		if (TextUtils.isEmpty(path)) {
			exists = false;
		} else {
			try {
				File directory = new File(path);
				if (!exists(directory)) {
					exists = directory.mkdirs();
				}
			} catch (Throwable e) {
				Log.e("","KMDirectory.create(%s) failed for %s", path, e.toString());
				exists = false;
			}
		}
		return exists;
	}

	/**删除目录，递归删除
	 * @param path 文件夹路径
	 * @return boolean
	 */
	public static boolean delete(final String path) {
		return delete(path, true);
	}


	public static boolean delete(final String path, boolean subdirs) {
		boolean success = false;
		try {
			File directory = new File(path);
			// Any Throwable from building the File or deleting leaves success false.
			success = KMFile.delete(directory, subdirs);
		} catch (Throwable e) {
			Log.e("","KMDirectory.delete(%s, %s) failed for %s", path,subdirs,e.toString());
		}
		return success;
	}

	/**根据文件名格式删除文件
	 * @return 返回被删除的文件数目
	 * @param path 文件夹路径
	 * @param pattern 文件名过滤
	 * @param deleteMatch 为true时删除匹配的文件, 为false时删除不匹配的文件
	 * */
	public static int deleteFiles(String path, String pattern, boolean deleteMatch){
		// Unsorted listing; a missing directory yields an empty array and a count of 0.
		File[] files = listFiles(path, false);

		int count = 0;
		if (files != null && files.length > 0) {
			Pattern p = KMFile.getPattern(pattern);
			for (File file : files){
				// matches() needs the whole file name to fit the pattern, not just part of it.
				boolean matched = p.matcher(file.getName()).matches();
				// With deleteMatch true only matching entries are deleted; with false only the
				// non-matching ones are.
				if (matched == deleteMatch){
					if (KMFile.delete(file)){
						count++;
					}
				}
			}
		}
		return count;
	}

	public static int removeTmpExtNames(String path){
		File[] files = listFiles(path, false);

		int count = 0;
		if (files != null && files.length > 0) {
			for (File file : files){
				String filename = file.getAbsolutePath();
				String tmpExternName = KMFile.getExtName(filename);
				// The comparison expects getExtName to return the extension with its leading dot;
				// the count covers only successful moves.
				if (tmpExternName.equalsIgnoreCase(".tmp")){
					String dstFilename = KMFile.compFileName(filename, null, "");
					if (KMFile.move(filename, dstFilename))
						count++;
				}
			}
		}
		return count;
	}

	/**移动目录
	 * @param source 源文件夹
	 * @param target 目标文件夹
	 * @return 是否成功
	 */
	public static boolean move(final String source,final String target) {
		boolean success = false;
		if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(target)){
			// A missing source directory gives false without touching the target.
			if (!exists(source)){
				success = false;
			}else {
				String src = safePath(source);
				String tar = safePath(target);
				// Both paths now end in a separator and are compared ignoring case, so "/a/b" and
				// "/A/B/" count as the same directory and succeed without moving anything.
				if (src.equalsIgnoreCase(tar)){
					success = true;
				}else {
					//创建目标目录
					if (create(tar)) {
						File root = new File(src);
						File[] list = root.listFiles();
						boolean moved = true;
						// Files go through KMFile.move and subdirectories through a recursive move
						// into tar plus the entry name. A failure does not stop the loop, but it
						// keeps the source in place.
						for (File item : list){
							if (item.isFile()){
								String absolutePath = item.getAbsolutePath();
								String targetPath = tar + item.getName();
								if (!KMFile.move(absolutePath,targetPath)) moved = false;
							} else if (item.isDirectory()){
								String absolutePath = item.getAbsolutePath();
								String targetPath = tar + item.getName();
								if (!move(absolutePath,targetPath)) moved = false;
							}
						}
						//删除现在的文件夹
						if (moved) delete(src);
						success = moved;
					}
				}
			}
		}
		return success;
	}

	/**
	 * 列出目录下所有文件和目录, 按名称正排序
	 * @param path 待遍历的目录
	 * @return 返回包含内容的目录, 如果获取失败, 返回长度为0的目录
	 */
	public static File[] listFiles(final String path){
		return listFiles(path, true);
	}

	/**
	 * 列出目录下所有文件和目录
	 * @param path 待遍历的目录
	 * @param sortedByName 是否按文件名正排序
	 * @return 返回包含内容的目录, 如果获取失败, 返回长度为0的目录
	 */
	public static File[] listFiles(final String path, boolean sortedByName){
		File[] files = null;
		try {
			// File.listFiles returns null when the path is not a readable directory; that and any
			// thrown error end up as an empty array below.
			files = new File(path).listFiles();
			if (sortedByName){
				files = KMFile.dosort(files);
			}
		} catch (Throwable e) {}

		return files != null ? files : new File[]{};
	}
}//public abstract class KMDirectory {
