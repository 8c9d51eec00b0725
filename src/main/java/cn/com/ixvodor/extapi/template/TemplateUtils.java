/*
 * Turns an XML print request into Label objects, one per recognised record. initLabels parses the
 * XML with XmlUtil, then picks a layout builder by comparing each record's label type string with
 * fixed codes; a record matching none of them is dropped, so the result can be shorter than the
 * record list. Each builder makes a Label of fixed size with Oritention90, places text, barcode,
 * QR code, line and image blocks at fixed coordinates, and fills them from the record's text and
 * code lists by position. The builders index those lists directly, so a record with fewer entries
 * than its layout reads throws IndexOutOfBoundsException.
 */
package cn.com.ixvodor.extapi.template;

import android.content.Context;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.GraphicBlock;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.LineBlock;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.universal.WwCommon.HorizontalAlignment;
import cn.com.ixvodor.extapi.universal.WwCommon.Oritention;
import cn.com.ixvodor.extapi.universal.WwCommon.VerticalAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明: 模板工具类，功能封装显示，屏蔽实现细节
 */
public class TemplateUtils {

    /**
     * The type codes are distinct, so each record adds at most one label even though the checks
     * are separate ifs; 1008 and 1010 share one layout. Labels keep the order of their records in
     * the XML.
     */
    public static List<Label> initLabels(Context context, String xml) {
        List<Label> labells = new ArrayList<Label>();
        List<PrintInfo> prinfolist = XmlUtil.getPrintInfos(xml);
        // XmlUtil returns null on any parse failure, and this loop then throws
        // NullPointerException.
        for (PrintInfo p : prinfolist) {
            if (p.getLabelType().equals("1006")) {
                labells.add(printTag4090(p));
            }
            if (p.getLabelType().equals("1004")) {
                labells.add(printTagQ_33F1004(p));
            }
            if (p.getLabelType().equals("1011")) {
                labells.add(printTagQ_33F1011(p));
            }
            if (p.getLabelType().equals("1012")) {
                labells.add(printTagQ_33F1012(p));
            }
            if (p.getLabelType().equals("1008") || p.getLabelType().equals("1010")) {
                labells.add(printTag4090two(p));
            }
            if (p.getLabelType().equals("1002")) {
                labells.add(printTag51761002(context, p));
            }
            if (p.getLabelType().equals("1009")) {
                labells.add(printTag4090Three(context, p));
            }
        }
        return labells;
    }

