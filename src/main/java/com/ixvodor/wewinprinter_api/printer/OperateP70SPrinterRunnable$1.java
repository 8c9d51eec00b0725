package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

class OperateP70SPrinterRunnable$1 implements ixvodorPrinterOperateHelper.IPausedPrintThreadListener {
    final OperateP70SPrinterRunnable runnable;

    OperateP70SPrinterRunnable$1(OperateP70SPrinterRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onPausedStateChangeEvent() {
        boolean flag = true;
        // 查询打印机状态，A1应答有效时读取自动暂停状态，否则通知异常并保持暂停
        byte[] sendA1Byte = this.runnable.createRequestA1Command();
        byte[] rebyte = this.runnable.operateHelper.sendMessage(sendA1Byte);
        // A reply counts as valid only if it is at least 15 bytes long and byte 2 is (byte)-95,
        // which is 0xA1.
        if (rebyte != null && rebyte.length >= 15 && rebyte[2] == (byte)-95) {
            this.runnable.parsingResponseA1ByteArray(rebyte);
            flag = this.runnable.operateHelper.isPrinterAutoPause();
        } else {
            // On a missing or invalid reply, -1 is reported and true is returned, so printing
            // stays paused.
            this.runnable.operateHelper.callbackPrinterOperateInterface(-1);
        }

        return flag;
    }
}
