/*
 * Adapts kmcommon's PrinterT20Sync to PrinterBaseSynchronous. Each call is passed on, and this
 * object's PrinterBTState is updated from the result. Before connecting, the address type is
 * mapped by its enum name; after connecting, the library's parameters are copied into this
 * package's PrinterParam together with the MAC and address type.
 */
package com.welsator.bluetoothprinter;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT20Sync;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.prilania.printer.AddressType;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.PrinterParam;

/**
 * T20 printers: the work is done by kmcommon's PrinterT20Sync (SPP link, status queries, raster
 * page data); this class gives it the form LabelPrintAPI drives.
 */
public class PrinterT20Synchronous extends PrinterBaseSynchronous {

  private final PrinterT20Sync mPrinter = new PrinterT20Sync(null, null);

  @Override
  public boolean connectSynchronous(String mac, AddressType addressType) {
    return connectSynchronous(new PrinterAddress(mac, addressType));
  }

  @Override
  public boolean connectSynchronous(PrinterAddress ba) {
    // An address without a type returns false here, because the type is needed for the mapping
    // below.
    if (ba == null || ba.macAddress == null || ba.addressType == null)
      return false;
    setBTAddress(ba);
    setPrinterBTState(PrinterBTState.Connecting);
    // valueOf throws IllegalArgumentException if kmcommon's AddressType has no constant of the
    // same name.
    boolean connected = mPrinter.connectSynchronous(new PrinterDevice(ba.macAddress,
            com.brabevia.kmlib.kmcommon.helper.AddressType.valueOf(ba.addressType.name())));
    if (connected) {
      com.brabevia.kmlib.kmcommon.device.PrinterParam p = mPrinter.getPrinterParam();
      // The MAC and the address type's ordinal come from the caller's address; every other field
      // comes from the library's parameters.
      setPrinterParamValue(new PrinterParam(p.deviceType, p.deviceName, p.deviceVersion, p.softwareVersion,
              ba.macAddress, ba.addressType.ordinal(), p.printerDPI, p.printerWidth, p.printDensity, p.printSpeed,
              p.printQuality, p.gapType, p.gapLength, p.motorMode, p.autoPowerOffMins, p.language,
              p.supportedGapTypes, p.supportedMotorModes, p.supportedLanguages));
    }
    setPrinterBTState(connected ? PrinterBTState.Connected : PrinterBTState.Disconnected);
    return connected;
  }

  @Override
  public boolean printSynchronous(Bitmap bitmap, Bundle pageParams) {
    if (getPrinterBTState() != PrinterBTState.Connected)
      return false;
    setPrinterBTState(PrinterBTState.Printing);
    boolean printed = mPrinter.printSynchronous(bitmap, pageParams);
    // The state follows the library's link status after the job, so a link lost while printing
    // ends as Disconnected.
    setPrinterBTState(mPrinter.getPrinterConnStatus() == PrinterConnStatus.Disconnected
            ? PrinterBTState.Disconnected : PrinterBTState.Connected);
    return printed;
  }

  @Override
  public void disconnectSynchronous() {
    mPrinter.disconnectSynchronous();
    setPrinterBTState(PrinterBTState.Disconnected);
  }
}
