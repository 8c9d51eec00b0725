/*
 * Starts one dot-array conversion pass for a print job. It fixes how many labels to process, waits
 * until connection checking and pausing are over, and makes sure the horizontal print-head DPI is
 * known. It then converts labels in index order through the owning thread's printLabel. All
 * coordination goes through helper state that other threads change: the label parameter list grows
 * as labels arrive, and the stop and pause flags are polled with sleeps rather than waited on. So
 * a pass can block indefinitely until those flags or the list change.
 */
package com.ixvodor.wewinprinter_api;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;

import java.util.Date;

// 点阵换算开始
class DotArrayStartRunnable implements Runnable {
    final ixvodorPrinterOperateHelper.MyDotArrayThread dotArrayThread;

    DotArrayStartRunnable(ixvodorPrinterOperateHelper.MyDotArrayThread _dotArrayThread) {
        dotArrayThread = _dotArrayThread;
    }

    @Override
    public void run() {
        // When the count is zero or below, it is taken from the label list size. This happens only
        // after any still-alive previous thread has ended, so labels it adds are counted. Example:
        // count 0 with three labels listed gives a count of 3.
        if (this.dotArrayThread.getHelper().getPrintListCount() <= 0) {
            // 防止上一次线程没结束导致无法读取所有标签数目
            while (this.dotArrayThread.getPreviousThread() != null &&
                    this.dotArrayThread.getPreviousThread().isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
            }

            this.dotArrayThread.getHelper().setPrintListCount(this.dotArrayThread.getHelper().getLabelParamList().size());
        }

        // Checked again because the list may have been empty, leaving the count at 0. That case
        // goes to the else branch, which marks the thread not running.
        if (this.dotArrayThread.getHelper().getPrintListCount() > 0) {
            this.dotArrayThread.setRunning(true); // 线程开始执行
            // These are static fields, so any progress display reading them sees the text of the
            // most recently started pass.
            ixvodorPrinterAsyncProgress.showTitle = this.dotArrayThread.getHelper().showAsyncProcessTitle(
                    ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
            ixvodorPrinterAsyncProgress.showMessage = this.dotArrayThread.getHelper().showAsyncProcessMessage(
                    ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
            long startDateLong;

            // 先循环等待检测连接完成
            while (this.dotArrayThread.getHelper().isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
            }

            // 循环等待暂停线程取消
            while (this.dotArrayThread.getHelper().isPauseDotArrayThread()) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
            }

            // Only the horizontal DPI is used, and the same value is passed to printLabel for
            // every label in this pass.
            ixvodorPrinterOperateAPI.PrinterDPI tempType = this.dotArrayThread.getHelper().getPrinterHorizontalDPI();

            // 再检查打印头类型
            if (tempType == null) {
                // Detection is tried once. If the DPI is still null, the stop flag is set and the
                // method returns before any label is converted.
                this.dotArrayThread.getHelper().CheckPrinterAttributeEvent();
                if (this.dotArrayThread.getHelper().getPrinterHorizontalDPI() == null) {
                    System.out.println("获取打印头分辨率失败！");
                    this.dotArrayThread.getHelper().setStopPrintThread(true);
                    return;
                }
                tempType = this.dotArrayThread.getHelper().getPrinterHorizontalDPI();
            }

            // 最多等待800毫秒点阵线程就绪
            startDateLong = new Date().getTime();
            while (this.dotArrayThread.getPreviousThread() == null
                    && new Date().getTime() - startDateLong <= 800) {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
            }

            if (this.dotArrayThread.getPreviousThread() != null) {
                // The count is read again on each iteration, so changing it mid-pass moves where
                // the loop ends.
                for (int tempInt = 0; tempInt < this.dotArrayThread.getHelper().getPrintListCount(); tempInt++) {
                    try {
                        if (this.dotArrayThread.getHelper().isStopPrintThread()) {
                            System.out.println("取消点阵换算！");
                            break;
                        }

                        // 每次开始打印都检查是否暂停
                        while (this.dotArrayThread.getHelper().isPausePrintThread() &&
                                !this.dotArrayThread.getHelper().isStopPrintThread()) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ignored) {
                            }
                        }

                        // 等待当前序号的标签参数加入列表
                        while (this.dotArrayThread.getHelper().getLabelParamList().size() <= tempInt &&
                                !this.dotArrayThread.getHelper().isStopPrintThread()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {
                            }
                        }

                        // Checked again because either wait above may have ended on a stop request
                        // rather than on its own condition.
                        if (this.dotArrayThread.getHelper().isStopPrintThread()) {
                            System.out.println("取消点阵换算！");
                            break;
                        }

                        this.dotArrayThread.printLabel(tempInt, tempType);
                    } catch (Exception ex) {
                        System.out.println("启动线程失败，原因：" + ex.getMessage());
                    }
                }
            }
        } else {
            this.dotArrayThread.setRunning(false);
            System.out.println("待打印标签数为0！");
        }
    }
}
