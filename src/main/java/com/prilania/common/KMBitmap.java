/*
 * Provides Android bitmap helpers that scale, change pixel config, rotate, load and save images,
 * plus grayscale math for single pixels. The transforming helpers return null for a null bitmap or
 * when allocation throws OutOfMemoryError. resizeBitmap and convertConfig hand back their input
 * object when no change is needed, so a caller holding both must compare references before
 * recycling, as rotateAndConvert does. Direction supplies the angle that rotateBitmap reads
 * through getCode.
 */
package com.prilania.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

public abstract class KMBitmap {

    public enum Direction implements KMEnum2.EnumCode {
        ROTATE_0(0),
        ROTATE_90(90),
        ROTATE_180(180),
        ROTATE_270(270);

        private final int degrees;

        Direction(int d) {
            this.degrees = d;
        }

        @Override
        public int getCode() {
            return degrees;
        }

        // Accepts either an angle in degrees or a quarter-turn index (1..3).
        public static Direction fromDegrees(int degrees) {
            // Negative angles fold into 1..360, so -90 becomes 270; -360 becomes 360, which
            // matches no case and falls to ROTATE_0, as does any angle that is not a multiple of
            // 90 after folding.
            if (degrees < 0) {
                degrees = 360 - (-degrees % 360);
            } else {
                degrees = degrees % 360;
            }

            switch (degrees) {
                case 0:
                    return ROTATE_0;
                case 90:
                case 1:
                    return ROTATE_90;
                case 180:
                case 2:
                    return ROTATE_180;
                case 270:
                case 3:
                    return ROTATE_270;
                default:
                    return ROTATE_0;
            }
        }
    }
    // Fixed-point luminance (weights scaled by 65536).
    public static int toGray(int r, int g, int b) {
        // The weights sum to 65536, so white (255, 255, 255) maps to 255 and black to 0.
        return ((((r * 19661) + (g * 38666) + (b * 7209)) >> 16) & 0xff);
    }

    /**
     * A fully transparent pixel counts as white, whatever its color channels hold.
     */
    public static int toGrayPixel(int pixel) { return (Color.alpha(pixel) == 0 ? 0xFF : toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel))); }

    public static Bitmap emptyBitmap(int size) {
        return null;
    }

    public static final Bitmap resizeBitmap(Bitmap bf, int width, int height, Bitmap.Config config) {
        Bitmap rtn = null;
        if (bf != null) {
            // A width or height of zero or less keeps that dimension of the source.
            if (width  <= 0) width  = bf.getWidth();
            if (height <= 0) height = bf.getHeight();
            if (bf.getWidth()  != width ||
                    bf.getHeight() != height ||
                    bf.getConfig() != config) {
                try {
                    rtn = Bitmap.createBitmap(width, height, config);
                    Rect src = new Rect(0, 0, bf.getWidth(), bf.getHeight());
                    Rect dst = new Rect(0, 0, width, height);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setDither(false);
                    // Filtering smooths the result when the whole source rect is stretched into
                    // the destination rect.
                    paint.setFilterBitmap(true);
                    Canvas canvas = new Canvas(rtn);
                    canvas.drawBitmap(bf, src, dst, paint);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                    rtn = null;
                }
            } else {
                rtn = bf;
            }
        }
        return rtn;
    }

    public static final Bitmap convertConfig(Bitmap bf, Bitmap.Config config) {
        Bitmap rtn = null;
        if (bf != null) {
            if (bf.getConfig() != config) {
                try {
                    rtn = Bitmap.createBitmap(bf.getWidth(), bf.getHeight(), config);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setDither(false);
                    paint.setFilterBitmap(true);
                    Canvas canvas = new Canvas(rtn);
                    // Same size and no offset, so only the storage config of the pixels changes.
                    canvas.drawBitmap(bf, 0, 0, paint);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                    rtn = null;
                }
            } else {
                rtn = bf;
            }
        }
        return rtn;
    }

    public static final Bitmap rotateBitmap(Bitmap bf, Direction d) {
        Bitmap rtn = null;
        if (bf != null) {
            Matrix matrix = new Matrix();
            // Rotation is about the center; createBitmap with a matrix sizes the result to the
            // rotated bounds, so 90 and 270 swap width and height.
            matrix.setRotate(d.getCode(), bf.getWidth() / 2.0f, bf.getHeight() / 2.0f);
            try {
                rtn = Bitmap.createBitmap(bf, 0, 0, bf.getWidth(), bf.getHeight(), matrix, true);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                rtn = null;
            }
        }
        return rtn;
    }
    public static final Bitmap rotateAndConvert(Bitmap bf, Direction d, Bitmap.Config config) {
        Bitmap rotated = rotateBitmap(bf, d);
        Bitmap rtn = convertConfig(rotated, config);
        // The intermediate is recycled only when it is neither the caller's bitmap nor the result,
        // since convertConfig returns its input when the config already matches.
        if (rotated != null && rotated != bf && rotated != rtn) {
            rotated.recycle();
        }
        return rtn;
    }
    public static Bitmap decodeBitmapFile(String bitmapFilePath) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[4096];
        int sampleSize = 1;
        // Each OutOfMemoryError raises inSampleSize by one and tries again, trading resolution for
        // memory; any other exception ends the loop with a null result.
        do {
            try {
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(bitmapFilePath, options);
                break;
            } catch (OutOfMemoryError e) {
                sampleSize++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (true);
        return bitmap;
    }

    public static boolean saveBitmap(Bitmap bm, String tofname) {
        boolean rc = false;
        if (bm != null && !TextUtils.isEmpty(tofname)) {
            Bitmap.CompressFormat ft = Bitmap.CompressFormat.PNG;
            try {
                String ext = "";
                // With ext empty, ".png" is always appended and the format stays PNG.
                if (TextUtils.isEmpty(ext)) {
                    tofname += ".png";
                }
                if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                    ft = Bitmap.CompressFormat.JPEG;
                } else if (ext.equalsIgnoreCase(".png")) {
                    ft = Bitmap.CompressFormat.PNG;
                } else if (ext.equalsIgnoreCase(".webp")) {
                    ft = Bitmap.CompressFormat.WEBP;
                }
                // The stream is closed in finally even if compress throws; any exception is
                // printed and leaves the result false.
                FileOutputStream out = new FileOutputStream(new File(tofname));
                try {
                    rc = bm.compress(ft, 95, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rc;
    }
}
