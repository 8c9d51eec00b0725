package com.welsator.labelprintapi;

/**
 * this is printer name constant enum class, if you want to
 * add a new printer to the supported list, you only have to
 * change the enum list add new printer name
 */
public enum SupportedPrinterName {
    /**
     * Lookup is by prefix and the first match in this order wins, so a name that is a prefix of
     * another must come after it.
     */
    T10, D10, T20, D20 ;

    /**
     * check if a printername is supported by the API
     * @param printername
     * @return the matching printer name if supported, null otherwise
     */
    public static SupportedPrinterName isSupportedPrinterName(String printername) {
        if (null == printername) {
            return null;
        }
        // For example, " D20 Pro " trims to "D20 Pro", which starts with "D20" and returns D20.
        printername = printername.trim();

        SupportedPrinterName[] printers= SupportedPrinterName.values();
        for (SupportedPrinterName printer : printers) {
            if (printername.length() >= printer.name().length() && printername.startsWith(printer.name())) {
                return printer;
            }
        }

        return null;
    }
}
