/*
 * Static helpers for Android bitmaps cover a fixed-point and a float grayscale weighting, loading
 * from resources or files, scaling, config changes, quarter-turn rotation, PNG saving, and
 * per-pixel filters that threshold, gray, invert, edge-detect, trim to non-zero pixels or
 * error-diffuse an image. All methods are static and share no state, and toRotateConfig chains
 * toRotate into toConfig. toScale and toConfig hand back the very same instance when nothing would
 * change, so a caller may recycle its source only after checking that the result is a different
 * object. The per-pixel filters read their input without changing it and write into a new bitmap,
 * except that toClipReal returns its input when every pixel is zero.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 这个是处理bitmap的类 <br>
 * 包括获取图片的灰度 缩放 旋转 黑白化 给图片描边 获取图片的边界，
 */
public class KMBitmap
{

    /**
     * 获取图片灰度信息
     */
    public static int toGray(int r, int g, int b)
    {
        // Fixed-point luma: the weights 19661, 38666 and 7209 sum to 65536, so the shift by 16
        // divides by 65536 and white (255,255,255) maps to exactly 255; pure red (255,0,0) gives
        // 255*19661>>16 = 76.
        return (((r * 19661) + (g * 38666) + (b * 7209)) >> 16) & 0xFF;
    }

    /**
     * 获取图片灰度信息
     */
    public static int toGray(int clr)
    {
        // A fully transparent pixel counts as white (0xFF) whatever its colour channels hold; any
        // other alpha value is ignored.
        if (Color.alpha(clr) == 0)
            return 0xFF;
        return toGray(Color.red(clr), Color.green(clr), Color.blue(clr));
    }

