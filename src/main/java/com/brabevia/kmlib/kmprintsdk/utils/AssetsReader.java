/*
 * Static helpers that read files from the app's assets as properties values, joined text, mutable
 * bitmaps or raw bytes. Each helper opens and closes its own stream and turns failures into a
 * default value or null instead of throwing.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class AssetsReader {
    /**
     * read config properties file
     *
     * @param context
     * @param fileName config filename
     * @param key
     * @param defaultV default value
     * @return
     */
    public static String getConfig(Context context, String fileName, String key,
                                   String defaultV) {
        // Loads the whole asset as a Properties file. defaultV is returned when the key is absent
        // or the asset cannot be opened or parsed.
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            Properties prop = new Properties();
            prop.load(in);
            defaultV = prop.getProperty(key, defaultV);
        } catch (Exception e) {
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }

        // This holds either the looked-up value or the caller's default.
        return defaultV;
    }

    /**
     * get Text for File
     *
     * @param context
     * @param fileName
     * @param ansi
     * @param defaultV
     * @return
     */
    public static String getTextFromFile(Context context, String fileName, String ansi,
                                         String defaultV) {
        // Decodes the asset with the charset named by ansi. On any failure, including an unknown
        // charset name, defaultV is returned unchanged.
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(in,
                    ansi));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Line breaks are dropped, so "a\nb" comes back as "ab".
                sb.append(line);
            }
            defaultV = sb.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }

        return defaultV;
    }

    // 读取bitmap
    public static Bitmap loadBitmap(Context context, String fileName) {
        // Returns null when the asset is missing or cannot be decoded as an image.
        Bitmap bitmap = null;
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(fileName);
            if (is != null) {
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    // The decoded image is copied into a mutable ARGB_8888 bitmap, so callers may
                    // draw on the returned bitmap.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reads the entire asset into memory. Returns null on any IOException.
     */
    public static byte[] loadFile(Context context, String filename) {
        byte[] bytes = null;
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();
        try {
            InputStream inputStream = assetManager.open(filename);
            bytes = toByteArray(inputStream);
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    private static byte[] toByteArray(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses a 4 KB buffer, for example 4096 bytes per read.
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        // Loops until read returns -1, so short reads are appended and not lost.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
