package com.brabevia.kmlib.kmapi;

import android.graphics.Bitmap;

import com.brabevia.kmlib.renvivelAsync.IKMPrinterAsync;

import java.io.InputStream;
import java.util.List;

/**
 * Android位图标签接口：作业、页面和绘制调用生成标签位图，可交给打印机打印。实例由 Factory 创建。
 */
public interface IKMLabel {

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
    }

    /**
     * 每次调用创建一个新的 KMLabel；传入打印机时，标签与该打印机绑定。
     */
    class Factory {
        public static IKMLabel createInstance() {
            return new KMLabel();
        }

        public static IKMLabel createInstance(final IKMPrinterAsync printer) {
            return new KMLabel(printer);
        }
    }

    int startJob(int width, int height);

    int startJobWithdpi(int width, int height, int dpi);

    int startJobWithorientation(int width, int height, int orientation);

    int startJob(int width, int height, int orientation, int dpi);

    int startJob(int width, int height, int orientation, int scaleUnit, int dpi);

    int startJob(int width, int height, int gapLen, int orientation, int scaleUnit, String jobName, int dpi);

    void setDpi(int dpi);

    int getDpi();

    int abortJob();

    int endJob();

    int getJobPages(List<Bitmap> jobPages);

    List<Bitmap> getJobPages();

    int startPage();

    int endPage();

    int setItemOrientation(int orientation);

    int getItemOrientation();

    void setBackground(int color);

    int setItemHorizontalAlignment(int alignment);

    int getItemHorizontalAlignment();

    int setItemVerticalAlignment(int alignment);

    int getItemVerticalAlignment();

    int setItemPenAlignment(int penAlignment);

    int getItemPenAlignment();

    int getStrPrintLength(String str, int fontHeight, int fontStyle);

    int drawText(String text, int x, int y, int fontHeight);

    int drawText(String text, int x, int y, int fontHeight, int fontStyle);

    int drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle);

    int drawRichText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle);

    int draw1DBarcode(String text, int x, int y, int width, int height);

    int draw1DBarcode(String text, int barcodeType, int x, int y, int width, int height, int textHeight);

    int draw2DQRCode(String text, int x, int y, int width, int height);

    int draw2DQRCode(String text, int x, int y, int width);

    int draw2DPdf417(String text, int x, int y, int width, int height);

    int drawRectangle(int x, int y, int width, int height, int lineWidth);

    int drawFillRectangle(int x, int y, int width, int height);

    int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight, int lineWidth);

    int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int lineWidth);

    int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight);

    int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth);

    int drawEllipse(int x, int y, int width, int lineWidth);

    int drawEllipse(int x, int y, int width, int height, int lineWidth);

    int drawFillEllipse(int x, int y, int width, int height);

    int drawFillEllipse(int x, int y, int width);

    int drawLine(int x1, int y1, int x2, int y2, int lineWidth);

    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int[] dashLen, int dashCount);

    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2);

    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2, int dashLen3, int dashLen4);

    int drawImage(String imageFile, int x, int y);

    int drawImage(String imageFile, int x, int y, int width, int height);

    int drawImage(String imageFile, int x, int y, int width, int height, int threshold);

    int drawBitmap(InputStream is, int x, int y);

    int drawBitmap(InputStream is, int x, int y, int width, int height);

    void setDrawParam(String name, Object value);

    int drawBitmap(InputStream is, int x, int y, int width, int height, int threshold);

    int drawBitmap(Bitmap bitmap, int x, int y);

    int drawBitmap(Bitmap bitmap, int x, int y, int width, int height);

    int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int threshold);
}