    /**
     * 讲一个drawable对象转成bitmap对象
     */
    public static Bitmap loadBmp(int id)
    {
        Bitmap bmp = null;
        try {
            // Decodes through the application-wide Resources; any exception is printed and
            // swallowed, so the caller only sees null.
            Resources r = KMApplication.getApplication().getResources();
            bmp = BitmapFactory.decodeResource(r, id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bmp;
    }

    /**
     * 讲一个给定的bitmap放大或缩小到指定的大小
     */
    public static final Bitmap toScale(Bitmap bitmap, int new_w, int new_h, Bitmap.Config config)
    {
        if (bitmap == null)
            return null;
        Bitmap newbmp = null;
        float x = 1;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A non-positive new_w keeps the source width and leaves the scale factor x at 1;
        // otherwise x is the horizontal ratio, used below when new_h is negative.
        if (new_w <= 0) {
            new_w = w;
        } else {
            x = new_w / (float) w;
        }
        // Negative new_h keeps the aspect ratio through x, zero keeps the source height: a 200x100
        // source with new_w 100 and new_h -1 gives x = 0.5 and a 100x50 result.
        if (new_h < 0) {
            new_h = (int) (x * h);
        } else if (new_h == 0) {
            new_h = h;
        }

        // A new bitmap is drawn only when size or config differ; otherwise the input object itself
        // is returned, not a copy.
        if (new_w != w || new_h != h || bitmap.getConfig() != config) {
            try {
                newbmp = Bitmap.createBitmap(new_w, new_h, config);
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, new_w, new_h);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setDither(false);
                // Filtering smooths the resampling when the destination rectangle stretches or
                // shrinks the source.
                paint.setFilterBitmap(true);
                new Canvas(newbmp).drawBitmap(bitmap, src, dst, paint);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            newbmp = bitmap;
        }

        return newbmp;
    }

    /**
     * 更改bitmap的config,主要是改变颜色深度,也可用于相同深度的复制
     */
    public static final Bitmap toConfig(Bitmap bitmap, Bitmap.Config config)
    {
        if (bitmap == null)
            return null;
        Bitmap newbmp = null;
        // Drawing onto a canvas of the target config converts the pixel format; with an equal
        // config no work is done and the same instance is returned rather than a copy.
        if (bitmap.getConfig() != config) {
            try {
                newbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setDither(false);
                paint.setFilterBitmap(true);
                new Canvas(newbmp).drawBitmap(bitmap, 0, 0, paint);

            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            newbmp = bitmap;
        }

        return newbmp;
    }

    /**
     * 对一个给定的bitmap 进行旋转
     */
    public static final Bitmap toRotate(Bitmap bitmap, Direction direct)
    {
        Bitmap newbmp = null;
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // Rotation is about the centre, and createBitmap sizes the result to the rotated
            // bounds, so 90 and 270 degrees swap width and height. direct must be non-null
            // whenever bitmap is.
            matrix.setRotate(direct.getvalue(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            try {
                newbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError ex) {
                // On out of memory the error is printed and null is returned.
                ex.printStackTrace();
            }
        }
        return newbmp;
    }

    /**
     * 对一个给定的bitmap 进行旋转并更改config
     */
    public static final Bitmap toRotateConfig(Bitmap bitmap, Direction direction, Bitmap.Config config)
    {
        Bitmap tmp = toRotate(bitmap, direction);
        Bitmap ret = toConfig(tmp, config);
        if (tmp != null) {
            // The rotated intermediate is recycled only when it is a distinct object from both the
            // caller's bitmap and the returned one, since toConfig returns its input unchanged
            // when the config already matches.
            if (tmp != bitmap && tmp != ret) {
                tmp.recycle();
            }
        }
        return ret;
    }

    /**
     * 讲一个文件名中文件转成bitmap对象，内存不足时加大采样比例重试
     */
    public static Bitmap loadBmpFromFile(String fileName)
    {
        Bitmap bmp = null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        // One 4 KB scratch buffer for the decoder, reused across retries.
        op.inTempStorage = new byte[4096];
        int scale = 1;
        // Each OutOfMemoryError raises inSampleSize by one and decodes again; any other exception
        // ends the loop with null, and a decode that returns without throwing ends it with
        // whatever it returned.
        while (true) {
            try {
                op.inSampleSize = scale;
                bmp = BitmapFactory.decodeFile(fileName, op);
                break;
            } catch (Exception ex) {
                break;
            } catch (OutOfMemoryError err) {
                scale++;
            }
        }
        return bmp;
    }

    /**
     * 将一个给定的图片保存到文件
     */
    public static boolean savePng(Bitmap bitmap, String fileName)
    {
        boolean ret = false;
        if (bitmap != null && !TextUtils.isEmpty(fileName)) {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            try {
                // With ext empty, the name always gets .png appended, so "photo" is written as
                // "photo.png", and the format stays PNG.
                String ext = "";
                if (TextUtils.isEmpty(ext)) {
                    fileName = fileName + ".png";
                }
                if (ext.equalsIgnoreCase(".png")) {
                    format = Bitmap.CompressFormat.PNG;
                } else if (ext.equalsIgnoreCase(".webp")) {
                    format = Bitmap.CompressFormat.WEBP;
                } else if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                    format = Bitmap.CompressFormat.JPEG;
                }
                FileOutputStream fos = new FileOutputStream(new File(fileName));
                try {
                    // The stream is closed even if compress throws; any I/O error is printed and
                    // false is returned. The quality 95 has no effect on PNG, which is lossless.
                    ret = bitmap.compress(format, 95, fos);
                } finally {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 讲一个给定的图片转成黑白图片
     */
    public static Bitmap toBlackWhiteBmp(Bitmap bmpOriginal, int thresHold)
    {
        Bitmap binarybmp = null;
        // Null or empty input gives null. Each pixel's luma (alpha ignored) at or above thresHold
        // becomes opaque white, below it opaque black: with thresHold 128, pure red gives 76.2 and
        // turns black.
        if (bmpOriginal!=null&&bmpOriginal.getHeight() > 0 && bmpOriginal.getWidth() > 0) {
            int height = bmpOriginal.getHeight();
            int width = bmpOriginal.getWidth();
            binarybmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int color = bmpOriginal.getPixel(j, i);
                    double grey = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
                    if (grey >= thresHold) {
                        binarybmp.setPixel(j, i, 0xFFFFFFFF);
                    } else {
                        binarybmp.setPixel(j, i, 0xFF000000);
                    }
                }
            }
        }
        return binarybmp;
    }

    /**
     * 讲一个给定的图片转成灰色图片
     */
    public static Bitmap toGrayBmp(Bitmap bmpOriginal)
    {
        Bitmap grayImage = null;
        if (bmpOriginal!=null&&bmpOriginal.getHeight() > 0 && bmpOriginal.getWidth() > 0) {
            int height = bmpOriginal.getHeight();
            int width = bmpOriginal.getWidth();
            grayImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int color = bmpOriginal.getPixel(j, i);
                    // The float luma is truncated to an int and written as an opaque gray,
                    // dropping the source alpha: (255,0,0) becomes (76,76,76).
                    double grey = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
                    grayImage.setPixel(j, i, Color.rgb((int) grey, (int) grey, (int) grey));
                }
            }
        }
        return grayImage;
    }

    /**
     * 讲一个给定的图片转成反色图片
     */
    public static Bitmap toReverseBmp(Bitmap bmpOriginal)
    {

        Bitmap reverseImage = null;
        if (bmpOriginal!=null&&bmpOriginal.getHeight() > 0 && bmpOriginal.getWidth() > 0) {
            int height = bmpOriginal.getHeight();
            int width = bmpOriginal.getWidth();
            reverseImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int color;
            int new_alpha, new_red, new_green, new_blue;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    color = bmpOriginal.getPixel(j, i);
                    // Alpha is kept and each colour channel becomes 255 minus itself, so
                    // (200,10,0) becomes (55,245,255).
                    new_alpha = Color.alpha(color);
                    new_red = 255 - Color.red(color);
                    new_green = 255 - Color.green(color);
                    new_blue = 255 - Color.blue(color);
                    reverseImage.setPixel(j, i, Color.argb(new_alpha, new_red, new_green, new_blue));
                }
            }
        }
        return reverseImage;
    }

    /**
     * 给图片加霓虹效果
     */
    public static Bitmap toNeonBmp(Bitmap bitmap)
    {
        int width, height, color, newcolor, newcolor2;
        /**
         * r:R，g:G，b:B分别代表红，绿、蓝3个分量 nr,ng,nb表示在邻域中相对应的颜色分量
         */
        int r, g, b, nr, ng, nb, nr2, ng2, nb2;
        int argb[], new_argb[], temp;
        // The bitmap must be non-null; pixels are read once into a flat row-major array, processed
        // there and written back with one setPixels call.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // argb用于储存图像像素
        // new_argb用于储存处理后的像素
        argb = new int[width * height];
        new_argb = new int[width * height];
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // The last row and column have no right or lower neighbour, so they are skipped and stay 0
        // in new_argb, which comes out black.
        for (int i = 0; i < height - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
                // 取的色素的值
                temp = i * width;
                color = argb[temp + j];
                // 获取R,G,B的色素值
                r = (color >> 16) & 0xff;
                g = (color >> 8) & 0xff;
                b = (color >> 0) & 0xff;
                newcolor = argb[j + 1 + temp]; // 右点
                nr = (newcolor >> 16) & 0xff;
                ng = (newcolor >> 8) & 0xff;
                nb = (newcolor >> 0) & 0xff;
                newcolor2 = argb[temp + width + j]; // 下点
                nr2 = (newcolor2 >> 16) & 0xff;
                ng2 = (newcolor2 >> 8) & 0xff;
                nb2 = (newcolor2 >> 0) & 0xff;
                // Each channel becomes twice the Euclidean length of its differences to the right
                // and lower neighbours, capped at 255: red 100 against 40 on the right and 100
                // below gives 2*sqrt(3600) = 120.
                r = Math.min(255, (int) (2 * Math.sqrt((r - nr) * (r - nr) + (r - nr2) * (r - nr2))));
                g = Math.min(255, (int) (2 * Math.sqrt((g - ng) * (g - ng) + (g - ng2) * (g - ng2))));
                b = Math.min(255, (int) (2 * Math.sqrt((b - nb) * (b - nb) + (b - nb2) * (b - nb2))));
                new_argb[temp + j] = (255 << 24) | (r << 16) | (g << 8) | b;
            }
        }

        // The result is RGB_565, so alpha is lost and channels are stored with less precision.
        resultBitmap.setPixels(new_argb, 0, width, 0, 0, width, height);
        return resultBitmap;
    }

