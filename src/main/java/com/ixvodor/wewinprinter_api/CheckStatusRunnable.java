/*
 * Queries the printer once, on whatever thread runs it, and hands the parsed status to an optional
 * listener. It sends one command through the helper and passes the raw reply, with the requested
 * status list, to the helper's parser. It then delivers the resulting map. Nothing is retried or
 * cached within a run.
 */
package com.ixvodor.wewinprinter_api;

import java.util.HashMap;
import java.util.List;

// 检查打印机状态
class CheckStatusRunnable implements Runnable {
    final ixvodorPrinterOperateHelper helper;
    /**
     * Raw List passed unchanged to parsePrinterStatus on every run, together with the reply bytes.
     */
    private final List operateCheckStatusList;
    private final ixvodorPrinterOperateAPI.IPrinterCheckStatusInterface checkStatusListener;

    CheckStatusRunnable(ixvodorPrinterOperateHelper _helper, List _operateCheckStatusList
            , ixvodorPrinterOperateAPI.IPrinterCheckStatusInterface _checkStatusListener) {
        helper = _helper;
        operateCheckStatusList = _operateCheckStatusList;
        checkStatusListener = _checkStatusListener;
    }

    @Override
    public void run() {
        byte[] resultByteArray;
        HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> resultHash;

        // P30使用握手指令代替检查指令
        if (helper.getPrinterName().startsWith("p30")) {
            resultByteArray = helper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand);
        } else {
            resultByteArray = helper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
        }

        resultHash = helper.parsePrinterStatus(operateCheckStatusList, resultByteArray);

        // A null listener is allowed, and the map is then parsed and dropped.
        if (checkStatusListener != null) {
            checkStatusListener.OnPrinterCheckStatusEvent(resultHash);
        }
    }
}
