/*
 * Prints a queue of labels on a P70 printer from its own thread, and does all I/O and state
 * changes through the shared helper. It waits for a connection, an idle connection check, a free
 * serial port and the first queued label, then checks printer status once. For each label it sends
 * that label's first byte array as an AB packet once per copy. The producer's queue head and wait
 * count are consumed only after all copies of a label are sent. Callbacks report 999 per copy, 0
 * at the end, 777 on stop and an error code on any failure.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;

import java.util.ArrayList;

/**
 * 操作P70打印机打印数据
 * 数据包：06 0A 16 0F + 四字节数据长度（低位在前）+ 指令 + 数据（与A1/B5查询包同一格式）
 * 应答13字节，第8字节回显指令，第9字节为0时成功
 * 流程：A1/B5查询状态，每张标签每份发送CreateP70DotArray生成的标签Xml（AB）
 */
class OperateP70PrinterRunnable implements Runnable {

    private final ixvodorPrinterOperateHelper operateHelper;

    public OperateP70PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    //组装P70数据包
    private byte[] createCommand(byte command, byte[] data) {
        // The header is 9 bytes, so the packet is always data length plus 9. For example, 300 data
        // bytes give a 309-byte packet.
        byte[] sendByte = new byte[data.length + 9];
        sendByte[0] = 0x06;
        sendByte[1] = 0x0A;
        sendByte[2] = 0x16;
        sendByte[3] = 0x0F;
        for (int i = 0; i < 4; i++) {
            // Writes the length as four little-endian bytes. A length of 300 (0x012C) becomes 2C
            // 01 00 00.
            sendByte[4 + i] = (byte) ((data.length >> (8 * i)) & 0xff);
        }
        sendByte[8] = command;
        System.arraycopy(data, 0, sendByte, 9, data.length);
        return sendByte;
    }

    //查询打印机状态（A1与B5合并应答，第9、10字节各位为0时表示异常），返回错误码，无应答返回-1
    private int checkStatus() {
        byte[] rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
        // A reply counts as valid only if it is at least 20 bytes long and byte 8 echoes 0xA1. The
        // two status bytes that follow go to the same decoder that the P70S runnable uses. There
        // is no auto-pause handling here.
        if (rebyte == null || rebyte.length < 20 || rebyte[8] != (byte) 0xA1) {
            return -1;
        }
        return OperateP70SPrinterRunnable.getStatusError(rebyte[9], rebyte[10]);
    }

    //发送标签Xml，失败时重发最多5次
    private boolean sendLabel(byte[] xmlByte) {
        // The packet is built once and reused for every attempt. Counting the first send, the loop
        // allows six tries.
        byte[] sendByte = createCommand((byte) 0xAB, xmlByte);
        for (int reSendTimes = 0; reSendTimes <= 5; reSendTimes++) {
            byte[] rebyte = operateHelper.sendMessage(sendByte, 13);
            // Success means byte 8 echoes 0xAB and byte 9 is zero, read from a reply requested at
            // 13 bytes.
            if (rebyte != null && rebyte[8] == (byte) 0xAB && rebyte[9] == 0) {
                return true;
            }
            // Stops retrying as soon as the link drops, instead of spending the remaining
            // attempts.
            if (!operateHelper.isConnected()) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void run() {
        try {
            int checkNums = 0;
            // Allows up to 10 polls 100 ms apart, about one second, before reporting a connection
            // error. A stop request during this wait ends with 777.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            // Has no timeout, so this waits as long as a connection check is running.
            while (operateHelper.isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            //等待第一张点阵生成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                    return;
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            }
            // Status is checked only once, before the first label. A missing or invalid reply
            // gives -1, and any nonzero code aborts the job.
            int reError = checkStatus();
            if (reError != 0) {
                System.out.println("打印机异常，请检查打印机！");
                operateHelper.callbackPrinterOperateInterface(reError);
                return;
            }
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                //等待标签Xml生成
                while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                        || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                    if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                        return;
                    }
                    if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()) {
                        System.out.println("点阵生成线程已终止，异常退出！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
                // Reads the queue head without removing it, so a failed send leaves the label
                // queued. Only element 0 of the list is sent.
                ArrayList<ixvodorPrinterByteArrayHelper> xmlList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                if (xmlList == null || xmlList.size() <= 0) {
                    System.out.println("标签Xml缺失，异常退出！");
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++) {
                    if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                        return;
                    }
                    // Numbers copies across the whole job. With 3 copies per label, the second
                    // copy of label index 1 is 3*1+2 = 5.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                    // The progress button is hidden only on the last copy of the last label while
                    // not paused. With 2 labels and 3 copies, that is copy 6.
                    if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() * operateHelper.getPrintCounts() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    } else {
                        ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
                    }
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    if (!sendLabel(xmlList.get(0).getByteArray())) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    operateHelper.setSendPrintNum(operateHelper.getCurrPrintNum());
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，结束======");
                    operateHelper.callbackPrinterOperateInterface(999);
                }
                // Removing the head and decrementing the wait count together keeps the producer's
                // count in step with the queue, so the next label appears at index 0.
                operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
