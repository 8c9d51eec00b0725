/*
 * Timer job that, when it fires, clears the printer's pause parameters through the helper held by
 * the given restore runnable.
 */
package com.ixvodor.wewinprinter_api;

import java.util.TimerTask;

// 操作取消清除打印机参数
class ClearParamTask extends TimerTask {
    final RestoreOperatePrinterRunnable restoreRunnable;

    ClearParamTask(RestoreOperatePrinterRunnable _restoreRunnable) {
        restoreRunnable = _restoreRunnable;
    }

    @Override
    public void run() {
        restoreRunnable.helper.doClearPrinterParam(); // 清除打印机暂停参数
    }
}