    /**
     * Repeats the first code value in three QR codes, two barcodes and the captions under both
     * barcodes, and prints the whole text list twice, beside the first QR code and under the
     * third. Needs at least one code entry; an empty text list leaves both text blocks empty.
     */
    private static Label printTag4090(PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 90;
        label.labelHeight = 40;
        label.oritention = Oritention.Oritention90;

        // 第一个文本
        TextBlock textblock1 = new TextBlock();
        textblock1.x = 20;
        textblock1.y = 1;
        textblock1.maxW = 28;
        textblock1.maxH = 18;
        textblock1.fontSize = 3.5f;
        textblock1.content = "";
        // Each entry is followed by a newline, so ["A", "B"] becomes "A\nB\n" with a trailing
        // newline.
        List<String> lists = pr.getTextlist();
        for (int j = 0; j < lists.size(); j++) {
            textblock1.content += lists.get(j) + "\n";
        }

        // 第一个二维码
        QrcodeBlock qr = new QrcodeBlock();
        qr.x = 1;
        qr.y = 1;
        qr.width = 18;
        qr.content = pr.getCode().get(0);

        // 第二个二维码
        QrcodeBlock qr2 = new QrcodeBlock();
        qr2.x = 1;
        // Same value and width as the first QR code, placed 20 units lower.
        qr2.y = 21;
        qr2.width = 18;
        qr2.content = pr.getCode().get(0);

        // 第一个条形码
        BarcodeBlock bcodeblock1 = new BarcodeBlock();
        bcodeblock1.x = 20;
        bcodeblock1.y = 23;
        bcodeblock1.content = pr.getCode().get(0);
        bcodeblock1.width = 28;
        bcodeblock1.height = 10;

        // 第一个条形码下的文本
        TextBlock textblock2 = new TextBlock();
        textblock2.x = 20;
        // The caption starts at y 34, one unit below the barcode spanning y 23 to 33 (23 + height
        // 10), and shares its x and width so centring puts it under the bars.
        textblock2.y = 34;
        textblock2.maxW = 28;
        textblock2.maxH = 5;
        textblock2.fontSize = 3.5f;
        textblock2.content = pr.getCode().get(0);
        textblock2.horizontalAlignment = HorizontalAlignment.Center;

        // 第三个二维码
        QrcodeBlock qr3 = new QrcodeBlock();
        qr3.x = 51;
        qr3.y = 18;
        qr3.width = 14;
        qr3.content = pr.getCode().get(0);

        // 第二个条形码
        BarcodeBlock bcodeblock2 = new BarcodeBlock();
        bcodeblock2.x = 66;
        bcodeblock2.y = 18;
        bcodeblock2.content = pr.getCode().get(0);
        bcodeblock2.width = 23;
        bcodeblock2.height = 8;

        // 第二个条形码下的文本
        TextBlock textblock3 = new TextBlock();
        textblock3.x = 66;
        // Likewise 18 + 8 = 26, so this caption starts one unit under the second barcode.
        textblock3.y = 27;
        textblock3.maxW = 23;
        textblock3.maxH = 5;
        textblock3.fontSize = 3.5f;
        textblock3.content = pr.getCode().get(0);
        textblock3.horizontalAlignment = HorizontalAlignment.Center;

        // 第四个文本
        TextBlock textblock4 = new TextBlock();
        textblock4.x = 51;
        textblock4.y = 32;
        textblock4.maxW = 38;
        textblock4.maxH = 10;
        textblock4.fontSize = 3.5f;
        textblock4.content = "";
        List<String> lists_2 = pr.getTextlist();
        for (int j = 0; j < lists_2.size(); j++) {
            textblock4.content += lists_2.get(j) + "\n";
        }

        label.blocks = new Block[] {
                textblock1,
                qr, qr2,
                bcodeblock1, textblock2, qr3, bcodeblock2,
                textblock3, textblock4
        };
        return label;
    }

    /**
     * Puts the text list across the top at width 48, then the first code value as a centred
     * caption above a barcode of the same value. Needs at least one code entry.
     */
    private static Label printTagQ_33F1004(PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 90;
        label.labelHeight = 40;
        label.oritention = Oritention.Oritention90;

        // 第一个文本
        TextBlock textblock1 = new TextBlock();
        textblock1.x = 1;
        textblock1.y = 1;
        textblock1.maxW = 48;
        textblock1.maxH = 18;
        textblock1.fontSize = 3.5f;
        textblock1.content = "";
        List<String> lists = pr.getTextlist();
        for (int j = 0; j < lists.size(); j++) {
            textblock1.content += lists.get(j) + "\n";
        }

        // 条形码上方的文本
        TextBlock textblock2 = new TextBlock();
        textblock2.x = 1;
        // The caption spans y 23 to 28 (23 + maxH 5) and ends where the barcode begins at y 28.
        textblock2.y = 23;
        textblock2.maxW = 48;
        textblock2.maxH = 5;
        textblock2.fontSize = 3.5f;
        textblock2.content = pr.getCode().get(0);
        textblock2.horizontalAlignment = HorizontalAlignment.Center;

        // 条形码
        BarcodeBlock bcodeblock1 = new BarcodeBlock();
        bcodeblock1.x = 1;
        bcodeblock1.y = 28;
        bcodeblock1.content = pr.getCode().get(0);
        bcodeblock1.width = 48;
        bcodeblock1.height = 8;

        label.blocks = new Block[] {
                textblock1,
                bcodeblock1, textblock2
        };
        return label;
    }

