/*
 * Runnable that calls CheckPrinterAttributeEvent on the helper's connection listener when one is
 * registered and discards the returned bytes.
 */
package com.ixvodor.wewinprinter_api;

class ixvodorPrinterConnectionHelperBluetoothCheck implements Runnable {

    final ixvodorPrinterConnectionHelper helper;

    ixvodorPrinterConnectionHelperBluetoothCheck(ixvodorPrinterConnectionHelper inst) {
        helper = inst;
    }

    public void run() {
        if (this.helper.iPropertyConnectedListener != null) {
            this.helper.iPropertyConnectedListener.CheckPrinterAttributeEvent();
        }
    }
}
