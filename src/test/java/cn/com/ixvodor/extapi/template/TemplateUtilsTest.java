/*
 * Renders PsPrint XML through TemplateUtils and BitmapUtils, then reads the bitmaps back to check
 * each template's layout. initLabels turns each Print element into a Label of positioned blocks,
 * and createLabelBitmap draws them at DOT pixels per label unit, turned 90 degrees. The first test
 * rotates each bitmap back and decodes or samples every block at its own rectangle. The other
 * tests check field placement by block index, and show that skipped types, missing fields and
 * broken XML behave differently.
 */
package cn.com.ixvodor.extapi.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.bitmap.CanvasUtils;
import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.GraphicBlock;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.LineBlock;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The render-only job and the template rules: PsPrint XML to labels to bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateUtilsTest {
    /**
     * Pixels per label unit; it is both the scale passed to createLabelBitmap and the factor that
     * turns block coordinates into pixel positions.
     */
    private static final int DOT = 8;

    /**
     * Builds one Print element: the LabelType, then each code and each text in order, which is the
     * order the templates take them in.
     */
    static String print(String type, String[] codes, String... texts) {
        StringBuilder sb = new StringBuilder("<Print><LabelType>" + type + "</LabelType>");
        for (String c : codes) sb.append("<Code>").append(c).append("</Code>");
        for (String t : texts) sb.append("<Text>").append(t).append("</Text>");
        return sb.append("</Print>").toString();
    }

    static String xml(String... prints) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data>" + String.join("", prints) + "</Data>";
    }

    /**
     * Types the template set draws; 1005 and Asset_tag are absent because initLabels skips them.
     */
    private static final String[] TYPES = {"1002", "1004", "1006", "1008", "1009", "1010", "1011", "1012"};

    @Test
    public void everyTemplateTypeIsDrawnWithItsTextBarcodeQrAndGraphic() throws Exception {
        List<String> prints = new ArrayList<>();
        for (String type : TYPES) {
            // Two codes and four texts per Print, enough fields for every type in TYPES.
            prints.add(print(type, new String[]{"Q" + type, "B" + type}, "名称" + type, "部门" + type, "位置" + type, "备注" + type));
        }
        Context context = RuntimeEnvironment.getApplication();
        List<Label> labels = TemplateUtils.initLabels(context, xml(prints.toArray(new String[0])));
        assertEquals(TYPES.length, labels.size());

        // One bitmap per label, in label order, so the two lists are matched by index.
        List<Bitmap> bitmaps = BitmapUtils.createLabelBitmap(new ArrayList<Object>(labels), DOT, false);
        File dir = new File("target/ps2-labels");
        dir.mkdirs();
        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            Bitmap printed = bitmaps.get(i);
            // The whole label is turned 90 degrees for the paper.
            assertEquals((int) (label.labelHeight * DOT), printed.getWidth());
            assertEquals((int) (label.labelWidth * DOT), printed.getHeight());
            // Each rendered label is saved as a PNG under target/ps2-labels for viewing.
            try (FileOutputStream out = new FileOutputStream(new File(dir, TYPES[i] + ".png"))) {
                printed.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Turning the printed bitmap by 270 degrees restores the design orientation, so block
            // coordinates times DOT land on the block; the white backing makes transparent areas
            // read as paper.
            Bitmap design = onWhite(CanvasUtils.rotateBitmap(printed.copy(Bitmap.Config.ARGB_8888, false), 270));
            int texts = 0, qrs = 0, barcodes = 0, graphics = 0;
            for (Block block : label.blocks) {
                if (block instanceof QrcodeBlock) {
                    QrcodeBlock qr = (QrcodeBlock) block;
                    assertEquals(TYPES[i], qr.content, decodeQr(design, qr.x, qr.y, qr.width));
                    qrs++;
                } else if (block instanceof BarcodeBlock) {
                    BarcodeBlock bc = (BarcodeBlock) block;
                    assertEquals(TYPES[i], bc.content, decodeBarcode(design, bc.x, bc.y, bc.width, bc.height));
                    barcodes++;
                } else if (block instanceof TextBlock) {
                    TextBlock t = (TextBlock) block;
                    // Only upright, non-empty texts are sampled; turned text does not lie in the
                    // block's unrotated box.
                    if (t.oritention == WwCommon.Oritention.Oritention0 && !t.content.isEmpty()) {
                        // More than 20 dark pixels inside the text's box counts as drawn.
                        assertTrue(TYPES[i] + " text " + t.content, dark(design, t.x, t.y, t.maxW, t.maxH) > 20);
                        texts++;
                    }
                } else if (block instanceof GraphicBlock) {
                    GraphicBlock g = (GraphicBlock) block;
                    // CT1.bmp is a blue bar on white.
                    int c = design.getPixel((int) ((g.x + g.width / 2) * DOT), (int) ((g.y + g.height / 2) * DOT));
                    assertEquals(Color.rgb(0, 60, 200), c);
                    graphics++;
                } else if (block instanceof LineBlock) {
                    LineBlock l = (LineBlock) block;
                    boolean vertical = l.oritention == WwCommon.Oritention.Oritention90;
                    // A vertical line's box is measured with height and width swapped.
                    assertTrue(dark(design, l.x, l.y, vertical ? l.height : l.width, vertical ? l.width : l.height) > 0);
                }
            }
            System.out.println(TYPES[i] + ": " + printed.getWidth() + "x" + printed.getHeight() + " text " + texts
                    + " qr " + qrs + " barcode " + barcodes + " graphic " + graphics);
            // Every type must draw at least one upright text and at least one QR code or barcode;
            // 1009 must also draw exactly one graphic.
            assertTrue(texts > 0 && qrs + barcodes > 0);
            if (TYPES[i].equals("1009")) assertEquals(1, graphics);
        }
    }

    @Test
    public void fieldsGoWhereTheTemplatesSay() {
        Context context = RuntimeEnvironment.getApplication();
        List<Label> labels = TemplateUtils.initLabels(context, xml(
                print("1011", new String[]{"C1"}, "first", "second", "third"),
                print("1012", new String[]{"QR", "BAR"}, "t1"),
                print("1010", new String[]{"C3"}, "a", "b", "c", "d"),
                print("1009", new String[]{"C4"}, "top1", "top2", "bottom"),
                print("1002", new String[]{"C5"}, "cell1", "cell2", "unused")));
        // One label per Print, in input order, so labels.get(n) is the nth Print below.
        assertEquals(5, labels.size());
        // 1011: the first line beside the QR code, the rest below.
        assertEquals("first\n", ((TextBlock) labels.get(0).blocks[0]).content);
        assertEquals("second\nthird\n", ((TextBlock) labels.get(0).blocks[2]).content);
        // 1012: first code as QR, second as barcode and caption.
        assertEquals("QR", ((QrcodeBlock) labels.get(1).blocks[0]).content);
        assertEquals("BAR", ((BarcodeBlock) labels.get(1).blocks[1]).content);
        // The caption block repeats the barcode's content.
        assertEquals("BAR", ((TextBlock) labels.get(1).blocks[2]).content);
        // 1010 shares the 1008 layout: three lines up top, the rest below.
        assertEquals("a\nb\nc\n", ((TextBlock) labels.get(2).blocks[1]).content);
        assertEquals("d\n", ((TextBlock) labels.get(2).blocks[2]).content);
        // 1009: the last line alone at the bottom, turned 180 like the logo.
        assertEquals("top1\ntop2\n", ((TextBlock) labels.get(3).blocks[0]).content);
        assertEquals("bottom", ((TextBlock) labels.get(3).blocks[4]).content);
        assertEquals(WwCommon.Oritention.Oritention180, labels.get(3).blocks[1].oritention);
        // 1002: two text cells and a QR code with the dx.bmp logo on a 76 x 51 label.
        assertEquals(76f, labels.get(4).labelWidth, 0);
        // Block 7 holds the second text, so the third text, "unused", is placed nowhere.
        assertEquals("cell2", ((TextBlock) labels.get(4).blocks[7]).content);
        assertEquals("dx.bmp", ((QrcodeBlock) labels.get(4).blocks[8]).logo);
    }

    @Test
    public void unknownTypesAreSkippedAndMissingFieldsThrow() {
        Context context = RuntimeEnvironment.getApplication();
        List<Label> labels = TemplateUtils.initLabels(context, xml(
                print("1005", new String[]{"X"}, "x"),
                print("1004", new String[]{"C"}, "kept"),
                print("Asset_tag", new String[]{"Y"}, "y")));
        // 1005 and Asset_tag have no template and are dropped, leaving only the 1004 label.
        assertEquals(1, labels.size());
        // A template that needs more fields than the Print has fails on the first missing one.
        String[] short1 = {xml(print("1012", new String[]{"only one"}, "t")), xml(print("1008", new String[]{"C"}, "a", "b")),
                xml(print("1004", new String[0], "no code"))};
        for (String x : short1) {
            try {
                TemplateUtils.initLabels(context, x);
                fail("expected IndexOutOfBoundsException for " + x);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
        // Broken XML gives no list at all.
        assertNull(XmlUtil.getPrintInfos("<Data><Print><LabelType>1004</Print>"));
    }

    private static Bitmap onWhite(Bitmap b) {
        Bitmap white = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(white);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(b, 0, 0, null);
        return white;
    }

    /**
     * Counts pixels with red below 100 inside the box converted to pixels; the loops stop at the
     * bitmap's right and bottom edges.
     */
    private static int dark(Bitmap b, float x, float y, float w, float h) {
        int n = 0;
        for (int py = (int) (y * DOT); py < Math.min(b.getHeight(), (int) ((y + h) * DOT)); py++)
            for (int px = (int) (x * DOT); px < Math.min(b.getWidth(), (int) ((x + w) * DOT)); px++)
                if (Color.red(b.getPixel(px, py)) < 100) n++;
        return n;
    }

    private static RGBLuminanceSource crop(Bitmap b, float x, float y, float w, float h) {
        // A quiet zone of white around the code, as a scanner would see on paper.
        int m = 2 * DOT;
        int cw = (int) (w * DOT) + 2 * m, ch = (int) (h * DOT) + 2 * m;
        int[] px = new int[cw * ch];
        for (int py = 0; py < ch; py++)
            for (int qx = 0; qx < cw; qx++) {
                int sx = (int) (x * DOT) - m + qx, sy = (int) (y * DOT) - m + py;
                // Margin pixels and pixels past the bitmap's edge are white; the margin check
                // comes first, so getPixel is never called with a negative position.
                boolean in = qx >= m && py >= m && qx < cw - m && py < ch - m && sx < b.getWidth() && sy < b.getHeight();
                px[py * cw + qx] = in ? b.getPixel(sx, sy) : Color.WHITE;
            }
        return new RGBLuminanceSource(cw, ch, px);
    }

    private static String decodeQr(Bitmap b, float x, float y, float w) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        // The QR code is cropped as a square w by w, with TRY_HARDER asking zxing to search the
        // image more thoroughly.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(crop(b, x, y, w, w))), hints).getText();
    }

    private static String decodeBarcode(Bitmap b, float x, float y, float w, float h) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        // The barcode crop uses the block's full width and height with the same white margin and
        // hints.
        return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(crop(b, x, y, w, h))), hints).getText();
    }
}
