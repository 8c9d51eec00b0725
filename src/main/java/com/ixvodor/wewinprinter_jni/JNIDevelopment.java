/*
 * Loads a native library packaged as a classpath resource. Each candidate resource is copied to a
 * temporary file, loaded with System.load and then deleted. The constructor fills a fixed list of
 * seven resource paths, and doAllLoadLibrary tries them in that order until one loads.
 */
package com.ixvodor.wewinprinter_jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 加载动态库
 */
public class JNIDevelopment {


    /**
     * Order matters: doAllLoadLibrary tries entries front to back, so an earlier path wins
     * whenever more than one would load in this process.
     */
    List<String> sources = new LinkedList<>();

    public JNIDevelopment() {

        //添加动态库资源路径
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_arm64-v8a.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_armeabi-v7a.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_armeabi.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_mips.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_mips64.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_x86_64.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_x86.jet");
    }

    /**
     * 加载所有的Jni库
     */
    public void  doAllLoadLibrary(){

        //遍历所有动态库，加载成功一个即停止
        for (String libraryPath : sources){
            // Errors for each path are printed inside doLoadSingleLibrary, so if every path fails
            // this loop ends quietly and nothing is loaded.
            boolean isOk = doLoadSingleLibrary(libraryPath);
            if (isOk){
                break;
            }
        }
    }


    /**
     *加载单个动态库
     * @param libraryPath 动态库资源路径
     * @return 是否加载成功
     */
    public boolean doLoadSingleLibrary(String libraryPath){
        boolean flag = false;
        //1.加载动态库
        try {
            //加载文件
            InputStream fs = JNIDevelopment.class.getResourceAsStream(libraryPath);   //返回读取指定资源的输入流
            if (fs != null) {
                // System.load needs an absolute file path, so the resource bytes are copied out of
                // the classpath to a real file first.
                File tempFile = File.createTempFile("JNI-", "Temp"); //创建临时文件
                FileOutputStream out = new FileOutputStream(tempFile);
                byte[] buf = new byte[1024];
                int i = 0;    //向临时文件中写入数据
                while ((i = fs.read(buf)) > 0) {
                    out.write(buf, 0, i);
                }
                fs.close();
                // Closing the stream before System.load makes sure every byte is written to the
                // file it reads.
                out.close();    //一定要关闭写入流
                try {
                    System.load(tempFile.getAbsolutePath());    //加载入动态库文件
                } finally {
                    // Deletion comes only after System.load has returned or thrown, so the
                    // library is already loaded into the process or has failed to load.
                    tempFile.delete();   //删除动态库的临时拷贝
                }
                // Reached only if System.load returned normally; a load failure jumps past this to
                // the catch and leaves the result false.
                flag = true;
            } else {
                String info="获取JNI路径错误！";
                System.out.println(info);
            }
        } catch (Throwable e){
            // Catching Throwable also takes in Errors thrown by System.load, so one unloadable
            // variant lets the loop move on to the next path.
            String info = "加载JNI本地库［"+libraryPath+"］异常，原因："+ e.getMessage();
            System.out.println(info);
        }

        return flag;
    }


}
