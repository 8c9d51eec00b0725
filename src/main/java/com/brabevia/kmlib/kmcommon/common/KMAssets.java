/*
 * Works with the app's bundled assets. getClonedFile copies one asset into a private app directory
 * the first time it is asked for and returns the copy's path. getFiles lists the names in one
 * asset folder that match a wildcard. copyFilesFromAssets copies a whole asset tree to a
 * file-system path. The first two fall back to KMApplication.getContext() when no context is
 * given.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class KMAssets {
  public final static KMLog Log = KMLog.getLog("KMCommon");
  public final static int MODE_SHAREDFONTS = 5601;

  public static String getClonedFile(String assetName) {
    return getClonedFile(null, assetName, 0);
  }
  public static String getClonedFile(Context context, String assetName) {
    return getClonedFile(context, assetName, 0);
  }
  public static String getClonedFile(String assetName, int mode) {
    return getClonedFile(null, assetName, mode);
  }
  /**
   * Mode 0 uses the "assets" directory. MODE_SHAREDFONTS uses "fonts" and passes 0 to getDir. Any
   * other mode uses "assets_pub" and passes the mode itself. The result is null for an empty name,
   * no context, or a failed copy.
   */
  public static String getClonedFile(Context context, String assetName, int mode) {
    String clonedName = null;
    if (!TextUtils.isEmpty(assetName)) {
      if (context == null) {
        context = KMApplication.getContext();
        if (context == null) return clonedName;
      }
      String folder = null;
      switch (mode) {
        case 0:                   folder = "assets";                      break;
        case MODE_SHAREDFONTS:    folder = "fonts";         mode = 0;     break;
        default:                  folder = "assets_pub";                  break;
      }
      synchronized(KMAssets.class) {
        clonedName = context.getDir(folder, mode).getAbsolutePath();
      }
      clonedName = KMDirectory.safePath(clonedName) + assetName;
      // An existing copy is reused without comparing it to the asset. The data is written to a
      // .tmp file and renamed only after a complete copy, so an interrupted copy leaves nothing
      // under the final name for this check to accept.
      if (!KMFile.exists(clonedName)) {
        InputStream ais = null;
        String tmpName = clonedName + ".tmp";
        try {
          ais = context.getAssets().open(assetName);
          if (KMFile.copy(ais, tmpName)) {
            File srcFile = new File(tmpName);
            File keyFile = new File(clonedName);
            srcFile.renameTo(keyFile);
          }
          else {  // fail
            clonedName = null;
            KMFile.delete(tmpName);
          }
        } catch (IOException e) {
          Log.e("", "KMAssets.getClonedFile(%s) failed for %s", assetName, e.toString());
          clonedName = null;
          KMFile.delete(tmpName);
        } finally {
          if (ais != null)
            try { ais.close(); }
            catch (IOException eio) { eio.printStackTrace(); }
        }
      }
    }
    return clonedName;
  }

  /**
   * KMFile splits fileName into a folder and a name part, and an empty name part becomes "*".
   * Matches come back with the folder prefixed. Nothing matching gives an empty list; no context
   * or a listing failure gives null.
   */
  public static ArrayList<String> getFiles(String fileName) {
    Context context = KMApplication.getContext();
    if (context == null) return null;

    if (fileName == null) fileName = "";
    String filePath = KMFile.getFilePath(fileName);
    String fileTag  = KMFile.getFileName(fileName);
    if (TextUtils.isEmpty(fileTag)) fileTag = "*";
    Pattern p = KMFile.getPattern(fileTag);
    ArrayList<String> list = null;
    try {
      list = new ArrayList<String>();
      String[] names = context.getAssets().list(filePath);
      if ( names != null && names.length > 0 ) {
        for (String fileTitle : names) {
          if ( p.matcher(fileTitle).matches() ) list.add(filePath + fileTitle);
        }
      }
    } catch (Throwable t) {
      Log.e("", "KMAssets.getFiles(%s) failed for %s", fileName, t.toString());
      list = null;
    }

    return list;
  }


  //将Assets目录下的文件复制到指定路径
  public static void copyFilesFromAssets(Context context, String fromPath, String toPath){
    try {
      //获取assets目录下的所有文件及目录名
      String fileNames[] = context.getAssets().list(fromPath);
      // A non-empty listing is treated as a folder and walked recursively. An empty listing, which
      // is what a plain file gives, is copied as a file.
      if (fileNames.length > 0) {   //如果是目录
        File file = new File(toPath);
        file.mkdirs();   //创建目录（含上级目录）
        for (String fileName : fileNames) {
          copyFilesFromAssets(context,fromPath + "/" + fileName,toPath+"/"+fileName);
        }
      } else {        //如果是文件
        File file = new File(toPath);
        // Existing target files are left untouched. A failed write deletes the partial file and
        // rethrows to the outer catch, which only prints the stack trace, so the caller learns of
        // no failure.
        if(!file.exists())  {
          InputStream is = context.getAssets().open(fromPath);
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(file);
            int len;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) != -1) {
              fos.write(buffer, 0, len);
            }
            fos.flush();
          } catch (IOException e) {
            file.delete();
            throw e;
          } finally {
            try { is.close(); }
            finally { if (fos != null) fos.close(); }
          }
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }
}