    /**
     * Splits the text list: the first entry goes beside the QR code and the rest fill the lower
     * block. Needs at least one text and one code entry; a single text entry leaves the lower
     * block empty.
     */
    private static Label printTagQ_33F1011(PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 90;
        label.labelHeight = 40;
        label.oritention = Oritention.Oritention90;

        // 第一个文本
        TextBlock textblock1 = new TextBlock();
        textblock1.x = 20;
        textblock1.y = 1;
        textblock1.maxW = 28;
        textblock1.maxH = 18;
        textblock1.fontSize = 3.5f;
        textblock1.content = "";
        List<String> lists1 = pr.getTextlist();
        // Bound 1 takes only entry 0; the entries from index 1 are printed by textblock2, so none
        // appears twice.
        for (int j = 0; j < 1; j++) {
            textblock1.content += lists1.get(j) + "\n";
        }

        // 二维码
        QrcodeBlock qr2 = new QrcodeBlock();
        qr2.x = 1;
        qr2.y = 1;
        qr2.width = 18;
        qr2.content = pr.getCode().get(0);

        // 第二个文本
        TextBlock textblock2 = new TextBlock();
        textblock2.x = 1;
        textblock2.y = 21;
        textblock2.maxW = 48;
        textblock2.maxH = 18;
        textblock2.fontSize = 3.5f;
        textblock2.content = "";
        List<String> lists = pr.getTextlist();
        // For [A, B, C] the top block holds "A\n" and this one "B\nC\n".
        for (int j = 1; j < lists.size(); j++) {
            textblock2.content += lists.get(j) + "\n";
        }

        label.blocks = new Block[] {
                textblock1,
                qr2, textblock2
        };
        return label;
    }

    /**
     * Uses two code values: the first in the QR code, the second as both barcode and caption; the
     * whole text list goes below. Needs at least two code entries.
     */
    private static Label printTagQ_33F1012(PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 90;
        label.labelHeight = 40;
        label.oritention = Oritention.Oritention90;

        // 二维码
        QrcodeBlock qr2 = new QrcodeBlock();
        qr2.x = 1;
        qr2.y = 1;
        qr2.width = 18;
        qr2.content = pr.getCode().get(0);

        // 条形码
        BarcodeBlock bcodeblock1 = new BarcodeBlock();
        bcodeblock1.x = 20;
        bcodeblock1.y = 3;
        bcodeblock1.content = pr.getCode().get(1);
        bcodeblock1.width = 28;
        bcodeblock1.height = 10;

        // 条形码下的文本
        TextBlock textblock2 = new TextBlock();
        textblock2.x = 20;
        // The barcode spans y 3 to 13 (3 + 10), so the caption starts one unit under it.
        textblock2.y = 14;
        textblock2.maxW = 28;
        textblock2.maxH = 5;
        textblock2.fontSize = 3.5f;
        textblock2.content = pr.getCode().get(1);
        textblock2.horizontalAlignment = HorizontalAlignment.Center;

        // 第二个文本
        TextBlock textblock = new TextBlock();
        textblock.x = 1;
        textblock.y = 21;
        textblock.maxW = 48;
        textblock.maxH = 18;
        textblock.fontSize = 3.5f;
        textblock.content = "";
        List<String> lists = pr.getTextlist();
        for (int j = 0; j < lists.size(); j++) {
            textblock.content += lists.get(j) + "\n";
        }

        label.blocks = new Block[] {
                qr2,
                bcodeblock1, textblock2, textblock
        };
        return label;
    }

