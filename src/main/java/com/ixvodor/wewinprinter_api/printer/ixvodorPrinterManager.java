/*
 * Routes printer operations by model name, using a single shared instance that is created lazily.
 * OperatePrinterRunnable, CreateDotArray and OperatePrinterFirmware each lowercase the printer's
 * model name and choose a model-specific class by matching a prefix. OperatePrinterRunnable
 * returns the Runnable that drives the printer. CreateDotArray turns label parameters into
 * per-line byte data, using a bytes-per-line width for each model and horizontal and vertical
 * scale factors from getPrinterDPIScale. OperatePrinterFirmware starts an update thread only for
 * the models that have one. Static helpers classify model names, a debug flag lets bitmaps be
 * saved to storage, and two MathFloat overloads round half up.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterBitmapHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no per-print state apart from the debug flag; each routing method receives the operate
 * helper on every call, so one instance serves every printer.
 */
public class ixvodorPrinterManager {

    /**
     * Lowercase model-name prefixes. Names are lowercased with Locale.US and tested with
     * startsWith, so a model string such as "P51-ABC" matches P51_PRINTER and anything after the
     * prefix is ignored.
     */
    public static final String H50_PRINTER = "h50";
    public static final String H51_PRINTER = "h51";
    public static final String TP60_PRINTER = "tp60";
    /**
     * WD_PRINTER, WD_PRINTER_OLDNAME and WD_PRINTER_RENAME are always tested together and lead to
     * the same WD runnable and the same WD dot-array builder.
     */
    public static final String WD_PRINTER = "hs50";
    public static final String WD_PRINTER_OLDNAME = "wd";
    public static final String WD_PRINTER_RENAME = "ds50";
    public static final String C18_PRINTER = "c18";
    public static final String CS18_PRINTER = "cs18";
    public static final String P70_PRINTER = "p70";
    /**
     * P70S_PRINTER begins with P70_PRINTER, so every p70s name also matches p70; the routing
     * methods test p70 first and only then check for p70s inside that branch.
     */
    public static final String P70S_PRINTER = "p70s";
    public static final String P51_PRINTER = "p51";
    public static final String CP50_PRINTER = "cp50";
    public static final String P31_PRINTER = "p31";
    public static final String P20_PRINTER = "p20";
    public static final String P1200_PRINTER = "p1200";
    public static final String P50_PRINTER = "p50";
    /**
     * H50_PRINTER, P50_PRINTER, P30_PRINTER and P1200_PRINTER have no branch of their own in the
     * routing methods; those names fall through to the common runnable and the common builder, and
     * P30 is only consulted there to turn off DDF mode.
     */
    public static final String P30_PRINTER = "p30";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object: a
     * thread that sees a non-null value outside the lock also sees its construction completed.
     */
    private volatile static ixvodorPrinterManager instance;

