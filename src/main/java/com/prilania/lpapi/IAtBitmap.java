package com.prilania.lpapi;

import android.graphics.Bitmap;

import com.prilania.printer.IKMPrinter;
import com.google.zxing.BarcodeFormat;

import java.io.InputStream;
import java.util.List;

/**
 * Builds label pages as bitmaps through jobs, pages and draw calls. Instances come from Factory.
 */
public interface IAtBitmap {
    /**
     * 每个对象的基准点
     */
    interface ItemAlignment {
        /**
         * Horizontal and vertical names share values: LEFT, TOP and NEAR are 0, MIDDLE and CENTER
         * are 1, RIGHT, BOTTOM and FAR are 2. The names are interchangeable, and only SAMEASITEM
         * (3) has no twin.
         */
        final int LEFT = 0;
        final int RIGHT = 2;
        final int TOP = 0;
        final int MIDDLE = 1;
        final int BOTTOM = 2;
        final int NEAR = 0;
        final int CENTER = 1;
        final int FAR = 2;
        final int SAMEASITEM = 3;
    }

    /**
     * 线宽性质
     */
    interface PenAlignment {
        /**
         * CENTER puts the stroke astride the outline, while INSET keeps it inside the outline.
         */
        final int CENTER = 0; // 居中
        final int INSET = 1; // 内边缘
    }

    /**
     * 页面初始化 标尺类型
     */
    interface LabelScaleUnit {
        /**
         * With MM01, sizes count tenths of a millimetre, so a width of 400 means 40 mm.
         */
        final int PIXEL = 0; // 点/像素
        final int MM01 = 1;// 0.1mm
    }

    /**
     * 错误码
     */
    interface ResultCode {
        /**
         * Codes 3 and 4 are not defined here.
         */
        final int OK = 0;
        final int PARAM_ERROR = 1;   // 参数错误
        final int SYSTEM_ERROR = 2; // 系统错误
        final int NOPRINTDATA = 5;// 没有打印数据
        final int NOPAGEDIMENSION = 6; // 没有页面尺寸
        final int INVALID_FILE = 7; // 传递进来的文件 路径无效
        final int PRINTDATANOTREADY = 8; // 页打印内容未就绪
    }

    /**
     * 字体风格
     */
    interface FontStyle {
        /**
         * Values are bit flags and combine with OR. BOLDITALIC is BOLD|ITALIC (1|2 = 3), and
         * BOLD|UNDERLINE gives 5.
         */
        final int REGULAR = 0;  // 常规字体
        final int BOLD = 1;// 加粗字体
        final int ITALIC = 2; // 斜体
        final int BOLDITALIC = 3; // 粗斜体
        final int UNDERLINE = 4; // 下划线
        final int STRIKEOUT = 8; // 删除线
    }

    /**
     * 二维码
     */
    interface BarcodeType2D {
        /**
         * QRCode 二维码
         */
        final int QR_CODE = 41;
        /**
         * DataMatrix二维码
         */
        final int DATA_MATRIX = 42;
        /**
         * PDF417二维码
         */
        final int PDF_417 = 43;
    }

    /**
     * The 1D values (20 to 30, AUTO 60) do not overlap the 2D values (41 to 43), so one int
     * barcode type can carry either kind.
     */
    class BarcodeType1D {
        /**
         * UPC-A码
         */
        public static final int UPC_A = 20;
        /**
         * UPC-E码
         */
        public static final int UPC_E = 21;
        /**
         * EAN-13码
         */
        public static final int EAN13 = 22;
        /**
         * EAN-8码
         */
        public static final int EAN8 = 23;
        /**
         * CODE39码
         */
        public static final int CODE39 = 24;
        /**
         * ITF码
         */
        public static final int ITF25 = 25;
        /**
         * CODABAR条码
         */
        public static final int CODABAR = 26;
        /**
         * CODE93条码
         */
        public static final int CODE93 = 27;
        public static final int CODE128 = 28;
        /**
         * ISBN码
         */
        public static final int ISBN = 29;
        /**
         * 电子CODE39码
         */
        public static final int ECODE39 = 30;
        /**
         * 条码自动识别
         */
        public static final int AUTO = 60;

        /**
         * Only CODE128, ITF25, CODE39 and the 2D PDF_417 map to a zxing format. Every other value,
         * AUTO included, returns null, and callers must handle that.
         */
        static BarcodeFormat getFormat(final int type) {
            BarcodeFormat format = null;
            switch (type) {
                case BarcodeType1D.CODE128:
                    format = BarcodeFormat.CODE_128;
                    break;
                case BarcodeType1D.ITF25: // ITF25
                    format = BarcodeFormat.ITF;
                    break;
                case BarcodeType1D.CODE39: // CODE39
                    format = BarcodeFormat.CODE_39;
                    break;
                case IAtBitmap.BarcodeType2D.PDF_417:
                    format = BarcodeFormat.PDF_417;
                    break;
                default:
                    break;
            }
            return format;
        }
    }

    /**
     * Each call builds a new AtBitmap. The overload taking a printer binds the instance to that
     * printer.
     */
    class Factory {
        public static IAtBitmap createInstance() {
            return new AtBitmap();
        }

        public static IAtBitmap createInstance(final IKMPrinter renviVel) {
            return new AtBitmap(renviVel);
        }
    }

    /**
     * 获取/设置 对齐方向
     */
    int getItemHorizontalAlignment();

    /**
     * 获取/设置 对齐方向
     */
    int getItemVerticalAlignment();

    int setItemHorizontalAlignment(final int alignment);

    int setItemVerticalAlignment(final int alignment);

    /**
     * 获取/设置 方向
     */
    int getItemOrientation();