    /**
     * Puts the first three text entries beside the QR code and the rest in a wider block below.
     * Needs at least three text entries and one code entry.
     */
    private static Label printTag4090two(PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 90;
        label.labelHeight = 40;
        label.oritention = Oritention.Oritention90;

        // 二维码
        QrcodeBlock qr2 = new QrcodeBlock();
        qr2.x = 1;
        qr2.y = 1;
        qr2.width = 18;
        qr2.content = pr.getCode().get(0);

        // 第一个文本
        TextBlock textblock1 = new TextBlock();
        textblock1.x = 20;
        textblock1.y = 1;
        textblock1.maxW = 60;
        textblock1.maxH = 18;
        textblock1.fontSize = 3.5f;
        textblock1.content = "";
        List<String> lists1 = pr.getTextlist();
        // The fixed bound 3 throws IndexOutOfBoundsException for fewer entries; with five entries,
        // 0 to 2 go here and 3 to 4 to the lower block.
        for (int j = 0; j < 3; j++) {
            textblock1.content += lists1.get(j) + "\n";
        }

        // 第二个文本
        TextBlock textblock = new TextBlock();
        textblock.x = 1;
        textblock.y = 21;
        textblock.maxW = 80;
        textblock.maxH = 18;
        textblock.fontSize = 3.5f;
        textblock.content = "";
        List<String> lists = pr.getTextlist();
        for (int j = 3; j < lists.size(); j++) {
            textblock.content += lists.get(j) + "\n";
        }

        label.blocks = new Block[] {
                qr2,
                textblock1, textblock
        };
        return label;
    }

    /**
     * Draws a 76 by 51 ruled frame: horizontal rules at y 4 and 49, a middle rule at y 27 across
     * the left part, and vertical rules at x 2.5, 45 and 73.5, giving two stacked text cells on
     * the left and a QR code on the right. Only the first two text entries and the first code
     * entry are read; the QR code also gets error correction level M, a logo file name, the
     * context and the resize flag.
     */
    private static Label printTag51761002(Context context, PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 76;
        label.labelHeight = 51;
        label.oritention = Oritention.Oritention90;

        // 横线1
        LineBlock tuxing1 = new LineBlock();
        tuxing1.x = 2.5f;
        tuxing1.y = 4;
        tuxing1.width = 71;
        tuxing1.height = 0.5f;

        // 横线2
        LineBlock tuxing2 = new LineBlock();
        tuxing2.x = 2.5f;
        tuxing2.y = 49;
        tuxing2.width = 71.5f;
        tuxing2.height = 0.5f;

        // 横线3
        LineBlock tuxing5 = new LineBlock();
        tuxing5.x = 2.5f;
        tuxing5.y = 27;
        // From x 2.5 a width of 43 ends at 45.5, reaching the middle vertical rule at x 45.
        tuxing5.width = 43;
        tuxing5.height = 0.5f;

        // 竖线1
        LineBlock tuxing1_3 = new LineBlock();
        // With Oritention90, the width of 45 matches the distance from the top rule at y 4 to the
        // bottom rule at y 49.
        tuxing1_3.x = 2.5f;
        tuxing1_3.y = 4;
        tuxing1_3.width = 45;
        tuxing1_3.height = 0.5f;
        tuxing1_3.oritention = Oritention.Oritention90;

        // 竖线2
        LineBlock tuxing1_4 = new LineBlock();
        tuxing1_4.x = 45;
        tuxing1_4.y = 4;
        tuxing1_4.width = 45;
        tuxing1_4.height = 0.5f;
        tuxing1_4.oritention = Oritention.Oritention90;

        // 竖线3
        LineBlock tuxing1_5 = new LineBlock();
        tuxing1_5.x = 73.5f;
        tuxing1_5.y = 4;
        tuxing1_5.width = 45;
        tuxing1_5.height = 0.5f;
        tuxing1_5.oritention = Oritention.Oritention90;

        // 文本1
        TextBlock wenben1 = new TextBlock();
        wenben1.x = 4;
        // The upper cell spans y 5 to 26 (5 + 21), just above the middle rule at y 27, and starts
        // 1.5 right of the left rule.
        wenben1.y = 5;
        wenben1.maxW = 41;
        wenben1.maxH = 21;
        wenben1.fontSize = 4.5f;
        wenben1.content = pr.getTextlist().get(0);
        wenben1.verticalAlignment = VerticalAlignment.Center;

        // 文本2
        TextBlock wenben2 = new TextBlock();
        wenben2.x = 4;
        wenben2.y = 27;
        wenben2.maxW = 41;
        wenben2.maxH = 20;
        wenben2.fontSize = 4.5f;
        // Only index 1 is read; any further text entries are ignored.
        wenben2.content = pr.getTextlist().get(1);
        wenben2.verticalAlignment = VerticalAlignment.Center;

        // 二维码
        QrcodeBlock erweima = new QrcodeBlock();
        erweima.x = 47;
        // Spans x 47 to 72 (47 + 25), between the middle rule at 45 and the right rule at 73.5.
        erweima.y = 15;
        erweima.width = 25;
        erweima.content = pr.getCode().get(0);
        erweima.errorCorrectionLevel = ErrorCorrectionLevel.M;
        erweima.logo = "dx.bmp";
        erweima.context = context;
        erweima.needResize = true;

        label.blocks = new Block[] {
                tuxing1, tuxing1_3, tuxing2, tuxing1_4, tuxing1_5, tuxing5,
                wenben1, wenben2, erweima
        };
        return label;
    }

