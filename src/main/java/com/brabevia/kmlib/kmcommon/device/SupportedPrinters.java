/*
 * Decides, from asset configuration and from device names, whether a printer model is supported
 * and which PrinterType it maps to. The constructor reads the model list and the Manual flag.
 * isSupported falls back to a built-in list when the config gives none. The static helpers look
 * only at the name.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.content.Context;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

/**
 * 对打印机地支持型号的判断
 */
public class SupportedPrinters {

    private String[] printerList;
    private boolean bchkManual; //是否需要检查打印机型号

    public SupportedPrinters(Context context)
    {
        String configFile = "kmconfig.ini";
        // kmconfig.ini is tried first, and config.ini only when that gives an empty string.
        // configFile then names the file the Manual flag is read from. Entries are split on commas
        // and not trimmed, so a space beside a comma becomes part of a name.
        String printers = AssetsReader.getConfig(context, configFile, "SupportedPrinters", "");
        if(printers.isEmpty())
        {
            configFile = "config.ini";
            printers = AssetsReader.getConfig(context, configFile, "SupportedPrinters", "");
        }
        printerList = printers.isEmpty() ? null : printers.split(",");
        String strChkManunal = AssetsReader.getConfig(context, configFile, "Manual", "True");
        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false.
        bchkManual = Boolean.valueOf(strChkManunal);
    }

    public static boolean isPrinter(PrinterType type) {
        // Depends on enum declaration order: each PrinterType declared before NOPRINTER counts as
        // a printer, and null does not.
        return type != null && type.ordinal() < PrinterType.NOPRINTER.ordinal();
    }


    /**
     * 判断打印机是否被支持
     */
    public boolean isSupported(String printerName)
    {
        boolean valid = false;
        if (printerList == null || printerList.length == 0)
        {
            // Fills the field on first use, so later calls reuse this built-in list.
            printerList = "T10,KP50,D10,D20,D30,D60,T20,600C,700C,800C,900C".split(",");
        }
        for (String name : printerList)
        {
            // Matches by prefix, so "T10-1234" is supported because it starts with "T10".
            if (printerName.startsWith(name))
            {
                valid = true;
                break;
            }
        }
        return valid;
    }

    public boolean isChkManual()
    {
        return bchkManual;
    }


    public static boolean isT10Printer(String deviceName, String deviceAddress) {
        return deviceName.contains("T10") || deviceName.contains("D20");
    }

    public static PrinterType getPrinterType(String deviceName, String deviceAddress) {
        PrinterType type;
        // Null or empty names give NOPRINTER. Any other name without T10 or D20 ends as T20
        // through either remaining branch.
        if (TextUtils.isEmpty(deviceName)) { // 未命名的
            type = PrinterType.NOPRINTER;
        } else if (deviceName.contains("T10") || deviceName.contains("D20")) {
            type = PrinterType.T10;
        } else if (deviceName.contains("T20") || deviceName.contains("600C") || deviceName.contains("800C") || deviceName.contains("D30")) {
            type = PrinterType.T20;
        } else {
            type = PrinterType.T20;
        }
        return type;
    }


    /**
     * 是否有名字识别的产品
     * @param deviceName
     * @return
     */

    public static boolean isBLEPrinter(String deviceName)
    {
        // Prefix test, case-sensitive.
        return deviceName.startsWith("ID0");
    }


}
