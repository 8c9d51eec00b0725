/*
 * Appends one line, ending in CRLF and encoded as UTF-8, to a text file, opening and closing the
 * file on every call. The method is synchronized so lines from concurrent callers are not
 * interleaved. filePath is public and can be pointed elsewhere before writing.
 */
package com.brabevia.kmlib.kmcommon.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 调试记录：每次一行追加到文本文件 (默认在系统临时目录下的 km_print_log.txt)
 */
public class TXT2 {
    public static String filePath = new File(System.getProperty("java.io.tmpdir"), "km_print_log.txt").getPath();

    public static synchronized void writeTxt(String content) {
        FileOutputStream out = null;
        try {
            // The true flag opens in append mode, so earlier lines are kept; write errors are only
            // logged.
            out = new FileOutputStream(filePath, true);
            out.write((content + "\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            XLog.e("TXT2", "write failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
