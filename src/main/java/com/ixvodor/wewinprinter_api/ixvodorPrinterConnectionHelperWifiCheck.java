/*
 * Runnable with the same effect as the other check runnables: when the helper has a connection
 * listener, it calls CheckPrinterAttributeEvent and ignores the result.
 */
package com.ixvodor.wewinprinter_api;

class ixvodorPrinterConnectionHelperWifiCheck implements Runnable {

    final ixvodorPrinterConnectionHelper helper;

    ixvodorPrinterConnectionHelperWifiCheck(ixvodorPrinterConnectionHelper inst) {
        helper = inst;
    }

    public void run() {
        if (this.helper.iPropertyConnectedListener != null) {
            helper.iPropertyConnectedListener.CheckPrinterAttributeEvent();
        }
    }
}
