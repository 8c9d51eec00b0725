/*
 * Writes a string to a path so that, when it succeeds, the file holds exactly that string; a
 * single shared instance is created lazily.
 */
package com.ixvodor.wewinprinter_utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

public class ixvodorPrinterFileHelper{

	// 单例实例
	private static volatile ixvodorPrinterFileHelper instance = null;
	/**
	 * 
	 * @Description: 构造函数
	 */
	private ixvodorPrinterFileHelper() {}

	/**
	 * 
	 * @Description: 获取类的实例
	 */
	public static ixvodorPrinterFileHelper getInstance(){
		// Double-checked locking: the volatile field lets the unsynchronized first check see a
		// fully built instance, and the second check stops two threads that both saw null from
		// each creating one.
		if(instance == null){
			synchronized(ixvodorPrinterFileHelper.class){
				if(instance == null){
					instance = new ixvodorPrinterFileHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * 字符串写入文件
	 * @param strFileName  文件完整路径
	 * @param writeString  要写入的字符串
	 */
	public void writeStringToFile(String strFileName, String writeString){
		
		if(strFileName.trim().isEmpty() || writeString.trim().isEmpty())
			return;
		
		String fileName="";//文件名
		String filePath="";//文件目录名
		// Splits at the last slash: "logs/a.txt" gives directory "logs" and name "a.txt". Both
		// "/a.txt" and "a.txt" leave the directory empty, so the external storage root is used.
		if(strFileName.lastIndexOf("/")>=0){
			filePath=strFileName.substring(0,strFileName.lastIndexOf("/"));
			fileName=strFileName.substring(strFileName.lastIndexOf("/")+1);
		}else{
			fileName=strFileName;
		}
		FileWriter fileWritter = null;
		try{
			if(filePath.trim().isEmpty()){
				// 如果路径为空，则获取根目录
				filePath = Environment.getExternalStorageDirectory().getPath();
			}
			File file = new File(filePath,fileName);
			// Deleting first means the append-mode writer below starts on an empty file, so the
			// old content is replaced rather than added to.
			if (file.exists()){ 
				file.delete();
			}
			file.createNewFile();
			// 以追加方式打开文件
			fileWritter = new FileWriter(file, true);
			fileWritter.write(writeString);
		} catch (Exception ex){
			System.out.println("生成文件失败，原因："+ex.getMessage());
		} finally{  
            // 关闭流  
            try{  
                if (fileWritter != null){  
                	fileWritter.flush();  
                	fileWritter.close();  
                }  
            }catch (Exception e) {}  
        }  
	}

}
