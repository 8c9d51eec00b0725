/*
 * Encodes data as a QR Code, Data Matrix or PDF417 symbol into originBmp and stores a rotated copy
 * in rotatedBmp. buildBitmap turns the integer type, encoding and error-correction settings into
 * ZXing values. create2DImage then encodes the symbol and, if asked, trims and stretches it to the
 * requested size. A logo, if given, is painted over the middle third before rotation, so it turns
 * with the symbol.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class DrawsBarcode2d extends DrawsBase {

    private int barcodeType;
    /**
     * Decoded in buildBitmap: encoding picks the character set, and a version above 0 fixes the QR
     * version.
     */
    private int encoding, version;
    private int errorCorrectionLevel;
    /**
     * Passed to the writers as the margin hint and, with autoexpand on, also used as the inset of
     * the stretched symbol.
     */
    private int margin;
    private Bitmap logoBmp;

    /**
     * 非0时去除周边空白，并拉伸到指定尺寸。
     */
    private int autoexpand;

    public DrawsBarcode2d(float width, float height, int rotation, String data, int barcodeType, int encoding,
                          int version, int errorCorrectionLevel, int margin, int autoexpand, Bitmap logoBmp) {
        super(width, height, rotation);

        this.barcodeType = barcodeType;
        this.data = data;
        this.encoding = encoding;
        this.version = version;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.margin = margin;
        this.autoexpand = autoexpand;
        this.logoBmp = logoBmp;
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();

        BarcodeFormat barcodeformat;

        // 1 selects Data Matrix, 2 PDF417, and 0 or any other value QR Code.
        switch (barcodeType) {
            case 1:
                barcodeformat = BarcodeFormat.DATA_MATRIX;
                break;
            case 2:
                barcodeformat = BarcodeFormat.PDF_417;
                break;
            case 0:
            default:
                barcodeformat = BarcodeFormat.QR_CODE;
                break;
        }

        String enc = "utf-8";
        // 2 and 3 choose GBK and ISO-8859-1; every other value keeps UTF-8.
        switch (this.encoding) {
            case 0:
            case 1:
                enc = "utf-8";
                break;
            case 2://中文编码
                enc = "gbk";
                break;
            case 3://西欧编码
                enc = "iso-8859-1";
                break;
        }

        ErrorCorrectionLevel eclev;
        // 0 to 2 give L, M and Q; 3 and any other value give the highest level, H.
        switch (this.errorCorrectionLevel) {
            case 0:
                eclev = ErrorCorrectionLevel.L;//L
                break;
            case 1:
                eclev = ErrorCorrectionLevel.M;//M
                break;
            case 2:
                eclev = ErrorCorrectionLevel.Q;//Q
                break;
            case 3:
            default:
                eclev = ErrorCorrectionLevel.H;//H
                break;
        }


        originBmp = create2DImage(data, (int) width, (int) height, barcodeformat,
                enc, margin, autoexpand, version, eclev);

        if (originBmp != null) {
            int ww = originBmp.getWidth();
            if (logoBmp != null) {
                Rect rsrc = new Rect(0, 0, logoBmp.getWidth(), logoBmp.getHeight());
                // The logo is scaled into the middle third of the symbol, a square derived from
                // the width alone, so a 300-pixel-wide image gets the logo from 100 to 200 on both
                // axes.
                Rect rdst = new Rect(ww / 3, ww / 3, ww - ww / 3, ww - ww / 3);
                Canvas canvas = new Canvas(originBmp);
                canvas.drawBitmap(logoBmp, rsrc, rdst, null);
            }
        }

        rotatedBmp = Utils.bmpRotate(originBmp, rotation);
    }

    private Bitmap create2DImage(String content, int width, int height,
                                 BarcodeFormat barformat, String encoding, int margin, int autoexpand, int version,
                                 ErrorCorrectionLevel elevel) {

        BitMatrix bitMatrix;
        Bitmap bitmap = null;
        try {
            // Only the three 2D formats are accepted; anything else, or null or empty content,
            // yields null without encoding.
            if (barformat != BarcodeFormat.QR_CODE && barformat != BarcodeFormat.DATA_MATRIX && barformat != BarcodeFormat.PDF_417)
                return null;
            if (content == null || "".equals(content) || content.length() < 1)
                return null;


            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // The same hints go to whichever writer is chosen; QR_VERSION is added only for a
            // positive version, and otherwise no version is imposed.
            hints.put(EncodeHintType.ERROR_CORRECTION, elevel);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
            hints.put(EncodeHintType.MARGIN, margin);
            if (version > 0) hints.put(EncodeHintType.QR_VERSION, version);


            switch (barformat) {
                case DATA_MATRIX:
                    bitMatrix = new DataMatrixWriter().encode(content, barformat,
                            width, height, hints);
                    break;
                case PDF_417:
                    bitMatrix = new PDF417Writer().encode(content, barformat,
                            width, height, hints);
                    break;
                case QR_CODE:
                default:
                    bitMatrix = new QRCodeWriter().encode(content, barformat,
                            width, height, hints);
                    break;
            }

            // Later steps use ww and hh, the matrix's own size, rather than the requested width
            // and height.
            int ww = bitMatrix.getWidth();
            int hh = bitMatrix.getHeight();
            int[] pixels = new int[ww * hh];
            boolean isFirstBlackPoint = false;
            int startX = 0, startY = 0;// 第一个黑点的位置，即图中白区域的宽度
            // The row-major scan records the first black module: startY is the first row
            // containing black, and startX is the leftmost black column in that row.
            for (int y = 0; y < hh; y++) {
                for (int x = 0; x < ww; x++) {
                    if (bitMatrix.get(x, y)) {
                        if (!isFirstBlackPoint) {
                            isFirstBlackPoint = true;
                            startX = x;
                            startY = y;
                        }
                        pixels[y * ww + x] = 0xff000000;// 图案
                    } else {
                        pixels[y * ww + x] = 0xffffffff;// 背景
                    }
                }

            }

            bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, ww, 0, 0, ww, hh);

            Log.d("KKK", "B2 startX/startY = 【" + startX + "," + startY + "】" + margin + "-->" + ww + "/" + hh + "<--" + width + "/" + height);

            // With autoexpand on, the white border is cut off and the symbol stretched to the
            // requested size whenever it is smaller than requested or has a left border.
            if (autoexpand != 0) {
                if (ww < width || hh < height || startX > 0) {
                    // Pixels outside the target rectangle stay transparent in the new ARGB_8888
                    // bitmap.
                    Bitmap bmp2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp2);

                    // The same border width is taken off the right and bottom as off the left and
                    // top. Example: a 300 by 300 matrix with startX and startY 20 gives source
                    // (20, 20, 280, 280), which with margin 0 fills the whole 300 by 300 target.
                    Rect r1 = new Rect(startX, startY, ww - startX, hh - startY);
                    Rect r2 = new Rect(margin, margin, width - margin, height - margin);

                    canvas.drawBitmap(bitmap, r1, r2, null);

                    bitmap = bmp2;
                }
            }
        } catch (WriterException e) {
            // Only WriterException is caught here, and it ends in a null result.
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

}
