/*
 * Maps a printer DPI setting to a DPIDots constant, whose integer comes from its getValue.
 */
package cn.com.ixvodor.extapi.universal;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDPI;

public class DotsUtils {

    public static WwCommon.DPIDots dpiConvert2Dots(PrinterDPI dpi) {
        // Dots8 is the fallback, so a null or unlisted DPI yields 8. Each listed count equals the
        // DPI divided by 25.4 and rounded, e.g. 300 / 25.4 ≈ 11.8 gives Dots12, and the FontArea
        // variants share their base DPI's count.
        WwCommon.DPIDots dots = WwCommon.DPIDots.Dots8;
        if (dpi == PrinterDPI.DPI_178)
            dots = WwCommon.DPIDots.Dots7;
        else if (dpi == PrinterDPI.DPI_203)
            dots = WwCommon.DPIDots.Dots8;
        else if (dpi == PrinterDPI.DPI_203_FontArea)
            dots = WwCommon.DPIDots.Dots8;
        else if (dpi == PrinterDPI.DPI_288)
            dots = WwCommon.DPIDots.Dots11;
        else if (dpi == PrinterDPI.DPI_300)
            dots = WwCommon.DPIDots.Dots12;
        else if (dpi == PrinterDPI.DPI_300_FontArea)
            dots = WwCommon.DPIDots.Dots12;
        else if (dpi == PrinterDPI.DPI_600)
            dots = WwCommon.DPIDots.Dots24;

        return dots;
    }

}
