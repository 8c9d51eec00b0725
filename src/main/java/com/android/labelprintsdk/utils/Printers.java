/*
 * Loads supported printer name prefixes and a Manual flag from an asset config, trying
 * kmconfig.ini, then config.ini if its Printers key is empty or missing, then a built-in list.
 */
package com.android.labelprintsdk.utils;

import android.content.Context;

public class Printers
{
    //支持的打印机LIST
    public String[] printerList = new String[0];
    public boolean bchkManual = true;
    /**
     * Static, so every instance sees the file chosen by the latest construction.
     */
    private static String iniFile;

    public Printers(Context context)
    {
        iniFile = "kmconfig.ini";
        String printers = AssetsReader.getConfig(context, iniFile, "Printers", "");
        if (printers.isEmpty()) {
            iniFile = "config.ini";
            printers = AssetsReader.getConfig(context, iniFile, "Printers", "");
         }
        if (printers.isEmpty()) printers = "T10,KP50,D10,D20,D30,D60,T20,600C,700C,800C,900C";
        printerList = printers.split(",");

        String strChkManunal = AssetsReader.getConfig(context, iniFile, "Manual", "True");
        // Boolean.valueOf is true only for "true" in any case; other text gives false.
        bchkManual = Boolean.valueOf(strChkManunal);
     }

    public boolean isSupportedPrinter(String pname)
    {
        boolean bIsSupported = false;
        for(String s: printerList)
        {
            // Prefix match: "D20-1234" is supported through the "D20" entry.
            if (pname.startsWith(s)) {bIsSupported = true;break;}
        }
        return bIsSupported;
    }
}
