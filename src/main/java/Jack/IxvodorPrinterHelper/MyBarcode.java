package Jack.IxvodorPrinterHelper;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.oned.Code128Writer;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.List;

/**
 * Asset tag bitmaps for Print, one per label size (width_height in mm, drawn at 8 dots per mm by
 * the extapi BitmapUtils): the code as a QR code, the text lines beside it, and the code as a
 * Code 128 barcode with its caption. The _2 layouts leave the barcode out.
 */
public class MyBarcode {
    private static final int DOTS = WwCommon.DPIDots.Dots8.getValue();

    public static Bitmap printAsset_tag_38_60(Context context, String code, List<String> infolist) {
        return drawTag(context, 60, 38, code, infolist, true);
    }

    public static Bitmap printAsset_tag_76_50(Context context, String code, List<String> infolist) {
        return drawTag(context, 76, 50, code, infolist, true);
    }

    public static Bitmap printAsset_tag_90_40(Context context, String code, List<String> infolist) {
        return drawTag(context, 90, 40, code, infolist, true);
    }

    public static Bitmap printAsset_tag_100_20(Context context, String code, List<String> infolist) {
        return drawTag(context, 100, 20, code, infolist, true);
    }

    public static Bitmap printAsset_tag_40_90(Context context, String code, List<String> infolist) {
        return drawTag(context, 90, 40, code, infolist, true);
    }

    public static Bitmap printAsset_tag_70_20(Context context, String code, List<String> infolist) {
        return drawTag(context, 70, 20, code, infolist, true);
    }

    public static Bitmap printAsset_tag_90_40_2(Context context, String code, List<String> infolist) {
        return drawTag(context, 90, 40, code, infolist, false);
    }

    public static Bitmap printAsset_tag_40_90_2(Context context, String code, List<String> infolist) {
        return drawTag(context, 90, 40, code, infolist, false);
    }

    /**
     * The QR code goes on the left and the text and barcode to its right. Every tag is laid out
     * along its long side (the tall sizes as their wide counterparts: 40_90 as 90 by 40, as the
     * extapi templates lay out type 1006) and turned by 90 degrees for the paper, so that its long
     * side runs along the feed and Print's preview, which turns it back, shows it upright.
     */
    private static Bitmap drawTag(Context context, float w, float h, String code, List<String> infolist, boolean withBarcode) {
        Label label = new Label();
        label.labelWidth = w;
        label.labelHeight = h;
        label.context = context;
        label.oritention = WwCommon.Oritention.Oritention90;
        float side = Math.min(h - 2, w / 3);

        QrcodeBlock qr = new QrcodeBlock();
        qr.x = 1;
        qr.y = 1;
        qr.width = side;
        qr.content = code;

        // The area left for text and barcode: right of the QR code.
        float areaX = side + 2;
        float areaY = 1;
        float areaW = w - areaX - 1;
        float areaH = h - areaY - 1;
        float barH = withBarcode ? areaH / 4 : 0;
        float captionH = withBarcode ? Math.min(4, areaH / 6) : 0;

        TextBlock text = new TextBlock();
        text.x = areaX;
        text.y = areaY;
        text.maxW = areaW;
        text.maxH = areaH - barH - captionH;
        text.fontSize = 3.5f;
        text.content = "";
        if (infolist != null) {
            for (String line : infolist) {
                text.content += line + "\n";
            }
        }
        if (!withBarcode) {
            label.blocks = new Block[] {qr, text};
            return BitmapUtils.createLabelBitmap(label, DOTS, false);
        }

        BarcodeBlock barcode = new BarcodeBlock();
        barcode.x = areaX;
        barcode.y = h - 1 - captionH - barH;
        barcode.width = areaW;
        barcode.height = barH;
        barcode.content = code;
        // Code 128 wants ten modules of white on each side. CanvasUtils fits whole-dot modules to the
        // block and centres them, so the block is narrowed to the code's modules and that quiet zone.
        if (code != null && !code.isEmpty()) {
            int modules = new Code128Writer().encode(code).length;
            int module = Math.max(1, (int) (areaW * DOTS) / (modules + 20));
            barcode.width = (float) modules * module / DOTS;
            barcode.x = areaX + (areaW - barcode.width) / 2;
        }

        TextBlock caption = new TextBlock();
        caption.x = areaX;
        caption.y = h - 1 - captionH;
        caption.maxW = areaW;
        caption.maxH = captionH;
        caption.fontSize = 3;
        caption.content = code;
        caption.horizontalAlignment = WwCommon.HorizontalAlignment.Center;

        label.blocks = new Block[] {qr, text, barcode, caption};
        return BitmapUtils.createLabelBitmap(label, DOTS, false);
    }
}
