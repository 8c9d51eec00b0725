/*
 * Renders a one-dimensional barcode, with an optional text line above or below it, into a bitmap
 * of the element's size and then rotates it. buildBitmap picks a ZXing format from the integer
 * type. It encodes data either through the EAN13 helper or through MultiFormatWriter cropped to
 * its bars, and hands the result to drawtext, which scales and centres it on originBmp next to the
 * text. The static tables and the two converters map the integer barcode types used by callers to
 * ZXing formats and display names. drawtext reads barbmp and originBmp, so buildBitmap must set
 * both before it runs.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class DrawsBarcode1d extends DrawsFont {

    /**
     * Encoded barcode image, sized by the encoder rather than the canvas; set by buildBitmap and
     * read by drawtext.
     */
    private Bitmap barbmp;

    private int barcodeType;
    private BarcodeFormat barcodeFormat;
    /**
     * 1 puts the text above the bars, 0 below them, and any other value draws no text.
     */
    private int textPlace;
    /**
     * Text band height and its gap from the bars, both passed through Utils.MM2Px before use;
     * drawtext enlarges a band shorter than the font's line height.
     */
    public float m_textHeight = 3f;
    public float m_textOffset = 1f;


    public DrawsBarcode1d(float width, float height, int rotation, String data, int barcodeType, int textPlace) {
        super(width, height, rotation);
        this.barcodeType = barcodeType;
        this.data = data;
        this.textPlace = textPlace;

    }


    @Override
    public void buildBitmap() {
        super.buildBitmap();

        barcodeFormat = Int2BarcodeFormat(barcodeType);

        // Empty data falls back to a placeholder value, which is written back to data, so the same
        // digits are also printed as the caption.
        if (TextUtils.isEmpty(data)) data = "1234567890";
        int textHeight = (int) Utils.MM2Px(m_textHeight);
        int textOffset = (int) Utils.MM2Px(m_textOffset);


        // DrawsBase has already swapped width and height for vertical rotations, so this canvas is
        // laid out unrotated and rotate() turns it afterwards.
        originBmp = Bitmap.createBitmap((int) width, (int) height,
                Bitmap.Config.ARGB_4444);

        barbmp = create1DImage(barcodeFormat, data, (int) width, (int) height, textHeight);

        // When encoding fails create1DImage returns null; then no text is drawn and rotatedBmp is
        // left as it was.
        if (barbmp != null) {
            Log.d("KKK", "实际一维码宽度=" + barbmp.getWidth() + "/" + width);
            drawtext(textHeight, textOffset);

            rotate();
        }


    }


    private Bitmap create1DImage(BarcodeFormat type, String content, int w,
                                 int h, int textHeight) {

        Bitmap bitmap = null;
        // The encoder is asked for at least 200 by 50 pixels, so the bars can come back larger
        // than the canvas; drawtext scales them down to fit.
        if (w < 200) w = 200;
        if (h < 50) h = 50;

        if (type == BarcodeFormat.EAN_13) {
            EAN13 ean13 = new EAN13();

            // 格式：前缀;条码 或 前缀\n条码
            String[] ss = content.split("[;\n]");
            // For content "12;3456" the split gives prefix "12" and number "3456"; without a
            // separator the whole content is the number, and any parts after the second are
            // ignored.
            String strnum = content;
            String strpre = "";
            if (ss.length > 1) {
                strnum = ss[1];
                strpre = ss[0];
            }

            // A text height of 0 is replaced by 3 before it reaches the EAN13 helper.
            ean13.setData(strnum, strpre, textHeight == 0 ? 3 : textHeight);
            bitmap = ean13.getBitmap(w, h);
        } else {
            BitMatrix bitMatrix;
            try {
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                // The requested size only sets a minimum; updateBit then drops the white border
                // the writer added, leaving a matrix exactly as large as the bars.
                bitMatrix = new MultiFormatWriter().encode(content, type, w, h, hints);

                bitMatrix = updateBit(bitMatrix, 0);
                bitmap = toBufferedImage(bitMatrix);

            } catch (Exception e) {
                // Any exception from encoding is only logged, so the method returns null.
                Log.d("KKK", "报错：" + e.getMessage());
                e.printStackTrace();
            }
        }

        return bitmap;

    }

    /**
     * Converts the matrix to an opaque RGB_565 bitmap, one pixel per module: set bits become
     * black, clear bits white. The loops walk column by column but index the array row-major (j *
     * width + i), which is the layout setPixels expects with a stride of width.
     */
    private Bitmap toBufferedImage(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        int[] rawData = new int[height * width];

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int index = j * width + i;
                rawData[index] = matrix.get(i, j) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        bitmap.setPixels(rawData, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Copies the set bits inside the matrix's enclosing rectangle into a new matrix with margin
     * clear pixels on every side. Example: a rectangle of {10, 0, 180, 50} with margin 0 gives a
     * 180 by 50 matrix whose column 0 is source column 10; margin 2 would give 184 by 54 with the
     * pattern starting at (2, 2).
     */
    private BitMatrix updateBit(BitMatrix matrix, int margin) {

        int tempM = margin * 2;

        int[] rec = matrix.getEnclosingRectangle(); // 获取条码图案的区域

        // The rectangle is ordered left, top, width, height, so indexes 2 and 3 are the pattern
        // size.
        int resWidth = rec[2] + tempM;

        int resHeight = rec[3] + tempM;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight); // 按照自定义边框生成新的BitMatrix
        resMatrix.clear();
        for (int i = margin; i < resWidth - margin; i++) { // 循环，将条码图案绘制到新的bitMatrix中
            for (int j = margin; j < resHeight - margin; j++) {
                // Shifting by rec[0] and rec[1] maps each target pixel back to its source position
                // inside the pattern.
                if (matrix.get(i - margin + rec[0], j - margin + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }


    /**
     * draw the text
     *
     * @param textHeight 字符高度
     * @param textOffset 字符偏移
     */
    public void drawtext(int textHeight, int textOffset) {

        // Lays out barbmp and the caption on originBmp according to textPlace; the caption band is
        // at least one font line high, whatever textHeight was passed.
        Paint textPaint = mkTextPaint();


        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float ttHeight = fm.bottom - fm.top;
        float ttWidth = textPaint.measureText(data);
        // For example, a 20-pixel band with a 28-pixel font line becomes 28 pixels, so the band
        // fits the text.
        textHeight = textHeight < ttHeight ? (int) ttHeight : textHeight;//重新调整textHeight的高度

        Canvas canvas = new Canvas(originBmp);// 初始化画布绘

        // Horizontal start that centres the caption; it goes negative when the text is wider than
        // the canvas, cutting both ends equally.
        float l1 = (width - ttWidth) / 2;

        int sw = barbmp.getWidth(), sh = barbmp.getHeight();
        Rect rs = new Rect(0, 0, sw, sh);
        // Centres the barcode horizontally, since the encoded bitmap's width can differ from the
        // canvas width.
        // A bitmap wider than the canvas is scaled down to the canvas width.
        float dw = Math.min(sw, width);
        // With a 300-pixel canvas, a 200-pixel barcode gives dw 200 and ll 50; a 400-pixel one
        // gives dw 300 and ll 0, squeezing it horizontally.
        int ll = (int) ((width - dw) / 2);
        switch (this.textPlace) {
            case 1: {
                // Text above: the bars start below the band and its offset and stretch to the
                // bottom of the canvas.
                int y1 = textHeight + textOffset;
                // Baseline that centres the font line in the band; ascent is negative, so
                // subtracting it moves the baseline down from the band's top.
                float t2 = (textHeight - ttHeight) / 2 - fm.ascent;
                RectF r1 = new RectF(ll, y1, ll + dw, height);
                canvas.drawBitmap(barbmp, new Rect(0, 0, sw, sh), r1, null);
                canvas.drawText(data, l1, t2, textPaint);
            }
            break;
            case 0: {
                // Text below: with height 100, textHeight 28 and offset 8, the bars occupy rows 0
                // to 64 and the caption sits in the band from 72 to 100.
                int y2 = (int) (height - textHeight - textOffset);
                float off = y2 + textOffset + (textHeight - ttHeight) / 2 - fm.ascent;
                RectF r2 = new RectF(ll, 0, ll + dw, y2);
                // The source rectangle covers only the top y2 rows of barbmp, unlike the other two
                // cases, which take the whole bitmap.
                canvas.drawBitmap(barbmp, new Rect(0, 0, sw, y2), r2, null);
                canvas.drawText(data, l1, off, textPaint);
            }
            break;
            default: {
                // No caption: the bars fill the full canvas height.
                RectF r = new RectF(ll, 0, ll + dw, height);
                canvas.drawBitmap(barbmp, new Rect(0, 0, sw, sh), r, null);
            }
            break;
        }
    }

    /**
     * Builds the caption paint from the bold, italic and underline flags; the typeface is always
     * Typeface.DEFAULT, the colour black, and the text size eight times fontSize.
     */
    private Paint mkTextPaint() {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(this.fontSize * 8);
        textPaint.setColor(Color.BLACK);

        textPaint.setFakeBoldText(this.fontBold!=0);
        textPaint.setTextSkewX(this.fontItalic == 0 ? 0 : -0.5f);
        textPaint.setUnderlineText(this.fontUnderline!=0);
        return textPaint;
    }

    /**
     * Looks the type up in vals and returns the name at the same index; a type not in vals, such
     * as 5 or 12, gives "未知".
     */
    public static String barcodeTypeName(int barcodeType) {
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == barcodeType) return names[i];
        }
        return "未知";
    }

    /**
     * Both getters return the shared static arrays themselves, so a caller that writes into them
     * changes the tables for every later lookup.
     */
    public static String[] barcodetypenames() {
        return names;
    }

    public static int[] barcodetypes() {
        return vals;
    }

    /**
     * Any type not listed, including 0, 5, 9 to 11 and values above 15, falls back to CODE_128,
     * the same as 4.
     */
    public static BarcodeFormat Int2BarcodeFormat(int type) {
        BarcodeFormat format = BarcodeFormat.CODE_128;
        switch (type) {
            case 1:
                format = BarcodeFormat.CODABAR;
                break;
            case 2:
                format = BarcodeFormat.CODE_39;
                break;
            case 3:
                format = BarcodeFormat.CODE_93;
                break;
            case 4:
                format = BarcodeFormat.CODE_128;
                break;
            case 6:
                format = BarcodeFormat.EAN_8;
                break;
            case 7:
                format = BarcodeFormat.EAN_13;
                break;
            case 8:
                format = BarcodeFormat.ITF;
                break;
            case 12:
                format = BarcodeFormat.RSS_14;
                break;
            case 13:
                format = BarcodeFormat.RSS_EXPANDED;
                break;
            case 14:
                format = BarcodeFormat.UPC_A;
                break;
            case 15:
                format = BarcodeFormat.UPC_E;
                break;
        }
        return format;
    }

    /**
     * Inverse of Int2BarcodeFormat for the listed formats; any other format returns 0, which
     * Int2BarcodeFormat maps to CODE_128, so such a round trip does not give back the original
     * format.
     */
    static int BarcodeFormat2Int(BarcodeFormat format) {
        int type = 0;
        switch (format) {
            case CODABAR:
                type = 1;
                break;
            case CODE_39:
                type = 2;
                break;
            case CODE_93:
                type = 3;
                break;
            case CODE_128:
                type = 4;
                break;
            case EAN_8:
                type = 6;
                break;
            case EAN_13:
                type = 7;
                break;
            case ITF:
                type = 8;
                break;
            case RSS_14:
                type = 12;
                break;
            case RSS_EXPANDED:
                type = 13;
                break;
            case UPC_A:
                type = 14;
                break;
            case UPC_E:
                type = 15;
                break;
        }
        return type;
    }

    static class BarcodeFormatBean {
        public BarcodeFormat format;
        public int type;
        public String name;

        public BarcodeFormatBean(BarcodeFormat format, int type, String name) {
            this.format = format;
            this.type = type;
            this.name = name;
        }
    }


    private static BarcodeFormat formats[] = {
            BarcodeFormat.AZTEC,
            BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13,
            BarcodeFormat.ITF,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
    };

    /**
     * names and vals are parallel: names[i] is the display name for integer type vals[i], and
     * barcodeTypeName relies on that pairing.
     */
    private static String names[] = {
            "AZTEC",
            "CodaBar",
            "Code 39",
            "Code_93",
            "Code128",
            "EAN8",
            "EAN13",
            "ITF",
            "UPC_A",
    };
    private static int vals[] = {
            0, 1, 2, 3, 4,
            6, 7, 8, 14
    };


}
