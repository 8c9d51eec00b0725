package com.prilania.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class KMAssets {
	public static final KMLog Log = KMLog.getLog("KMCommon");

	public static final int MODE_SHAREDFONTS = 5601;
	
	public static String getClonedFile(String name) {
		return getClonedFile(null, name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Get assets file's full path in local file path.<br>
	 * Clone it from resources if not yet.
	 * 
	 * @param ctx The Context of current application(or Activity, Service, etc).
	 * @param name The file name(with sub folders) in resources.
	 * @return String of full path in local file system, or {@code null} is an error occurred.
	 */
	public static String getClonedFile(Context ctx, String name) {
		return getClonedFile(ctx, name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Get assets file's full path in local file path.<br>
	 * Clone it from resources if not yet.
	 * 
	 * @param name The file name(with sub folders) in resources.
	 * @param mode Use {@link Context#MODE_PRIVATE}, or other mode like {@link Context#MODE_WORLD_READABLE}
	 * 		  or KMAssets.MODE_SHAREDFONTS(5601).
	 * @return String of full path in local file system, or {@code null} is an error occurred.
	 */
	public static String getClonedFile(String name, int mode) {
		return getClonedFile(null, name, mode);
	}
	
	/**
	 * Get assets file's full path in local file path.<br>
	 * Clone it from resources if not yet.
	 * 
	 * @param ctx The Context of current application(or Activity, Service, etc).
	 * @param name The file name(with sub folders) in resources.
	 * @param mode Use {@link Context#MODE_PRIVATE}, or other mode like {@link Context#MODE_WORLD_READABLE}
	 * 		  or KMAssets.MODE_SHAREDFONTS(5601).
	 * @return String of full path in local file system, or {@code null} is an error occurred.
	 */
	public static String getClonedFile(Context ctx, String name, int mode) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		
		if (ctx == null) {
			ctx = KMApplication.getContext();
			if (ctx == null) {
				return null;
			}
		}
		
		String dir = null;
		// MODE_SHAREDFONTS is not a Context mode, so it maps to a private "fonts" folder. Every
		// other mode except private uses "assets_pub" and is passed to getDir.
		switch (mode) {
		case Context.MODE_PRIVATE:
			dir = "assets";
			break;
		case MODE_SHAREDFONTS:
			mode = Context.MODE_PRIVATE;
			dir = "fonts";
			break;
		default:
			dir = "assets_pub";
			break;
		}
		
		// Only the getDir call is serialized; the copy below is not.
		synchronized (KMAssets.class) {
			dir = ctx.getDir(dir, mode).getAbsolutePath();
		}
		String clonedName = KMDirectory.safePath(dir) + name;
		// An existing file is returned as is, so a changed asset is not copied again.
		if (!KMFile.exists(clonedName)) {
			// Copying to a .tmp file and renaming it means clonedName appears only after a full
			// copy.
			String tmp = clonedName + ".tmp";
			InputStream is = null;
			try
			{
				is = ctx.getAssets().open(name);
				if (!KMFile.copy(is, tmp)) {
					KMFile.delete(tmp);
					return null;
				}
				new File(tmp).renameTo(new File(clonedName));
			}
			catch (IOException e) {
				Log.e("", "KMAssets.getClonedFile(%s) failed for %s", name, e.toString());
				KMFile.delete(tmp);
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
		
		return clonedName;
	}
	
	public static ArrayList<String> getFiles(String pattern) {
		Context ctx = KMApplication.getContext();
		if (ctx == null) {
			return null;
		}
		if (pattern == null) {
			pattern = "";
		}
		// The folder part of the pattern picks what to list, and the name part filters entries by
		// full match.
		String path = KMFile.getFilePath(pattern);
		String name = KMFile.getFileName(pattern);
		if (TextUtils.isEmpty(name)) {
			name = "*"; // empty name means all, same as "*"
		}
		Pattern fileName = KMFile.getPattern(name);
		
		ArrayList<String> files = null;
		try
		{
			files = new ArrayList<String>();
			String[] assets = ctx.getAssets().list(path);
			if (assets != null && assets.length > 0) {
				for (String a : assets) {
					if (fileName.matcher(a).matches()) {
						files.add(path + a);
					}
				}
			}
			// No match gives an empty list. Null means there was no Context or an error occurred.
			return files;
		}
		catch (Throwable e)
		{
			Log.e("", "KMAssets.getFiles(%s) failed for %s", pattern, e.toString());
		}
		return null;
	}

}
