/*
 * Prints labels through one shared LPAPI instance from an XML document whose Print children each
 * select one of four fixed layouts by PrintType. printLabel adds an XML header if missing, opens
 * the first listed printer that passes isSupportedPrinter, then for each Print reads Code and
 * Text1 to Text5, draws the matching template and commits or ends that job. Each template opens
 * its own job with startJob and draws text, lines, QR codes or EAN-13 barcodes at positions
 * shifted by the static offsetX and offsetY. Template 1001 sets offsetX to -1 and nothing resets
 * it, so every later label in the process is shifted too. Outcomes come back as fixed message
 * strings, not exceptions.
 */
package com.dravitor.dtprinter;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.syrovia.data.DzTagObject;
import com.prilania.lpapi.LPAPI;
import com.prilania.printer.IKMPrinter;
import com.prilania.printer.PrinterAddress;
import com.prilania.view.KMWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PQPrinter {
    
    /**
     * Set only by init, so close needs init or openPrinter to have run first.
     */
    private static LPAPI api;
    
    @SuppressWarnings("unused")
    public static final boolean DEBUG = false;
    
    /**
     * Prepended by printLabel when the input does not start with "<?".
     */
    public static final String TAG_XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
    public static final String TAG_PRINT_TYPE = "PrintType";
    public static final String TAG_PRINT = "Print";
    public static final String TAG_PRINT_CODE = "Code";
    public static final String TAG_PRINT_TEXT1 = "Text1";
    public static final String TAG_PRINT_TEXT2 = "Text2";
    public static final String TAG_PRINT_TEXT3 = "Text3";
    public static final String TAG_PRINT_TEXT4 = "Text4";
    public static final String TAG_PRINT_TEXT5 = "Text5";

    /** 返回结果：成功 */
    public static final String RESULT_SUCCESS = "打印成功。";

    /** 返回结果：不支持该类型 */
    public static final String RESULT_NOSUPPORTED = "不支持该类型";

    /** 返回结果：参数错误 */
    public static final String RESULT_PARAM_ERROR = "参数错误！";

    /** 返回结果：打印失败 */
    public static final String RESULT_PRINT_FAILED = "打印失败！";
    
    /** 返回结果：连接失败 */
    public static final String RESULT_CONNECT_FAILED = "连接打印机失败！";
    
    /** 打印模板起始偏移 */
    public static double offsetX = 0;

    /** 打印模板起始偏移 */
    public static double offsetY = 0;
    
    
    /**
     * Creates the LPAPI instance once; later calls keep the existing one.
     */
    public static void init() {
        if (api == null) {
            api = LPAPI.Factory.createInstance();
        }
    }
    
    /**
     * Both checks must pass; the pattern wants a leading Q in either case, any middle, then a
     * hyphen and 8 to 12 trailing digits, so "Q2-12345678" matches and "Q2-1234567" does not. The
     * pattern is compiled on each call.
     */
    public static boolean isSupportedPrinter(String printerName) {
        return IKMPrinter.Factory.isPrinterSupported(printerName) &&
                Pattern.compile("^Q.*-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(printerName).matches();
    }
    
    /**
     * Only the first supported entry is tried; if its open fails the loop has already stopped, so
     * the result is false even when a later entry might open. An empty list also gives false.
     */
    public static boolean openPrinter(String name) {
        init();
        boolean bOpenOk = false;
        List<PrinterAddress> printers = IKMPrinter.Factory.getAllPrinters(name);
        for ( PrinterAddress item : printers ) {
            if (isSupportedPrinter(item.shownName)) {
                bOpenOk = api.openPrinterByAddressSync(item);
                break;
            }
        }
        return bOpenOk;
    }
    
    /**
     * Only closes the printer; the api instance is kept for later opens.
     */
    public static void close() {
        api.closePrinter();
    }
    
    /**
     * Public entry point, which commits each label's job.
     */
    public static String printLabel(String tagXmlData) {
        return printLabel(tagXmlData, true);
    }
    
    /**
     * commit picks commitJob or endJob after each label. Null or empty input returns the parameter
     * error before any printer is opened.
     */
    protected static String printLabel(String tagXmlData, boolean commit) {
        if (TextUtils.isEmpty(tagXmlData))
            return RESULT_PARAM_ERROR;
        
        // Any input starting with "<?" is taken to carry its own XML declaration.
        if ( !tagXmlData.startsWith("<?") ) {
            // xml文档头部不存在，需要补上
            tagXmlData = TAG_XML_HEADER + tagXmlData;
        }
        
        // The printer is opened before parsing, so a connection failure is reported even for
        // malformed XML.
        if ( !openPrinter(null) ) {
            return RESULT_CONNECT_FAILED;
        }
        
        
        try {
            // A parse failure here, or any exception while drawing, lands in the catch below and
            // becomes the parameter error.
            DzTagObject tagXml = DzTagObject.valueOf(tagXmlData);

            ArrayList<DzTagObject> allPrints = tagXml.getChildren(TAG_PRINT);
            // A document with no Print children is a parameter error.
            if ( allPrints==null || allPrints.isEmpty() ) {
                return RESULT_PARAM_ERROR;
            }
            
            String text1;
            String text2;
            String text3;
            String text4;
            String text5;
            String code;
            String printType;
            
            // 循环得到标签数据对象
            for ( DzTagObject tagPrint : allPrints ) {
                printType = tagPrint.getProperty(TAG_PRINT_TYPE);
                code = tagPrint.getProperty(TAG_PRINT_CODE);
                text1 = tagPrint.getProperty(TAG_PRINT_TEXT1);
                text2 = tagPrint.getProperty(TAG_PRINT_TEXT2);
                text3 = tagPrint.getProperty(TAG_PRINT_TEXT3);
                text4 = tagPrint.getProperty(TAG_PRINT_TEXT4);
                text5 = tagPrint.getProperty(TAG_PRINT_TEXT5);
                
                // Trimming lets " 1001 " match; a missing PrintType stays null and falls through
                // to the unsupported result.
                if ( printType != null ) printType = printType.trim();

                if ("1001".equals(printType)) {
                    PQPrinter.printTemplate_1001(api, code, text1, text2);
                }
                else if ("1002".equals(printType)) {
                    PQPrinter.printTemplate_1002(api, code, text1, text2, text3, text4);
                }
                else if ("1003".equals(printType)) {
                    PQPrinter.printTemplate_1003(api, code, text1, text2, text3, text4, text5);
                }
                else if ("1004".equals(printType)) {
                    PQPrinter.printTemplate_1004(api, code, text1, text2, text3, text4);
                }
                else {
                    // Returns at once: earlier labels are already committed or ended, later ones
                    // are skipped, and no job was started for this one.
                    return RESULT_NOSUPPORTED;
                }
                
                // Runs once per Print element, so each label is its own job.
                if ( commit ) {
                    api.commitJob();
                }
                else {
                    api.endJob();
                }
            }
        } catch (Exception e) {
            // Every failure, printer-side or parsing, is reported as the same parameter error.
            e.printStackTrace();
            return RESULT_PARAM_ERROR;
        }
        
        // Reached only when every Print element matched a known type.
        return RESULT_SUCCESS;
    }
    
    /**
     * PrintType 1001：左侧带边框的两行文本，右侧二维码，二维码中间叠加 logo
     */
    protected static void printTemplate_1001(LPAPI api, String code, String text1, String text2)
    {
        //Define the label width and height
        double width = 74;//Label paper width declaration
        // With offsetY 0 the job is 73 by 48, as offsetX is -1 here.
        double height= 48;//Tag paper height declaration
        
        // Margin between the label edge and the frame and lines.
        double lineMargin = 2;//Line margin size
        double codePicWidth = 25;//QR code size
        double logoPicWidth = 8;//logo size
        double fontSize = 5.29;//Printing font size
        // 24, the y of the divider between the two text rows.
        double half = height/2d;//Half of the tag paper height
        // 74 - 2*2 - 25 = 45, the x where the vertical divider sits before the offset.
        double contentWidth = width - 2 * lineMargin - codePicWidth;//Text area width, left of the QR code
        
        // 此模板固定使用 -1 的水平偏移
        offsetX = -1;
        
        // Job size includes the offsets, so the -1 set just above shrinks the width to 73.
        api.startJob(width+offsetX, height+offsetY, 90);
        // With offsetX -1 and offsetY 0 the corner sits at (1, 2) and the next two arguments are
        // 72 and 46.
        api.drawRectangle(0d+lineMargin+offsetX, 0d+lineMargin+offsetY, width-lineMargin, height-lineMargin, 0.5d);
        // Vertical divider at x = 44, running from y = 2 to the bottom at 48.
        api.drawLine(offsetX+contentWidth, 0+lineMargin+offsetY, offsetX+contentWidth, height+offsetY, 0.5); //Vertical line between the text area and the QR code
        // Horizontal divider at y = 24 from x = 1 to 44, splitting the text column into two equal
        // rows.
        api.drawLine(0+lineMargin+offsetX, offsetY+half, offsetX+contentWidth, offsetY+half, 0.5); //Horizontal line between Text1 and Text2

        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
        api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);

        // Box at x = -1+2+2 = 3, y = 2, width 45-2-4 = 39, height 22, filling the upper row inside
        // the frame.
        api.drawText( text1,
                offsetX+lineMargin+2,
                offsetY+lineMargin,
                contentWidth-lineMargin-4,
                half-lineMargin,
                fontSize,//Font size
                LPAPI.FontStyle.BOLD);
        
        // Same x and width, y = 24, height 24 for the lower row.
        api.drawText( text2,
                offsetX+lineMargin+2,
                offsetY+half,
                contentWidth-lineMargin-4,
                half,
                fontSize,//Font size
                LPAPI.FontStyle.BOLD);
    
        // Set the QR code encoding format, specifying the UTF-8 format
        api.setDrawParam("CHARACTER_SET", "UTF-8");
        // QR code error correction level
        api.setDrawParam("ERROR_CORRECTION", 3);
    
        // QR code at the right side, vertically centered
        api.draw2DQRCode( code,
                offsetX+width-lineMargin-codePicWidth,
                offsetY+(height-codePicWidth)/2d,
                codePicWidth);
        
        // The QR code is at x = -1+74-2-25 = 46, y = (48-25)/2 = 11.5; the logo is offset by
        // (25-8)/2 = 8.5 each way, to (54.5, 20), centred on it.
        Bitmap logoBmp = getImageFromAssetsFile("CHINANET_LOGO.png");//读取图片文件
        // Null when loading fails, and the label then prints without the logo.
        if ( logoBmp != null ) {
            api.drawBitmap(logoBmp,
            offsetX+width-lineMargin-codePicWidth+(codePicWidth-logoPicWidth)/2d,
            offsetY+(height-codePicWidth)/2d+(codePicWidth-logoPicWidth)/2d,
            logoPicWidth, logoPicWidth);// Print logo picture
        }
    }
    
    /**
     * PrintType 1002：上半部分三行文本，下半部分文本加一维条码
     */
    protected static void printTemplate_1002(LPAPI api, String code, String text1, String text2, String text3, String text4)
    {
        // No offset is set here, so a value left by template 1001 still applies.
        double width = 50;//Tag paper width declaration
        double height= 40;//Tag paper height declaration
        // 20, the split between the upper text block and the lower code area.
        double half = height / 2d;
        double lineMargin = 2;//Line margin size
        // 50 - 4 = 46 wide usable area.
        double areaWidth = width - lineMargin * 2;
        // 20 - 4 = 16. The lower text box is at x 8, y 22, 30 by 4, and the barcode below it at x
        // 5, y 26, 36 by 12, before offsets.
        double areaHeight = half - lineMargin * 2;
        double fontSize = 3.7;
        
        // Top
        api.startJob(width+offsetX, height+offsetY, 90);
        // Alignment is set before the items drawn after it. The tail changes it to RIGHT for the
        // lower items.
        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
        // Middle vertical alignment centres the three joined lines in their 16-high box.
        api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
        // A null text is joined as an empty line.
        api.drawText( PrintData.orEmpty(text1) + "\n" + PrintData.orEmpty(text2) + "\n" + PrintData.orEmpty(text3),
                offsetX+lineMargin,
                offsetY+lineMargin,
                areaWidth,
                areaHeight,
                fontSize,//Font size
                LPAPI.FontStyle.REGULAR);
        
        // Tail
        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.RIGHT);
        // 下框区域
        api.drawText( text4,
                offsetX+8,
                offsetY+half+lineMargin,
                areaWidth-16,
                areaHeight/4,
                fontSize,//Font size
                LPAPI.FontStyle.REGULAR);
        
        // Barcode
        // 下框区域
        api.draw1DBarcode( code, LPAPI.BarcodeType.EAN13,
                offsetX+5,
                offsetY+half+lineMargin+areaHeight/4,
                areaWidth-10,
                areaHeight/4 * 3,
                fontSize);
    }
    
    /**
     * PrintType 1003：上半部分左侧二维码、右侧三行文本，下半部分两段文本
     */
    protected static void printTemplate_1003(LPAPI api, String code, String text1, String text2, String text3, String text4, String text5)
    {
        // 90 is the job width, but drawing is laid out against bodyWidth, so x from 70 to 90 stays
        // empty.
        double width = 90;//Tag paper width declaration
        double height= 40;//Tag paper height declaration
        double bodyWidth = 70;
        double half = height/2d;
        double lineMargin = 2;//Line margin size
        // 70 - 4 = 66.
        double areaWidth = bodyWidth - lineMargin * 2;
        // 20 - 4 = 16, the height of each text block.
        double areaHeight = half - lineMargin * 2;
        // QR code is 18 square at x 2, y (20-18)/2 = 1, centred in the upper half.
        double codePicWidth = 18;//QR code size
        double fontSize = 3.18;
        
        // Top
        api.startJob(width+offsetX, height+offsetY, 90);
        // Left alignment holds for both text blocks, since nothing changes it later.
        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
        // Top alignment here, unlike the other templates, so each block starts at the top of its
        // box.
        api.setItemVerticalAlignment(LPAPI.ItemAlignment.TOP);
        
        // Set the QR code encoding format, specifying the UTF-8 format
        api.setDrawParam("CHARACTER_SET", "UTF-8");
        // QR code error correction level
        api.setDrawParam("ERROR_CORRECTION", 3);
    
        // QR code at the left of the upper half, vertically centered
        api.draw2DQRCode( code,
                offsetX+lineMargin,
                offsetY+(half-codePicWidth)/2d,
                codePicWidth);

        // Box at x = 2*2+18 = 22, just right of the QR code, width 66-2-18 = 46, height 16.
        api.drawText( PrintData.orEmpty(text1) + "\n" + PrintData.orEmpty(text2) + "\n" + PrintData.orEmpty(text3),
                offsetX+lineMargin*2+codePicWidth,
                offsetY+lineMargin,
                areaWidth - lineMargin - codePicWidth,
                areaHeight,
                fontSize,//字体大小
                LPAPI.FontStyle.REGULAR);
        
        // Tail
        api.drawText( PrintData.orEmpty(text4) + "\n\n" + PrintData.orEmpty(text5),
                offsetX+lineMargin,
                offsetY+half+lineMargin,
                areaWidth,
                areaHeight,
                fontSize,//字体大小
                LPAPI.FontStyle.REGULAR);
    }
    
    /**
     * PrintType 1004：左半部分三行文本，右半部分文本加一维条码
     */
    protected static void printTemplate_1004(LPAPI api, String code, String text1, String text2, String text3, String text4)
    {
        // A wide, short label split left and right instead of top and bottom.
        double width = 100;// Tag paper width declaration
        double height= 20; // Tag paper height declaration
        // 50, the x of the split, taken from the width here.
        double half = width/2d;
        double lineMargin = 2; // Line margin size
        // 50 - 4 = 46 per side.
        double areaWidth = half - lineMargin * 2;
        // 20 - 4 = 16 tall, shared by the left text and the right column.
        double areaHeight = height - lineMargin * 2;
        // Same size as template 1002.
        double fontSize = 3.7;
        
        // Top
        api.startJob(width + offsetX, height + offsetY, 90);
        // Left and middle for the three-line block on the left half.
        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
        // Text block at x 2, y 2, 46 by 16, before offsets.
        api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
        api.drawText( PrintData.orEmpty(text1) + "\n" + PrintData.orEmpty(text2) + "\n" + PrintData.orEmpty(text3),
                offsetX+lineMargin,
                offsetY+lineMargin,
                areaWidth,
                areaHeight,
                fontSize,//字体大小
                LPAPI.FontStyle.REGULAR);
        
        // Right alignment holds for text4 and the barcode after it.
        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.RIGHT);
        // 右上框区域
        api.drawText( text4,
                offsetX+half+8,
                offsetY+lineMargin,
                areaWidth-16,
                areaHeight/4,
                fontSize,//字体大小
                LPAPI.FontStyle.REGULAR);
        // 右下框区域
        api.draw1DBarcode( code, LPAPI.BarcodeType.EAN13,
                offsetX+half+5,
                offsetY+lineMargin+areaHeight/4,
                areaWidth-10,
                areaHeight/4*3,
                fontSize);
    }

    /**
     * Loads a bitmap from the assets of KMWindow's active activity; any exception is printed and
     * gives null.
     */
    private static Bitmap getImageFromAssetsFile(String fileName)
    {
        Bitmap image = null;
        try {
            AssetManager am = KMWindow.getActiveActivity().getResources().getAssets();
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return image;

    }
}