    /**
     * Puts the last text entry in a small bottom-left block and every earlier entry in the top
     * block; the first code value is printed as a barcode and, turned 180 degrees, as a centred
     * caption above it. Needs at least one text entry and one code entry.
     */
    private static Label printTag4090Three(Context context, PrintInfo pr) {
        Label label = new Label();
        label.labelWidth = 90;
        label.labelHeight = 40;
        label.oritention = Oritention.Oritention90;

        // 图片
        GraphicBlock rclogo = new GraphicBlock(context);
        // Shares the bottom row with textblock4: the text spans x 1 to 31 and the image starts at
        // x 32, both at y 33.
        rclogo.x = 32;
        rclogo.y = 33;
        rclogo.width = 16;
        rclogo.height = 6;
        rclogo.graphic = "CT1.bmp";
        rclogo.oritention = Oritention.Oritention180;

        // 第一个文本
        TextBlock textblock2 = new TextBlock();
        textblock2.x = 1;
        textblock2.y = 1;
        textblock2.maxW = 48;
        textblock2.maxH = 18;
        textblock2.fontSize = 3.5f;
        textblock2.content = "";
        List<String> lists1 = pr.getTextlist();
        // size() - 1 stops before the last entry, which textblock4 prints; [A, B, C] gives
        // "A\nB\n" here and C below.
        for (int j = 0; j < lists1.size() - 1; j++) {
            textblock2.content += lists1.get(j) + "\n";
        }

        // 条形码
        BarcodeBlock bcodeblock1 = new BarcodeBlock();
        bcodeblock1.x = 10;
        bcodeblock1.y = 25;
        bcodeblock1.content = pr.getCode().get(0);
        bcodeblock1.width = 30;
        bcodeblock1.height = 8;

        // 第二个文本
        TextBlock textblock3 = new TextBlock();
        textblock3.x = 1;
        // The caption spans y 21 to 25 (21 + maxH 4), directly above the barcode starting at y 25.
        textblock3.y = 21;
        textblock3.maxW = 48;
        textblock3.maxH = 4;
        textblock3.fontSize = 3.5f;
        textblock3.content = pr.getCode().get(0);
        textblock3.oritention = Oritention.Oritention180;
        textblock3.horizontalAlignment = HorizontalAlignment.Center;
        textblock3.verticalAlignment = VerticalAlignment.Center;

        // 第三个文本
        TextBlock textblock4 = new TextBlock();
        textblock4.x = 1;
        textblock4.y = 33;
        textblock4.maxW = 30;
        textblock4.maxH = 4;
        textblock4.fontSize = 3.5f;
        // An empty text list makes this get(-1) throw; a single entry lands here and leaves the
        // top block empty.
        textblock4.content = pr.getTextlist().get(pr.getTextlist().size() - 1);
        textblock4.oritention = Oritention.Oritention180;
        textblock4.verticalAlignment = VerticalAlignment.Bottom;

        label.blocks = new Block[] {
                textblock2,
                rclogo, bcodeblock1, textblock3, textblock4
        };
        return label;
    }
}
