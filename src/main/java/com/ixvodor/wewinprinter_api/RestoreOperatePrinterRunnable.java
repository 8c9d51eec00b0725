/*
 * Runnable that resumes a paused printer by calling the helper's restore operation on whichever
 * thread executes it.
 */
package com.ixvodor.wewinprinter_api;

// 恢复暂停打印机操作
class RestoreOperatePrinterRunnable implements Runnable {
    final ixvodorPrinterOperateHelper helper;

    RestoreOperatePrinterRunnable(ixvodorPrinterOperateHelper _helper) {
        helper = _helper;
    }

    @Override
    public void run() {
        helper.doRestoreOperatePrinter(); // 恢复打印机工作
    }
}
