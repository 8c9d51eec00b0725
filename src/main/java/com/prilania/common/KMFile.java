/*
 * Static helpers for Android file paths and files. They split a path into directory, base name and
 * extension at the platform separator, and they test, size, create, copy, move, delete and save
 * files. Most failures are logged through the shared Log and returned as false, -1 or null rather
 * than thrown. File copies pass through the stream copy, and a move tries a rename before falling
 * back to a channel copy that then deletes the source. The name comparator splits each name with
 * FileNameInfo into prefix, trailing number and suffix, so that "a2" sorts before "a10";
 * fileComparator and dosort apply it to absolute paths.
 */
package com.prilania.common;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

public class KMFile {
	/**
	 * 日志
	 */
	public static final KMLog Log = KMLog.getLog("KMCommon"); //$NON-NLS-1$
	/**
	 * 临时扩展名
	 */
	public static final String TmpExtName = ".tmp"; //$NON-NLS-1$

	/**
	 * Takes the last dot in the name part only and keeps the dot: "x.tar.gz" gives ".gz", and
	 * "/a.b/c" gives "" because the directory's dot is already cut off; null or empty input is
	 * returned as it came.
	 */
	public static String getExtName(String fullName) { 
		String s = getFileName(fullName); 
		if (!TextUtils.isEmpty(s)) {
			int i = s.lastIndexOf('.');
			s = (i < 0 ? "" : s.substring(i)); //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Returns the text after the last separator, so "/sd/a.txt" gives "a.txt"; input with no
	 * separator comes back whole.
	 */
	public static String getFileName(String fullName) {
		String s = fullName;
		if (!TextUtils.isEmpty(s)) {
			int i = s.lastIndexOf(File.separator);
			s = (i < 0 ? s : s.substring(i + 1));
		}
		return s;
	}

	/**
	 * Keeps the trailing separator ("/sd/a.txt" gives "/sd/"), so getFilePath plus getFileName
	 * rebuilds the input; input with no separator gives "".
	 */
	public static String getFilePath(String fullName) {
		String s = fullName;
		if (!TextUtils.isEmpty(s)) {
			int i = s.lastIndexOf(File.separator);
			s = (i < 0 ? "" : s.substring(0, i + 1)); //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Drops the directory and then the last extension: "/sd/a.b.txt" gives "a.b".
	 */
	public static String getFileNameWithoutExt(String fullName) {
		String s = getFileName(fullName);
		if (!TextUtils.isEmpty(s)) {
			int i = s.lastIndexOf('.');
			s = (i < 0 ? s : s.substring(0, i));
		}
		return s;
	}

	/**
	 * The directory is kept and newExtName replaces the old extension, so it should include its
	 * dot: ("/sd/a.txt", ".bak") gives "/sd/a.bak". A null newExtName keeps the old extension.
	 */
	public static String fileNameWithNewExt(String fileName, String newExtName) {
		String fn = compFileName(fileName, null, newExtName);
		return fn;
	}

	/**
	 * Joins directory, base name and extension, taking each from origName unless an override is
	 * given; an empty targExtName strips the extension, so ("/sd/a.txt", null, "") gives "/sd/a".
	 * A null origName returns null.
	 */
	public static String compFileName(String origName, String targPath, String targExtName) {
		String rfn = null;
		if (origName != null) {
			String s1 = (targPath == null ? getFilePath(origName) : KMDirectory.safePath(targPath));
			String s2 = (targExtName == null ? getExtName(origName) : targExtName);
			rfn = (s1 + getFileNameWithoutExt(origName) + s2);
		}
		return rfn;
	}
	
	/**
	 * 获取要在界面显示的名称；如果是在外部存储器中， 将会自动替换掉前面部分
	 * @param filename
	 * @return
	 */
	public static String getShownNameESD(String filename) {
		// Null or empty names are returned unchanged.
		if (!TextUtils.isEmpty(filename)) {
			try {
				String strESD = Environment.getExternalStorageDirectory().getAbsolutePath();
				strESD = KMDirectory.safePath(strESD);
				if (!TextUtils.isEmpty(strESD)) {
					if (filename.startsWith(strESD)) {
						// Cuts the storage prefix except for its final character, so the shown
						// name keeps one leading character of that prefix.
						filename = filename.substring(strESD.length() - 1);
					}
				}
			} catch (Throwable ex) {
			}
			// Every platform separator becomes a backslash, including in names outside external
			// storage.
			filename = filename.replace(File.separatorChar, '\\');
		}
		return filename;
	}
	
	/**
	 * 根据字符串获得模板对象
	 * @param pattern
	 * @return
	 */
	public static Pattern getPattern(String pattern) {
		// An empty wildcard matches any text.
		if (TextUtils.isEmpty(pattern)) {
			return Pattern.compile(".*"); //$NON-NLS-1$
		} else {
			//\\ -> \\\\ \ -> \\ . -> \. ? -> . * -> .*
			pattern = pattern.replace('.', (char)1).replace('?', '.').replace("*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
			// Wildcards become regex. Dots were parked as char 1 so that the dots added for '?'
			// and '*' stay unescaped; backslashes are then doubled and each parked char becomes an
			// escaped dot. "*.txt" becomes ".*" + char 1 + "txt", then ".*\.txt".
			pattern = pattern.replace("\\", "\\\\").replace(String.valueOf((char)1), "\\."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Escapes the remaining regex metacharacters [ ] ( ) { } + ^ $ |, so "a(1)" matches
			// literally.
			pattern = pattern.replaceAll("([\\[\\](){}+^$|])", "\\\\$1"); //$NON-NLS-1$ //$NON-NLS-2$
			return Pattern.compile(pattern);
		}
	}

	/**
	 * 是否存在（且为文件）
	 * @param fileName
	 * @return
	 */
	public static boolean exists(String fileName) {
		// An empty name is answered false without touching the file system.
		boolean r = false;
		if (!TextUtils.isEmpty(fileName)) {
			File fn = new File(fileName);
			r = exists(fn);
		}
		return r;
	}

	public static boolean exists(File file) {
		boolean r = false;
		try {
			// A directory counts as absent; an exception from the file checks is logged and
			// reported as false.
			r = file.exists() && file.isFile();
		} catch (Exception ex) {
			Log.e("", "KMFile.exists(%s) failed for %s", file.getName(), ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return r;
	}

	/**
	 * 获取文件大小
	 * @param fileName
	 * @return
	 */
	public static long size(String fileName) {
		// Returns -1 both for a missing path or a directory and on error, so 0 means a real empty
		// file.
		try {
			File file = new File(fileName);
			if (exists(file)) {
				return file.length();
			}
		} catch (Exception ex) {
			Log.e("", "KMFile.size(%s) failed for %s", fileName, ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return -1;
	}

	/**
	 * 拷贝一个文件
	 * @param srcFile
	 * @param tarFile
	 * @return
	 */
	public static boolean copy(String srcFile, String tarFile) {
		return copy(srcFile, tarFile, true);
	}
	public static boolean copy(String srcFile, String tarFile, boolean overwrite) {
		boolean r = false;
		try {
			// Needs an existing regular source file and a non-empty target.
			if (exists(srcFile) && !TextUtils.isEmpty(tarFile)) {
				// Paths equal ignoring case are refused with false, since opening the target for
				// output would truncate the source before it is read.
				if (srcFile.equalsIgnoreCase(tarFile)) {
					r = false;
				} else if (overwrite || !exists(tarFile)) {
					java.io.FileInputStream bi = null;
					java.io.FileOutputStream bo = null; 
					try {
						bi = new java.io.FileInputStream(srcFile);
						bo = new java.io.FileOutputStream(tarFile);
						r = copy(bi, bo);
					} catch (java.io.FileNotFoundException ex) {
						Log.e("", "KMFile.copy(%s, %s) failed for %s", srcFile, tarFile, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					} finally {
						try {
							if (bi != null) bi.close();
							if (bo != null) bo.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("", "KMFile.copy(%s, %s) failed for %s", srcFile, tarFile, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return r;
	}
	
	/**
	 * 将输入流里的数据保存到文件中
	 * @param srcStream
	 * @param tarFile
	 * @return
	 */
	public static boolean copy(InputStream srcStream, String tarFile) {
		return copy(srcStream, tarFile, true);
	}
	/**
	 * Only the FileOutputStream opened here is closed; srcStream stays open for the caller.
	 */
	public static boolean copy(InputStream srcStream, String tarFile, boolean overwrite) {
		boolean r = false;
		if (srcStream != null && !TextUtils.isEmpty(tarFile)) {
			if (overwrite || !exists(tarFile)) {
				java.io.FileOutputStream bo = null; 
				try {
					bo = new java.io.FileOutputStream(tarFile);
					r = copy(srcStream, bo);
				} catch (java.io.FileNotFoundException ex) {
					Log.e("", "KMFile.copy(.., %s) failed for %s", tarFile, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
				} finally {
					try {
						if (bo != null) bo.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return r;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns no bytes, then flushes; neither stream is
	 * closed. On IOException it returns false, though some data may already be written.
	 */
	public static boolean copy(InputStream srcStream, OutputStream outStream) {
		boolean r = false;
		try {
			if (srcStream != null && outStream != null) {
				int len = 0;
		    	byte[] data = new byte[4096];
		    	while ((len = srcStream.read(data)) > 0) {
		    		outStream.write(data, 0, len);
		    	}
		    	outStream.flush();
		    	r = true;
			}
		} catch (IOException ex) {
			Log.e("", "KMFile.copy(.., ..) failed for %s", ex.toString());   //$NON-NLS-1$//$NON-NLS-2$
		}
		return r;
	}

	/**
	 * 创建文件
	 * @param fileName
	 * @return
	 */
	public static boolean create(String fileName) {
		// createNewFile returns false when the file already exists.
		boolean r = false;
		if (!TextUtils.isEmpty(fileName)) {
			try {
				File fileRoot = new File(fileName);
				r = fileRoot.createNewFile();
			} catch (IOException ex) {
				Log.e("", "KMFile.create(%s) failed for %s", fileName, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		return r;
	}

	/**
	 * 删除文件
	 * @param fileName
	 * @return
	 */
	public static boolean delete(String fileName) {
		boolean r = false;
		try {
			// A null name makes new File throw, which is caught and returned as false.
			File file = new File(fileName);
			r = delete(file);
		} catch (Exception ex) {
			Log.e("", "KMFile.delete(%s) failed for %s", fileName, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
		}
		return r;
	}
	public static boolean delete(File file) {
		boolean r = false;
		try {
			r = delete(file, true);
		} catch (Exception ex) {
			Log.e("", "KMFile.delete(%s) failed for %s", file.getName(), ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
		}
		return r;
	}
	/**
	 * Returns false when the file does not exist. A regular file or an empty or unlistable
	 * directory is deleted at once. A directory with entries is emptied depth-first only when
	 * recursive is set, and the first child that fails stops the walk with false, leaving the
	 * children already removed deleted.
	 */
	public static boolean delete(File file, boolean recursive) {
		boolean r = false;
		try {
    		if (file.exists()) {
    			if (file.isFile()) {
    				r = file.delete();
    			} else if (file.isDirectory()){
    				File[] files = file.listFiles();
    				if ((files == null) || (files.length == 0)) {
    		        	r = file.delete();
    				} else if (files.length <= 0 || recursive) {
        		    	for (File f : files) {
        		    		if (!delete(f, recursive)) {
        		    			return r;
        		    		}
        		    	}
        		    	r = file.delete();
    				}
    			}
    		}
    	} catch (Exception ex) {
			Log.e("", "KMFile.delete(%s) failed for %s", file.getPath(), ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
    	}
		return r;
	}
	
	/**
	 * 移动文件
	 * @param srcFile
	 * @param tarFile
	 * @return
	 */
	public static boolean move(String srcFile, String tarFile) {
		boolean r = false;
		try {
			File fileSrc = new File(srcFile);
			// Moves only an existing regular file, and only onto a path where no regular file
			// exists.
			if (exists(fileSrc)) {
				File fileTar = new File(tarFile);
				if (!exists(fileTar)) {
					// A relative target skips directory creation; for an absolute target the move
					// stops if KMDirectory.create reports failure for its parent path.
					if (tarFile.charAt(0) != File.separatorChar || KMDirectory.create(getFilePath(tarFile))) {
						// renameTo fails, for example, across mount points; the channel copy below
						// handles that case.
						r = fileSrc.renameTo(fileTar);
						if (!r) {
							// 重命名失败时改为复制后删除源文件
							r = move(fileSrc, fileTar);
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("", "KMFile.move(%s, %s) failed for %s", srcFile, tarFile, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
		}
		return r;
	}
	public static boolean move(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			long size = inChannel.size();
			long pos = 0;
			// transferTo may move fewer bytes than asked, so it loops from pos; a zero result is
			// thrown so the loop cannot spin forever.
			while (pos < size) {
				long n = inChannel.transferTo(pos, size - pos, outChannel);
				if (n <= 0) {
					throw new IOException("transfer stopped at " + pos); //$NON-NLS-1$
				}
				pos += n;
			}
			// The input channel is closed before the source is deleted; true is returned once the
			// copy completes, whatever delete returns.
			inChannel.close();
			inChannel = null;
			delete(src, true);
			return true;
		} catch (Exception ex) {
			Log.e("", "KMFile.move(%s) failed from %s to %s", src.getPath(), dst.getPath(), ex.toString());
			return false;
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * 保存文件
	 * @param data
	 * @param fileName
	 * @param overwrite
	 * @return
	 */
	public static boolean saveFile(byte[] data, String fileName, boolean overwrite) {
		boolean r = false;
		// Empty data writes nothing and returns false; an existing file is replaced only when
		// overwrite is set.
		if (   data != null && data.length > 0 
			&& !TextUtils.isEmpty(fileName)
			&& (!KMFile.exists(fileName) || overwrite)) {
			FileOutputStream os = null; 
			try {
				os = new FileOutputStream(fileName);
				os.write(data);
				os.flush();
				r = true;
			} catch (Exception ex) {
				Log.e("", "KMFile.saveFile(%s) failed for %s", fileName, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return r;
	}
	
    /**
     * 读取文件到字符串
     * @param filename
     * @return
     */
    public static String readFileToString(String filename) {
    	// Reads character by character with the default charset and drops every '\r', so CRLF line
    	// ends become LF. After a read error the text gathered so far is returned, which is "" if
    	// the file could not be opened.
    	File file = new File(filename);
        Reader reader = null;
        StringBuffer buffer = null;
        try {
            buffer = new StringBuffer();
            reader = new InputStreamReader(new FileInputStream(file));
            char ch = 0;
            int i = 0;
            while ((i = reader.read()) != -1) {
                ch = (char) i;
                if (ch != '\r') {
                    buffer.append(ch);
                }
            }
        } catch (Exception ex) {
			Log.e("", "KMFile.readFileToString(%s) failed for %s", filename, ex.toString());  //$NON-NLS-1$//$NON-NLS-2$
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }
    
	/**
	 * Orders null first, then compares absolute paths with nameComparator, so the directory is
	 * part of each prefix.
	 */
	public final static Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File s1, File s2) {
			int i = 0;
			if (s1 == null) {
				i = (s2 == null ? 0 : -1);
			} else if (s2 == null) {
				i = 1;
			} else {
				i = nameComparator.compare(s1.getAbsolutePath(), s2.getAbsolutePath());
			}
			return i;
		}
	};
	
    /**
     * Sorts the given array in place and returns it; null gives null.
     */
    public static File[] dosort(File[] list) {
    	File[] r = null;
    	if (list != null) {
	    	Arrays.sort(list, 0, list.length, fileComparator);
	    	r = list;
    	}
    	return r;
    }
	
	
	/**
	 * Splits a path into prefix, trailing number and suffix, keeping the directory in the prefix.
	 * "/sd/img12.jpg" gives "/sd/img", 12 and ".jpg".
	 */
	public static class FileNameInfo {
		public final String mPrefix;
		public final int mIndex;
		public final String mSuffix;
		public FileNameInfo(String fileName) {
			if (    !TextUtils.isEmpty(fileName)) {
				String ext = getExtName(fileName);
				String cmpName = compFileName(fileName, null, "");
				if (cmpName.length() > 0) {
					// A closing bracket just before the extension joins the suffix, so the number
					// inside it is found: "/sd/a(3).txt" gives prefix "/sd/a(", index 3 and suffix
					// ").txt".
					char wsc = cmpName.charAt(cmpName.length() - 1);
					switch (wsc) {
					case ']':case '}':case ')':
						ext = wsc + ext;
						cmpName = cmpName.substring(0, cmpName.length() - 1);
						break;
					}
				}
				int i = 0;
				// Counts at most 10 trailing digits (i stops at 10) so the value fits in a long;
				// digits before those stay in the prefix. The value is capped at
				// Integer.MAX_VALUE, so "9999999999" gives 2147483647.
				while (i <= 9 && i < cmpName.length()) {
					char ch = cmpName.charAt(cmpName.length() - i - 1);
					if (Character.isDigit(ch)) {
						i++;
					} else {
						break;
					}
				}
				if (i > 0) {
					mPrefix = cmpName.substring(0, cmpName.length() - i);
					mIndex = (int) Math.min(Long.parseLong(cmpName.substring(cmpName.length() - i, cmpName.length())), Integer.MAX_VALUE);
				} else {
					mPrefix = cmpName;
					// Names without a number get -1 and sort before numbered names that have the
					// same prefix.
					mIndex = -1;
				}
				mSuffix = ext;
			} else {
				mPrefix = "";
				mIndex = -1;
				mSuffix = "";
			}
		}
		public boolean isIndexed() {
			return mIndex >= 0;
		}
	}
	public static final Comparator<String> nameComparator = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			int i = 0;
			// Null or empty names come first. Then the comparison goes by prefix ignoring case,
			// then by number, then by suffix, and last by the whole string ignoring case as a
			// tie-break. "a2.txt" against "a10.txt" compares 2 with 10 and gives -1, where plain
			// string order would put "a10" first.
			if (TextUtils.isEmpty(s1)) {
				i = (TextUtils.isEmpty(s2) ? 0 : -1);
			} else if (TextUtils.isEmpty(s2)) {
				i = 1;
			} else {
				FileNameInfo fn1 = new FileNameInfo(s1);
				FileNameInfo fn2 = new FileNameInfo(s2);
				i = fn1.mPrefix.compareToIgnoreCase(fn2.mPrefix);
				// When the prefixes differ, their comparison result stands.
				if (i != 0) {
				} else if (fn1.mIndex > fn2.mIndex) {
					i = 1;
				} else if (fn1.mIndex < fn2.mIndex) {
					i = -1;
				} else {
					i = fn1.mSuffix.compareToIgnoreCase(fn2.mSuffix);
					if (i == 0) {
						i = s1.compareToIgnoreCase(s2);
					}
				}
			}
			return i;
		}
	};


    /** 
     * 转换文件大小
     * @param file 
     * @return 
     */  
    public static String getShownSize(File file) {  
    	String r = null;
    	// Returns null for null or for anything that is not a regular file.
    	if (file != null && file.isFile()) {
    		r = getShownSize(file.length());
    	}
    	return r;
    }
    public static String getShownSize(long fileS) {  
        // Sizes are scaled by powers of 1024 and shown with two decimals: 1536 gives "1.50K", and
        // 512 gives "512.00B". The "#" pattern drops a leading zero, so 0 gives ".00B".
        DecimalFormat df = new DecimalFormat("#.00"); //$NON-NLS-1$
        String fileSizeString = "";  //$NON-NLS-1$
        if (fileS < 1024) {  
            fileSizeString = df.format((double) fileS) + "B"; //$NON-NLS-1$
        } else if (fileS < 1048576) {  
            fileSizeString = df.format((double) fileS / 1024) + "K"; //$NON-NLS-1$
        } else if (fileS < 1073741824) {  
            fileSizeString = df.format((double) fileS / 1048576) + "M"; //$NON-NLS-1$
        } else {  
            fileSizeString = df.format((double) fileS / 1073741824) + "G"; //$NON-NLS-1$
        } 
        return fileSizeString;  
    } 
}