    /**
     * The first null check skips locking once the instance exists; the second, inside the lock on
     * the class object, stops two threads that both saw null from each creating an instance.
     */
    public static ixvodorPrinterManager getInstance() {
        if (instance == null) {
            synchronized (ixvodorPrinterManager.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private ixvodorPrinterManager() {
    }

    //是否保存调试图片
    private boolean isSaveDebugImage = false;

    public boolean isSaveDebugImage() {
        return isSaveDebugImage;
    }

    public void setSaveDebugImage(boolean saveDebugImage) {
        isSaveDebugImage = saveDebugImage;
    }

    /* 保存调试使用的图片到根目录 */
    public void saveDebugImage(Bitmap image) {
        // Does nothing unless setSaveDebugImage(true) has been called; the flag starts out false.
        if (isSaveDebugImage()) {
            File root = null;
            // Prefers shared external storage when it is mounted and otherwise uses the system
            // root directory; in either case the image is written only if that root exists.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                root = Environment.getExternalStorageDirectory();
            } else {
                root = Environment.getRootDirectory();
            }
            if (root != null && root.exists()) {
                File cacheFile = new File(root.getAbsolutePath() + "/" + "ixvodorPrinterDebug");
                // Starts true so an existing folder counts as ready; if mkdirs fails, the save is
                // skipped without any report.
                boolean isMkDir = true;
                if (!cacheFile.exists()) {
                    isMkDir = cacheFile.mkdirs();
                }
                if (isMkDir) {
                    // The file name is the current time in milliseconds followed by _debug.png, so
                    // two images saved within the same millisecond share one path.
                    ixvodorPrinterBitmapHelper.savePic(image, cacheFile.getAbsolutePath() + "/" + (new Date()).getTime() + "_debug.png");
                }
            }
        }
    }

    /* 根据打印机型号创建操作打印机的线程任务 */
    public Runnable OperatePrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        Runnable printRunnable = null;
        // Locale.US keeps lowercasing independent of the device locale, so the prefix tests behave
        // the same on every device; a null printer name throws NullPointerException here.
        String tempPrinterName = operateHelper.getPrinterName().toLowerCase(Locale.US);

        // Test order matters only for p70 and p70s, which share a prefix; the other prefixes are
        // disjoint (a cs18 name does not start with c18), so their order is free.
        if (tempPrinterName.startsWith(P70_PRINTER)) {
            if (tempPrinterName.startsWith(P70S_PRINTER)) {
                // The runnable is only built here, not started; the caller chooses the thread that
                // runs it.
                SoftReference<OperateP70SPrinterRunnable> operateP70SPrinterRunnable = new SoftReference<OperateP70SPrinterRunnable>(new OperateP70SPrinterRunnable(operateHelper));
                printRunnable = operateP70SPrinterRunnable.get();
            } else {
                SoftReference<OperateP70PrinterRunnable> operateP70PrinterRunnable = new SoftReference<OperateP70PrinterRunnable>(new OperateP70PrinterRunnable(operateHelper));
                printRunnable = operateP70PrinterRunnable.get();
            }
        } else if (tempPrinterName.startsWith(CS18_PRINTER)) {
            SoftReference<OperateCS18PrinterRunnable> operateCS18PrinterRunnable = new SoftReference<OperateCS18PrinterRunnable>(new OperateCS18PrinterRunnable(operateHelper));
            printRunnable = operateCS18PrinterRunnable.get();

        } else if (tempPrinterName.startsWith(C18_PRINTER)) {
            SoftReference<OperateC18PrinterRunnable> operateC18PrinterRunnable = new SoftReference<OperateC18PrinterRunnable>(new OperateC18PrinterRunnable(operateHelper));
            printRunnable = operateC18PrinterRunnable.get();

        } else if (tempPrinterName.startsWith(TP60_PRINTER)) {
            SoftReference<OperateTP60PrinterRunnable> operateTP60PrinterRunnable = new SoftReference<OperateTP60PrinterRunnable>(new OperateTP60PrinterRunnable(operateHelper));
            printRunnable = operateTP60PrinterRunnable.get();

        } else if (tempPrinterName.startsWith(WD_PRINTER) || tempPrinterName.startsWith(WD_PRINTER_RENAME) || tempPrinterName.startsWith(WD_PRINTER_OLDNAME)) {
            SoftReference<OperateWDPrinterRunnable> operateWDPrinterRunnable = new SoftReference<OperateWDPrinterRunnable>(new OperateWDPrinterRunnable(operateHelper));
            printRunnable = operateWDPrinterRunnable.get();

        } else if (tempPrinterName.startsWith(P51_PRINTER)) {
            SoftReference<OperateP51PrinterRunnable> operateP51PrinterRunnable = new SoftReference<OperateP51PrinterRunnable>(new OperateP51PrinterRunnable(operateHelper));
            printRunnable = operateP51PrinterRunnable.get();

        } else if (tempPrinterName.startsWith(CP50_PRINTER)) {
            SoftReference<OperateCP50PrinterRunnable> operateCP50PrinterRunnable = new SoftReference<OperateCP50PrinterRunnable>(new OperateCP50PrinterRunnable(operateHelper));
            printRunnable = operateCP50PrinterRunnable.get();

        } else if (tempPrinterName.startsWith(P31_PRINTER)) {
            SoftReference<OperateP31PrinterRunnable> operateP31PrinterRunnable = new SoftReference<OperateP31PrinterRunnable>(new OperateP31PrinterRunnable(operateHelper));
            printRunnable = operateP31PrinterRunnable.get();
            
        } else if (tempPrinterName.startsWith(H51_PRINTER)) {
            SoftReference<OperateH51PrinterRunnable> operateH51PrinterRunnable = new SoftReference<OperateH51PrinterRunnable>(new OperateH51PrinterRunnable(operateHelper));
            printRunnable = operateH51PrinterRunnable.get();

        } else if (tempPrinterName.startsWith(P20_PRINTER)) {
            SoftReference<OperateP20PrinterRunnable> operateP20PrinterRunnable = new SoftReference<OperateP20PrinterRunnable>(new OperateP20PrinterRunnable(operateHelper));
            printRunnable = operateP20PrinterRunnable.get();
            
        } else {
            // Fallback for every name that matches none of the prefixes above, including h50, p30,
            // p50 and p1200 names.
            SoftReference<OperateCommonPrinterRunnable> operateCommonPrinterRunnable = new SoftReference<OperateCommonPrinterRunnable>(new OperateCommonPrinterRunnable(operateHelper));
            printRunnable = operateCommonPrinterRunnable.get();
        }
        return printRunnable;
    }

    /* 创建用于传输到打印机的数据数组 */
    public ArrayList<ixvodorPrinterByteArrayHelper> CreateDotArray(ixvodorPrinterOperateHelper operateHelper, ixvodorPrinterLabelParamHelper labelParam) {
        ArrayList<ixvodorPrinterByteArrayHelper> newDotArray = null;
        int printerOneLineBytes = 0;
        // Uses the same prefix routing as OperatePrinterRunnable, so a model name reaches the
        // builder family that matches its runnable.
        String printerName = operateHelper.getPrinterName().toLowerCase(Locale.US);
        // Reads the label's horizontal DPI from its string form: the first four characters are
        // dropped and everything from the first underscore on is cut, so a value printed as
        // DPI_300_FontArea becomes 300 and DPI_203 becomes 203.
        String printHorizontalDPIString = labelParam.getHorizontalDPI().toString().substring(4);
        if (printHorizontalDPIString.contains("_")) {
            String[] DPIArray = printHorizontalDPIString.split("_", 2);
            printHorizontalDPIString = DPIArray[0];
        }
        // The remaining text must be numeric; otherwise Float.parseFloat throws
        // NumberFormatException and no dot array is built.
        float printHorizontalDPICalc = Float.parseFloat(printHorizontalDPIString);
        // The factor is the printer's DPI over the label's DPI. For a label at 203 and a printer
        // at 300, 300 / 203 ≈ 1.478 goes to the builder as the horizontal factor.
        float printerDPIHorizontalScale = getPrinterDPIScale(operateHelper.getPrinterHorizontalDPI(), printHorizontalDPICalc);

        // Vertical DPI is parsed the same way and scaled separately, so non-square resolutions
        // keep two distinct factors.
        String printerVerticalDPIString = labelParam.getVerticalDPI().toString().substring(4);
        if (printerVerticalDPIString.contains("_")) {
            String[] DPIArray = printerVerticalDPIString.split("_", 2);
            printerVerticalDPIString = DPIArray[0];
        }
        float printVerticalDPICalc = Float.parseFloat(printerVerticalDPIString);
        float printerDPIVerticalScale = getPrinterDPIScale(operateHelper.getPrinterVerticalDPI(), printVerticalDPICalc);

        if (printerName.startsWith(P70_PRINTER)) {
            // Bytes per line are dots divided by 8. 160 bytes is 1280 dots and 108 bytes is 864
            // dots. Both 300 DPI variants select 160 here; every other DPI takes 108.
            if (operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
                printerOneLineBytes = 160;
            } else {
                printerOneLineBytes = 108;
            }

            // Within the p70 family, p70s names use their own builder; plain p70 names use a
            // different builder method that also receives the raw DDF gap rather than a flag.
            if (printerName.startsWith(P70S_PRINTER)) {
                SoftReference<CreateP70SDotArray> tempCreate = new SoftReference<CreateP70SDotArray>(new CreateP70SDotArray());
                // Every builder receives the label, its width and height, the print direction,
                // both scale factors and the line width in bytes; only the DDF-aware builders get
                // one more argument.
                newDotArray = tempCreate.get().getDotArrayFromPixelsForP70S(
                        labelParam,
                        labelParam.getLabelWidth(),
                        labelParam.getLabelHeight(),
                        operateHelper.getPrintDirect(),
                        printerDPIHorizontalScale,
                        printerDPIVerticalScale,
                        printerOneLineBytes);
            } else {
                SoftReference<CreateP70DotArray> tempCreate = new SoftReference<CreateP70DotArray>(new CreateP70DotArray());
                newDotArray = tempCreate.get().getXmlDataArrayFromParamsForP70(
                        labelParam,
                        labelParam.getLabelWidth(),
                        labelParam.getLabelHeight(),
                        operateHelper.getPrintDirect(),
                        printerDPIHorizontalScale,
                        printerDPIVerticalScale,
                        printerOneLineBytes,
                        operateHelper.getDdfGap());
            }
        } else if (printerName.startsWith(C18_PRINTER)) {
            // C18, CS18 and P20 all use 16 bytes per line, i.e. 128 dots, whatever the DPI.
            printerOneLineBytes = 16;

            SoftReference<CreateC18DotArray> tempCreate = new SoftReference<CreateC18DotArray>(new CreateC18DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForC18(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else if (printerName.startsWith(CS18_PRINTER)) {
            printerOneLineBytes = 16;

            SoftReference<CreateCS18DotArray> tempCreate = new SoftReference<CreateCS18DotArray>(new CreateCS18DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForCS18(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else if (printerName.startsWith(TP60_PRINTER)) {
            // At 300 DPI, 120 bytes gives 960 dots per line; any other DPI gets 80 bytes, or 640
            // dots.
            if (operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
                printerOneLineBytes = 120;
            } else {
                printerOneLineBytes = 80;
            }

            SoftReference<CreateTP60DotArray> tempCreate = new SoftReference<CreateTP60DotArray>(new CreateTP60DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForTP60(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else if (printerName.startsWith(WD_PRINTER) || printerName.startsWith(WD_PRINTER_RENAME) || printerName.startsWith(WD_PRINTER_OLDNAME)) {
            // 80 bytes (640 dots) at either 300 DPI variant, otherwise 56 bytes (448 dots).
            if (operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
                printerOneLineBytes = 80;
            } else {
                printerOneLineBytes = 56;
            }

            SoftReference<CreateWDDotArray> tempCreate = new SoftReference<CreateWDDotArray>(new CreateWDDotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForWD(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else if (printerName.startsWith(P51_PRINTER)) {
            // A fixed 72 bytes, or 576 dots, regardless of DPI; H51 uses the same width.
            printerOneLineBytes = 72;

            // DDF mode is on for any gap of zero or more, and a negative gap such as -1 leaves it
            // off; the builder receives only this flag, not the gap value.
            boolean ddfType = false;
            if (operateHelper.getDdfGap() >= 0) {
                ddfType = true;
            }
            SoftReference<CreateP51DotArray> tempCreate = new SoftReference<CreateP51DotArray>(new CreateP51DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForP51(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes,
                    ddfType);
        } else if (printerName.startsWith(H51_PRINTER)) {
            printerOneLineBytes = 72;

            boolean ddfType = false;
            if (operateHelper.getDdfGap() >= 0) {
                ddfType = true;
            }
            SoftReference<CreateH51DotArray> tempCreate = new SoftReference<CreateH51DotArray>(new CreateH51DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForH51(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes,
                    ddfType);
        } else if (printerName.startsWith(CP50_PRINTER)) {
            // A fixed 84 bytes per line, or 672 dots.
            printerOneLineBytes = 84;

            SoftReference<CreateCP50DotArray> tempCreate = new SoftReference<CreateCP50DotArray>(new CreateCP50DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForCP50(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else if (printerName.startsWith(P31_PRINTER)) {
            // A fixed 36 bytes per line, or 288 dots.
            printerOneLineBytes = 36;

            SoftReference<CreateP31DotArray> tempCreate = new SoftReference<CreateP31DotArray>(new CreateP31DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForP31(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else if (printerName.startsWith(P20_PRINTER)) {
            printerOneLineBytes = 16;

            SoftReference<CreateP20DotArray> tempCreate = new SoftReference<CreateP20DotArray>(new CreateP20DotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForP20(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes);
        } else {
            // Common fallback width: 72 bytes (576 dots) at 300 DPI, else 48 bytes (384 dots).
            if (operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
                printerOneLineBytes = 72;
            } else {
                printerOneLineBytes = 48;
            }

            //非P30打印机且设置了DDF间隙时使用DDF标签
            boolean ddfType = false;
            // Same gap rule as P51 and H51, except that names starting with p30 never get DDF
            // mode, whatever the gap.
            if (!printerName.toLowerCase(Locale.US).startsWith(P30_PRINTER) && operateHelper.getDdfGap() >= 0) {
                ddfType = true;
            }
            SoftReference<CreateCommonDotArray> tempCreate = new SoftReference<CreateCommonDotArray>(new CreateCommonDotArray());
            newDotArray = tempCreate.get().getDotArrayFromPixelsForCommon(
                    labelParam,
                    labelParam.getLabelWidth(),
                    labelParam.getLabelHeight(),
                    operateHelper.getPrintDirect(),
                    printerDPIHorizontalScale,
                    printerDPIVerticalScale,
                    printerOneLineBytes,
                    ddfType);
        }

        // Only a hint to the VM; the returned list is the same whether or not a collection runs.
        System.gc();

        return newDotArray;
    }

    /* 升级打印机固件 */
    public void OperatePrinterFirmware(ixvodorPrinterOperateHelper operateHelper, byte[] fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        Thread updateFirmwareThread = null;
        String tempPrinterName = operateHelper.getPrinterName().toLowerCase(Locale.US);

        // Only C18, CS18 and P20 models have an updater, and the three prefixes are disjoint, so
        // at most one of these independent ifs assigns a thread.
        if (tempPrinterName.startsWith(C18_PRINTER)) {
            updateFirmwareThread = new UpdateC18PrinterFirmware(operateHelper, fileByteArray, iPrinterUpdateFirmwareInterface);
        }
        if (tempPrinterName.startsWith(CS18_PRINTER)) {
            updateFirmwareThread = new UpdateCS18PrinterFirmware(operateHelper, fileByteArray, iPrinterUpdateFirmwareInterface);
        }
        if (tempPrinterName.startsWith(P20_PRINTER)) {
            updateFirmwareThread = new UpdateP20PrinterFirmware(operateHelper, fileByteArray, iPrinterUpdateFirmwareInterface);
        }

        if (updateFirmwareThread != null) {
            // Connection checking is paused first so no new check begins. The caller's thread then
            // blocks, polling every 10 ms, until any check already running finishes, and only
            // after that does the update thread start.
            operateHelper.setPausedCheckConnection(true);
            while (operateHelper.isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            updateFirmwareThread.start();
        } else {
            // Unsupported models clear the updating flag, log to standard output and, if a
            // callback was supplied, report failure; no thread is created and connection checking
            // stays unpaused.
            operateHelper.setUpdatingFirmware(false);
            System.out.println("升级打印机固件失败，该打印机不支持固件升级！");
            if (iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
        }
    }

    /* 打印机参数选择器 */
    private float getPrinterDPIScale(ixvodorPrinterOperateAPI.PrinterDPI tempDPI, float resolutionBase) {
        // Starts at 1 (the base divided by itself), so a DPI not listed below leaves the scale
        // unchanged. A zero base makes this NaN, and the listed cases then divide by zero to
        // Infinity.
        float resolutionResult = resolutionBase / resolutionBase;

        //203DPI系列打印机
        if (tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203 || tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203_FontArea) {
            // Each case divides the printer's nominal DPI by the label's, and FontArea variants
            // share their base DPI. For a 203 DPI printer and a 300 DPI label, the factor is 203 /
            // 300 ≈ 0.677.
            resolutionResult = 203f / resolutionBase;
        }
        //178DPI系列打印机
        if (tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_178) {
            resolutionResult = 178f / resolutionBase;
        }
        //288DPI系列打印机
        if (tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_288) {
            resolutionResult = 288f / resolutionBase;
        }
        //300DPI系列打印机
        if (tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
            resolutionResult = 300f / resolutionBase;
        }
        //600DPI系列打印机
        if (tempDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_600) {
            resolutionResult = 600f / resolutionBase;
        }

        return resolutionResult;
    }

    /* 是否为使用新协议的打印机 */
    public static boolean IsNewProtocolPrinter(String printerName) {
        // True only for names starting with a listed prefix; p70, p70s, h50, p30, p50, p1200 and
        // unmatched names give false. Every prefix listed here also has its own runnable branch.
        String tempPrinterName = printerName.toLowerCase(Locale.US);
        if (tempPrinterName.startsWith(C18_PRINTER)
                || tempPrinterName.startsWith(CS18_PRINTER)
                || tempPrinterName.startsWith(TP60_PRINTER)
                || tempPrinterName.startsWith(WD_PRINTER)
                || tempPrinterName.startsWith(WD_PRINTER_RENAME)
                || tempPrinterName.startsWith(WD_PRINTER_OLDNAME)
                || tempPrinterName.startsWith(P51_PRINTER)
                || tempPrinterName.startsWith(CP50_PRINTER)
                || tempPrinterName.startsWith(P31_PRINTER)
                || tempPrinterName.startsWith(H51_PRINTER)
                || tempPrinterName.startsWith(P20_PRINTER)) {
            return true;
        } else {
            return false;
        }
    }

    /* 是否为H50系列打印机 */
    public static boolean IsH50SeriesPrinter(String printerName) {
        String tempPrinterName = printerName.toLowerCase(Locale.US);
        // H51 counts as part of the H50 series, so an h51 name is true here even though it has its
        // own runnable and builder.
        if (tempPrinterName.startsWith(H50_PRINTER) || tempPrinterName.startsWith(H51_PRINTER)) {
            return true;
        } else {
            return false;
        }
    }

    /*
     *设置小数位精度,四舍五入,返回float结果
     */
    public float MathFloat(float floatResult, int digit) {
        // Converts through the float's shortest decimal string rather than its exact binary value,
        // so 1.005f becomes 1.005 and rounds half up to 1.01 at two digits, whereas the binary
        // value just below 1.005 would give 1.00. NaN or infinity make the BigDecimal constructor
        // throw NumberFormatException.
        BigDecimal bg = new BigDecimal(floatResult + "");
        return Float.parseFloat(bg.setScale(digit, BigDecimal.ROUND_HALF_UP).toString());
    }

    /*
     *设置小数位精度,四舍五入,返回int结果
     */
    public int MathFloat(float floatResult) {
        // Rounds to a whole number with halves going away from zero, so 2.5f gives 3 and -2.5f
        // gives -3; a result outside int range makes Integer.parseInt throw NumberFormatException.
        BigDecimal bg = new BigDecimal(floatResult + "");
        return Integer.parseInt(bg.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
    }
}
