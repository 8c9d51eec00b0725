package com.brabevia.kmlib.kmcommon.common;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

public class KMFile {
	public static String sdPath = Environment.getExternalStorageDirectory().getPath();
	public static final String TmpExtName = ".tmp";
	public static final KMLog Log = KMLog.getLog("KMCommon");
	
    /**
     * 取得文件的扩展名
     * 
     * @param fileName
     *            完整的文件名
     * @return 扩展名
     */
    public static String getExtName(String fileName) {
        // 去掉路径部分
        fileName = getFileName(fileName);
        if (!TextUtils.isEmpty(fileName)) {
            int pos = fileName.lastIndexOf('.');
            // 无扩展名
            if (pos < 0) {
                fileName = "";
            } else {
                fileName = fileName.substring(pos);
            }
        }
        return fileName;
    }
    
    /**
	 * 取得文件名
	 */
	public static String getFileName(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			int pos = fileName.lastIndexOf(File.separator);
			if (pos >= 0) {
				fileName = fileName.substring(pos + 1);
			}
		}
		return fileName;
	}
	/**
	 * 取得文件路径
	 */
	public static String getFilePath(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			int pos = fileName.lastIndexOf(File.separator);
			if (pos < 0) {
				fileName = "";
			} else {
				fileName = fileName.substring(0, pos + 1);
			}
		}
		return fileName;
	}
	
	/**
	 * 取得不带扩展名的文件名
	 */
	public static String getFileNameWithoutExt(String fileName) {
		fileName = getFileName(fileName);
		if (!TextUtils.isEmpty(fileName)) {
			int pos = fileName.lastIndexOf('.');
			if (pos >= 0) {
				fileName = fileName.substring(0, pos);
			}
		}
		return fileName;
	}
	/**
	 * 用新的扩展名构造文件名
	 */
	public static String fileNameWithNewExt(String fileName, String newExtName) {
        return compFileName(fileName, null, newExtName);
	}
	/**
	 * 取得一个文件名相关的文件名
	 */
	public static String compFileName(String fileName, String path, String extName) {
		if (fileName == null) {
			fileName = null;
		} else {
			String filePath;
			if (path == null) {
				filePath = KMFile.getFilePath(fileName);
			} else {
				filePath = KMDirectory.safePath(path);
			}
			
			String fileExt;
			if (extName == null) {
				fileExt = KMFile.getExtName(fileName);
			} else {
				fileExt = extName;
			}
			
			fileName = filePath + KMFile.getFileNameWithoutExt(fileName) + fileExt;
		}
		return fileName;
	}
	
	/**
	 * 返回一个显示用的文件名（去掉SD卡路径部分，分隔符显示为反斜杠）
	 */
	public static String getShownNameESD(String filename) {
		if (!TextUtils.isEmpty(filename)) {
            try {
    			String strESD = Environment.getExternalStorageDirectory().getAbsolutePath();
    			strESD = KMDirectory.safePath(strESD);
    			if (!TextUtils.isEmpty(strESD) && filename.startsWith(strESD)) {
    				filename = filename.substring(strESD.length() - 1);
                }
            } catch (Throwable t) {
            }
			filename = filename.replace(File.separatorChar, '\\');
        }
        return filename;
	}

	/**
	 * 获取一个文件查找模板
	 */
	public static Pattern getPattern(String filePattern) {
		if (TextUtils.isEmpty(filePattern)) {
			return Pattern.compile(".*");
		} else {
			String pattern = filePattern.
					replace('.', (char)1).replace('?', '.').replace("*", ".*").replace("\\", "\\\\").replace("\u0001", "\\.")
					.replaceAll("([\\[\\](){}+^$|])", "\\\\$1");
			return Pattern.compile(pattern);
		}
	}

	/**
	 * 判断文件是否存在，如果是目录，返回false
	 */
	public static boolean exists(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}
		File file = new File(fileName);
		return exists(file);
	}

	/**
	 * 判断文件是否存在，如果是目录，返回false
	 */
	public static boolean exists(File file) {
		try {
			return file.exists() && file.isFile();
		} catch (Exception e) {
			KMFile.Log.e("", "KMFile.exists(%s) failed for %s", file.getName(), e.toString());
			return false;
		}
	}
	/**
	 * 取文件长度
	 */
	public static long size(String file) {
		try {
			File fileInfo = new File(file);
			if (KMFile.exists(fileInfo)) {
				return fileInfo.length();
			}
		} catch (Exception e) {
			Log.e("", "KMFile.size(%s) failed for %s", file, e.toString());
		}
		return -1;
	}

	public static boolean copy(String srcFile, String tarFile) {
		return copy(srcFile, tarFile, true);
	}

	public static boolean copy(String srcFile,String tarFile, boolean override) {
		FileInputStream fSrc = null;
		FileOutputStream fTar = null;
		try {
			if (!KMFile.exists(srcFile) || TextUtils.isEmpty(tarFile) // 检查数据有效性
					|| srcFile.equalsIgnoreCase(tarFile) // 相同则无须复制了
					|| (!override && KMFile.exists(tarFile))) // 不容许覆盖已有文件
			{
				return false;
			}

			// 打开源文件
			try {
				fSrc = new FileInputStream(srcFile);
			} catch (FileNotFoundException e) {
				Log.e("", "KMFile.copy(%s, %s) failed for %s", srcFile, tarFile, e.toString());
				return false;
			}

			// 打开目标文件
			try {
				fTar = new FileOutputStream(tarFile);
			} catch (FileNotFoundException e) {
				Log.e("", "KMFile.copy(%s, %s) failed for %s", srcFile, tarFile, e.toString());
				return false;
			}
			
			return copy(fSrc, fTar);
		} catch (Exception e) {
			Log.e("", "KMFile.copy(%s, %s) failed for %s", srcFile, tarFile, e.toString());
			return false;
		}finally{
			try {
				if(fSrc != null){
					fSrc.close();
				}
				if(fTar != null){
					fTar.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public static boolean copy(InputStream srcFile, String tarFile) {
		return copy(srcFile, tarFile, true);
	}

	public static boolean copy(InputStream srcFile, String tarFile, boolean override) {
		if (srcFile == null || TextUtils.isEmpty(tarFile)
			|| (!override && KMFile.exists(tarFile))) // 不容许覆盖已有文件
	    {
	    	return false;
	    }
		boolean ret = false;
		// 打开目标文件
		FileOutputStream fTar = null;
		try {
			fTar = new FileOutputStream(tarFile);

			ret = copy(srcFile, fTar);
		} catch (FileNotFoundException e) {
			Log.e("", "KMFile.copy(.., %s) failed for %s", tarFile, e.toString());
		}finally{
			if (fTar != null){
				try {
					fTar.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return ret;
	}

	public static boolean copy(InputStream srcFile, OutputStream tarFile) {
		if (srcFile == null || tarFile == null)
		{
			return false;
		}

		try {
			byte[] buffer = new byte[4096];// 读入缓冲区
			while (true)
			{
				int length = srcFile.read(buffer);
				if (length <= 0)
				{
					break;
				}
				tarFile.write(buffer, 0, length);
			}

			tarFile.flush();
			return true;
		} catch (IOException e) {
			Log.e("", "KMFile.copy(.., ..) failed for %s", e.toString());
			return false;
		}
	}

	public static boolean create(String fileName) {
		boolean result = false;
		if (!TextUtils.isEmpty(fileName))
		{
			try {
				File file = new File(fileName);
				result = file.createNewFile();

			} catch (IOException e) {
				Log.e("", "KMFile.create(%s) failed for %s", fileName, e.toString());
			}
		}
		return result;
	}
	public static boolean delete(String fileName) {
		boolean result = false;
		try {
			File file = new File(fileName);
			result = delete(file);

		} catch (Exception e) {
			Log.e("", "KMFile.delete(%s) failed for %s", fileName, e.toString());
		}
		return result;
	}

	public static boolean delete(File file) {
		boolean result = false;
		try {
			result = delete(file, true);
		} catch (Exception e) {
			Log.e("", "KMFile.delete(%s) failed for %s", file.getName(), e.toString());
		}
		return result;
	}

    public static boolean delete(File file, boolean withSubDir) {
        boolean result = false;
    	try {
        	// 文件且存在
        	if (file.exists()) {
        		if (file.isFile()) {
        			result = file.delete();
        		} else if (file.isDirectory()) {
        		   	File files[] = file.listFiles();
            		if (files == null || files.length == 0) {
            			result = file.delete();
            		} else if (files.length > 0 && !withSubDir) {
            			// 目录非空且无须删除子项，不删除
            		} else {
                        // 尝试删除每个子目录或文件
                		for (File item : files) {
                			if (!delete(item, withSubDir)) {
                				// 删除失败，中止
                				return result;
                			}
                		}
                		result = file.delete();
                	}
            	}
        	}
    	} catch (Exception e) {
			Log.e("", "KMFile.delete(%s) failed for %s", file.getPath(), e.toString());
		}
    	return result;
    }

	public static boolean move(String srcFile, String tarFile) {
		boolean result = false;
		try {
			File fileSrc = new File(srcFile);
			if (exists(fileSrc)) {
				File fileTar = new File(tarFile);
				if (!exists(fileTar)) {
					if (tarFile.charAt(0) != File.separatorChar || KMDirectory.create(KMFile.getFilePath(tarFile))) {
						result = fileSrc.renameTo(fileTar) || move(fileSrc, fileTar);
					}
				}
			}

		} catch (Exception e) {
			Log.e("", "KMFile.move(%s, %s) failed for %s", srcFile, tarFile, e.toString());
		}
		return result;
	}

	public static boolean move(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			long size = inChannel.size();
			long pos = 0;
			while (pos < size) {
				long count = inChannel.transferTo(pos, size - pos, outChannel);
				if (count <= 0) {
					throw new IOException("transferTo stopped at " + pos + " of " + size);
				}
				pos += count;
			}

			if(inChannel != null)
			{
				inChannel.close();
				inChannel = null;
			}

			delete(src, true);
		} catch (Exception e) {
			Log.e("", "KMFile.move(%s) failed from %s to %s", src.getPath(), dst.getPath(), e.toString());
			return false;
		}finally{
			if(inChannel != null){
				try {
					inChannel.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if(outChannel != null){
				try {
					outChannel.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		return true;
	}


    public static boolean saveFile(byte[] file, String filePath, boolean overwrite) {
        if (file == null || file.length <= 0 // 检查数据有效性
            || TextUtils.isEmpty(filePath)
            || (KMFile.exists(filePath) && !overwrite)) // 文件已存在而且不要求覆盖
        {
            return false;
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filePath);
            os.write(file);
            os.flush();
        }
        catch (Exception e) {
            Log.e("", "KMFile.saveFile(%s) failed for %s", filePath, e.toString());
            return false;
        }finally{
            if(os != null){
                try {
                    os.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return true;
    }

    public static String readFileToString(String filePath) {
    	File file = new File(filePath);
        Reader reader = null;
        StringBuffer strBuffer = null;
		try {
			strBuffer = new StringBuffer();
			reader = new InputStreamReader(new FileInputStream(file));
			int tempchar;
			while ((tempchar = reader.read()) != -1) {
				if (((char) tempchar) != '\r') {
					strBuffer.append((char) tempchar);
				}
			}
        }
        catch (Exception e) {
            Log.e("", "KMFile.readFileToString(%s) failed for %s", filePath, e.toString());
        }finally{
        	if(reader != null){
        		try {
        			reader.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        return strBuffer.toString();
    }

    private static final Comparator<File> fileComparator = new Comparator<File>() {
        public int compare(File file1, File file2) {
            if (file1 == null) {
                return file2 == null ? 0 : -1;
            }

            if (file2 == null) {
                return 1;
            }

            return KMFile.nameComparator.compare(file1.getAbsolutePath(), file2.getAbsolutePath());
        }
    };
    private static final Comparator<String> nameComparator = new Comparator<String>() {
        @Override
        public int compare(String name1, String name2) {
            // 如果其中一个为空字符串，则空字符串小
            int result;
            if (TextUtils.isEmpty(name1)) {
                result = TextUtils.isEmpty(name2) ? 0 : -1;
            } else if (TextUtils.isEmpty(name2)) {
                result = 1;
            } else {
                FileNameInfo info1 = new FileNameInfo(name1);
                FileNameInfo info2 = new FileNameInfo(name2);

                // 先比较前缀部分，忽略大小写
                result = info1.mPrefix.compareToIgnoreCase(info2.mPrefix);
                if (result == 0) {
                    // 再比较后面的数值
                    if (info1.mIndex > info2.mIndex) {
                        result = 1;
                    } else if (info1.mIndex < info2.mIndex) {
                        result = -1;
                    } else {
                        // 如果前面的前缀完全一样了，还不知道名字大小，再次比较后缀
                        result = info1.mSuffix.compareToIgnoreCase(info2.mSuffix);
                        if (result == 0) {
                            // 如果名字的前缀和后缀都完全一样了，则直接比较包含扩展名的原全名，如果大小写不同，则不区分大小写的相同的名字会拉开距离
                            result = name1.compareToIgnoreCase(name2);
                        }
                    }
                }
            }
            return result;
        }
    };

    public static File[] dosort(File[] files) {
        if (files == null) {
            files = null;
        } else {
            Arrays.sort(files, 0, files.length, KMFile.fileComparator);
        }
        return files;
    }

    /**
     * 获得适当的大小显示内容
     */
    public static String getShownSize(File file) {
        // 得到文件大小
        String fileSize = null;
        if (file != null && file.isFile()) {
            long fileS = file.length();
            fileSize = getShownSize(fileS);
        }
        return fileSize;
    }

    public static String getShownSize(long fileS) {
        String fileSizeString;
        DecimalFormat df = new DecimalFormat("#.00");
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;

    }

    public static class FileNameInfo {
        public final String mPrefix;  // 文件名主体前缀部分
        public final int mIndex;  // 文件名主体后面的数值，或者-1（无数值）
        public final String mSuffix;  // 文件主体后面的字符串，包含扩展名，在扩展名前可能有一个)]}之一的字符

        public FileNameInfo(String name) {
            if (TextUtils.isEmpty(name)) {
                mPrefix = "";
                mIndex = -1;
                mSuffix = "";
            } else {
                // 得到扩展名
                String ext = KMFile.getExtName(name);
                name = KMFile.compFileName(name, null, "");

                // 开始尝试忽略掉的尾部的保留字符)]}
                if (name.length() > 0) {
            		char last = name.charAt(name.length() - 1);
                    switch (last) {
                    case ')':
                    case ']':
                    case '}':
                        ext = last + ext;
                        name = name.substring(0, name.length() - 1);
                    }
                }

                // 开始尝试忽略掉的尾部的数字，只处理10位以内的，再多的就不予考虑了
                int num = 0;
                for (int i = 0; i <= 9 && i < name.length(); i++, num++) {
                    char ch = name.charAt(name.length() - num - 1);
                    if (!Character.isDigit(ch)) {
                        break;
                    }
                }

                // 截取各个属性部分
                if (num > 0) {
                    mPrefix = name.substring(0, name.length() - num);
                    String indexed = name.substring(name.length() - num, name.length());
                    long value = Long.parseLong(indexed);
                    mIndex = value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
                } else {
                    mPrefix = name;
                    mIndex = -1;
                }
                mSuffix = ext;
            }
        }

        public boolean isIndexed() {
            return mIndex >= 0;
        }
    }

    public static void writeTxt(String content) {
    }
    
    /**
	 * 将字符串写入到文本文件中
	 * @param strcontent
	 * @param filePath
	 * @param fileName
	 */
	public static void writeTxtToFile(String strcontent, String filePath, String fileName) {
		//生成文件夹之后，再生成文件，不然会出错
		makeFilePath(filePath, fileName);

		String strFilePath = filePath+fileName;
		// 每次写入时，都换行写
		String strContent = strcontent + "\r\n";
		try {
			File file = new File(strFilePath);
			if (!file.exists()) {
				android.util.Log.d("TestFile", "Create the file:" + strFilePath);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			try {
				raf.seek(file.length());
				raf.write(strContent.getBytes());
			} finally {
				raf.close();
			}
		} catch (Exception e) {
			android.util.Log.e("TestFile", "Error on write File:" + e);
		}
	}
	/**
	 * 生成文件
	 */
	public static File makeFilePath(String filePath, String fileName) {
		File file = null;
		makeRootDirectory(filePath);
		try {
			file = new File(filePath + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
	/**
	 * 生成文件夹
	 */
	public static void makeRootDirectory(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
			android.util.Log.i("error:", e+"");
		}
	}
	/**
	 * 删除文件夹
	 */
    public static void deleteDir(String pPath) {
		File dir = new File(pPath);
		deleteDirWihtFile(dir);
	}
	
	public static void deleteDirWihtFile(File dir) {
		if (dir == null || !dir.exists() || !dir.isDirectory()){
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		for (File file : files) {
			if (file.isFile())
				file.delete();
			else if (file.isDirectory())
				deleteDirWihtFile(file); //递规的方式删除文件夹
		}
		dir.delete();//删除目录本身
	}
	
}