    /**
     * 给图片裁边
     */
    public static Bitmap toClipReal(Bitmap bitmap)
    {
        int width, height;
        int argb[], new_argb[];
        int maxx = 0, maxy = 0, minx = 0, miny = 0;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        argb = new int[width * height];
        new_argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        minx = width;
        miny = height;
        maxx = 0;
        maxy = 0;
        // Finds the bounding box of pixels whose whole ARGB value is non-zero; a pixel with alpha
        // 0 but a non-zero colour still counts.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int idx = i * width + j;
                if (argb[idx] == 0) {
                    continue;
                }
                if (j < minx)
                    minx = j;
                if (i < miny)
                    miny = i;
                if (j > maxx)
                    maxx = j;
                if (i > maxy)
                    maxy = i;
            }
        }
        Log.d("VVV", "RRR=" + String.valueOf(minx) + "," + String.valueOf(miny) + "," + String.valueOf(maxx) + "," + String.valueOf(maxy));
        // If no pixel is non-zero, minx stays at width and maxx at 0; the bitmap is returned as it is.
        if (maxx < minx)
            return bitmap;
        Bitmap resultBitmap = Bitmap.createBitmap(maxx - minx + 1, maxy - miny + 1, Bitmap.Config.ARGB_8888);
        // Passing the box's top-left index as offset with stride width makes setPixels copy just
        // the box: in a 10-wide image with content from (2,3) to (5,7), offset is 3*10+2 = 32 and
        // the result is 4x5.
        int offset = miny * width + minx;
        // 原数组中的偏移 int offset
        // 裁剪初的宽 int width
        // 裁剪处的高 int height
        // 从原始图像的 （x，y）处，创建宽度为width,高度为height的 新bitmap
        resultBitmap.setPixels(argb, offset, width, 0, 0, maxx - minx + 1, maxy - miny + 1);
        return resultBitmap;
    }

    /**
     * 方法说明：将一张图片利用Floyd抖动算法转成黑白图
     *
     * @param img 需要处理的图片
     * @return 返回处理后的图片
     */
    public static Bitmap convertGreyImgByFloyd(Bitmap img)
    {
        int width = img.getWidth(); // 获取位图的宽
        int height = img.getHeight(); // 获取位图的高
        int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        // Gray levels come from the fixed-point toGray, ignoring alpha, and are kept as ints so
        // that diffused error may push them below 0 or above 255.
        int[] gray = new int[height * width];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int color = pixels[width * i + j];
                int red = ((color & 0x00FF0000) >> 16);
                int green = ((color & 0x0000FF00) >> 8);
                int blue = (color & 0x000000FF);
                gray[width * i + j] = toGray(red, green, blue);
            }
        }
        int e = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int g = gray[width * i + j];
                // Thresholding at 128 picks white or black, and e is the quantisation error left
                // over: 200 gives white and e = -55, 100 gives black and e = 100.
                if (g >= 128) {
                    pixels[width * i + j] = 0xffffffff;
                    e = g - 255;
                } else {
                    pixels[width * i + j] = 0xff000000;
                    e = g - 0;
                }
                // Error flows only right and down, into pixels not yet quantised: 3/8 right, 3/8
                // down and 1/4 down-right inside the image; the last column passes only 3/8 down,
                // the last row only 1/4 right, the bottom-right pixel nothing. Integer division
                // truncates toward zero, so e = 100 adds 37, 37 and 25, and e = -55 adds -20, -20
                // and -13.
                if (j < width - 1 && i < height - 1) {
                    // 图片内的点右边、右下，下边分配的比例
                    gray[width * i + j + 1] += 3 * e / 8;
                    gray[width * (i + 1) + j] += 3 * e / 8;
                    gray[width * (i + 1) + j + 1] += e / 4;
                } else if (j == width - 1 && i < height - 1) {
                    // 最后一列
                    gray[width * (i + 1) + j] += 3 * e / 8;
                } else if (j < width - 1 && i == height - 1) {
                    // 最后一行
                    gray[width * i + j + 1] += e / 4;
                }
            }
        }
        // 返回处理好的图片
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The output is opaque black and white ARGB_8888; the input bitmap is not modified.
        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height); // 通过像素数组生成图片
        return mBitmap;
    }


    /**
     * Quarter-turn rotations whose degree value getvalue supplies to toRotate.
     */
    public enum Direction implements KMEnum2.IValue
    {
        Direction_0(0), Direction_90(90), Direction_180(180), Direction_270(270);
        private final int degrees;

        private Direction(int d)
        {
            this.degrees = d;
        }

        public int getvalue()
        {
            return degrees;
        }

        public static Direction toDirection(int angle)
        {
            Direction ret = Direction_0;
            // Negative angles wrap into 1..360: -90 gives 270, but -360 gives 360, which matches
            // no case and falls back to Direction_0.
            if (angle < 0) {
                angle = 360 - ((-angle) % 360);
            } else {
                angle = angle % 360;
            }
            // Besides exact degrees, 1, 2 and 3 are read as counts of quarter turns; every other
            // angle, such as 45, maps to Direction_0.
            switch (angle) {
                case 0:
                    ret = Direction_0;
                    break;
                case 1:
                case 90:
                    ret = Direction_90;
                    break;
                case 2:
                case 180:
                    ret = Direction_180;
                    break;
                case 3:
                case 270:
                    ret = Direction_270;
                    break;
            }
            return ret;
        }
    }
}