    int setItemOrientation(final int orient);

    /**
     * 获取/设置 线宽性质
     */
    int getItemPenAlignment();

    int setItemPenAlignment(final int alignment);

    /**
     * 开始作业，指定页面大小
     *
     * @param width  页面宽度
     * @param height 页面高度
     */
    int startJob(final int width, final int height);

    /**
     * 指定混合单位的大小创作一个新的作业。
     *
     * @param width  If unit is pixel, then width is in pixel
     * @param height If unit is pixel, then height is in pixel
     * @param dpi    打印分辨率
     */
    int startJob(final int width, final int height, final int dpi);

    /**
     * 指定混合单位和Dpi的大小创作一个新的作业
     *
     * @param width  If unit is pixel, then width is in pixel
     * @param height If unit is pixel, then height is in pixel
     * @param orientation 方向
     * @param dpi    打印分辨率
     */
    int startJob(final int width, final int height, final int orientation, final int dpi);

    /**
     * 指定混合单位和Dpi的大小创作一个新的作业。
     *
     * @param width   If unit is pixel, then width is in pixel
     * @param height  If unit is pixel, then height is in pixel
     * @param orientation 方向
     * @param unit    @see {@link LabelScaleUnit}
     * @param dpi     打印分辨率
     */
    int startJob(final int width, final int height, final int orientation, final int unit, final int dpi);

    /**
     * 指定混合单位和Dpi的大小创作一个新的作业。
     *
     * @param width    If unit is pixel, then width is in pixel
     * @param height   If unit is pixel, then height is in pixel
     * @param gap      标签间隙
     * @param orientation 方向
     * @param unit     @see {@link LabelScaleUnit}
     * @param jobName  作业名称
     * @param dpi      打印分辨率
     */
    int startJob(final int width, final int height, final int gap, final int orientation, final int unit,
                 final String jobName, final int dpi);

    /**
     * 结束（完成）作业。
     */
    int endJob();

    /**
     * 中止作业。
     */
    int abortJob();

    /**
     * 开始新的打印页面
     */
    int startPage();

    /**
     * 结束（完成）打印页面。
     */
    int endPage();

    int drawText(final String text, final int x, final int y, final int fontSize, final int fontStyle);

    int drawText(final String text, final int x, final int y, final int width, final int height, final int fontSize,
                 final int fontStyle);

    int drawText(final String text, final int x, final int y, final int fontSize);

    int getStrPrintLength(String strValue, int iLFontSize, int iFontStyle);

    int getJobPages(final List<Bitmap> outPages);

    /**
     * 获取打印页面（BMP）的列表。
     */
    List<Bitmap> getJobPages();

    int drawEllipse(final int x, final int y, final int diameter, final int lineWidth);

    int drawEllipse(final int x, final int y, final int width, final int height, final int lineWidth);

    int drawFillEllipse(final int x, final int y, final int width, final int height);

    int drawFillEllipse(final int x, final int y, final int diameter);

    int drawRectangle(final int x, final int y, final int width, final int height, final int lineWidth);

    int drawFillRectangle(final int x, final int y, final int width, final int height);

    int drawRoundRectangle(final int x, final int y, final int width, final int height, final int conerRadius,
                           final int lineWidth);

    int drawRoundRectangle(final int x, final int y, final int width, final int height, final int ellipseWidth,
                           final int ellipseHeight, final int lineWidth);

    int drawFillRoundRectangle(final int x, final int y, final int width, final int height, final int conerRadius);

    int drawFillRoundRectangle(final int x, final int y, final int width, final int height, final int ellipseWidth,
                               final int ellipseHeight);

    int drawLine(final int x1, final int y1, final int x2, final int y2, final int lineWidth);

    int drawDashLine(final int x1, final int y1, final int x2, final int y2, final int lineWidth, final int[] dash,
                     final int dashCount);

    int drawDashLine(final int x1, final int y1, final int x2, final int y2, final int lineWidth, final int dashWidth,
                     final int gapWidth);

    int drawDashLine(final int x1, final int y1, final int x2, final int y2, final int lineWidth, final int dashWidth1,
                     final int gapWidth1, final int dashWidth2, final int gapWidth2);

    int drawRichText(final String text, final int x, final int y, final int width, final int height,
                     final int fontSize, final int fontStyle);

    int drawImage(final String imagePath, final int x, final int y);

    int drawImage(final String imagePath, final int x, final int y, final int width, final int height);

    int drawImage(final String imagePath, final int x, final int y, final int width, final int height, final int threshold);

    int drawBitmap(final InputStream is, final int x, final int y, final int width, final int height,
                   final int threshold);

    int drawBitmap(final InputStream is, final int x, final int y, final int width, final int height);

    int drawBitmap(final InputStream is, final int x, final int y);

    int drawBitmap(final Bitmap image, final int x, final int y, final int width, final int height,
                   final int threshold);

    int drawBitmap(final Bitmap image, final int x, final int y, final int width, final int height);

    int drawBitmap(final Bitmap image, final int x, final int y);

    int draw1DBarcode(final String data, final int barcodeType, final int x, final int y, final int width,
                      final int height, final int textHeight);

    int draw1DBarcode(final String data, final int x, final int y, final int width, final int height);

    int draw2DQRCode(final String data, final int x, final int y, final int width, final int height);

    int draw2DQRCode(final String data, final int x, final int y, final int width);

    int draw2DPdf417(final String data, final int x, final int y, final int width, final int height);

    /**
     * 设置背景色
     *
     * @param color 背景色
     */
    void setBackground(final int color);

    /**
     * 二维码绘制参数，如 "CHARACTER_SET"、"ERROR_CORRECTION"
     */
    void setDrawParam(final String name, final Object value);
}
