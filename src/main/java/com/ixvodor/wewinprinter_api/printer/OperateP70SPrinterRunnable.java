/*
 * Prints a queue of labels on a P70S printer from its own thread. Each packet carries a length and
 * a trailing checksum. Before each label it polls status with A1 and passes the helper a listener
 * that re-polls A1 while an error persists. It then streams the label's compressed dot blocks as
 * AB packets and closes the label with an AD packet that carries the label count, the copy count
 * and a last-label flag. parsingResponseA1ByteArray flips the helper's auto-pause flag and fires a
 * callback only when the state changes, so repeated polls in the same state stay silent.
 * getStatusError decodes status bytes for this class and the P70 runnable alike.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;

import java.util.ArrayList;

/**
 * 操作P70S打印机打印数据
 * 数据包：06 00 + 66、指令、两字节包长（低位在前，自66起至校验）、数据、校验（getP70SCheckNum）
 * 流程：A1查询状态，每张标签逐块发送LZO压缩点阵（AB），AD结束
 */
class OperateP70SPrinterRunnable implements Runnable {

    final ixvodorPrinterOperateHelper operateHelper;

    public OperateP70SPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    //组装P70S数据包
    private byte[] createCommand(byte command, byte[] data) {
        // The length counts from 0x66 through the checksum: 4 header bytes, then the data, then 1
        // checksum byte. The two leading 06 00 bytes are added on top. For A1 with 1 data byte,
        // the length is 6 and the array is 8 bytes.
        int packageLength = data.length + 5;
        byte[] sendByte = new byte[packageLength + 2];
        sendByte[0] = 0x06;
        sendByte[1] = 0x00;
        sendByte[2] = 0x66;
        sendByte[3] = command;
        sendByte[4] = (byte) (packageLength & 0xff);
        sendByte[5] = (byte) ((packageLength >> 8) & 0xff);
        System.arraycopy(data, 0, sendByte, 6, data.length);
        // The checksum is computed after every other byte is in place, so it must stay the last
        // step.
        sendByte[sendByte.length - 1] = operateHelper.getP70SCheckNum(sendByte);
        return sendByte;
    }

    //A1状态查询指令
    byte[] createRequestA1Command() {
        return createCommand((byte) 0xA1, new byte[]{0x00});
    }

    /**
     * 解析A1应答：第3、4字节各位为0时表示异常。有异常时打印机自动暂停并回调错误码，
     * 异常消除后恢复打印；返回错误码，0为正常
     */
    int parsingResponseA1ByteArray(byte[] rebyte) {
        // In an A1 reply, the status bytes sit at positions 3 and 4.
        int reError = getStatusError(rebyte[3], rebyte[4]);
        if (reError != 0) {
            // The error callback fires only on the transition into auto-pause. Later polls that
            // still see an error return the code silently.
            if (!operateHelper.isPrinterAutoPause()) {
                operateHelper.setPrinterAutoPause(true);
                operateHelper.callbackPrinterOperateInterface(reError);
            }
        } else if (operateHelper.isPrinterAutoPause()) {
            // Printer_Restore is reported once, when an error clears while auto-pause is set.
            operateHelper.setPrinterAutoPause(false);
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
        }
        return reError;
    }

    /**
     * P70系列两个状态字节转为错误码（位为0表示异常，按位序取第一个），0为正常
     */
    static int getStatusError(byte statusByte1, byte statusByte2) {
        // The byte is sign-extended before inversion, and the mask keeps the low 8 bits minus bit
        // 4, so each cleared status bit becomes a 1. For example, 0xFE gives 0x01, which returns
        // 6.
        int status1 = ~statusByte1 & 0xEF;//第4位无含义
        int status2 = ~statusByte2 & 0x0F;
        // The checks run in order and the first match wins. If bits 0 and 1 are both clear, the
        // result is 6, not 3.
        if ((status1 & 0x01) != 0) return 6;
        if ((status1 & 0x02) != 0) return 3;
        // Either bit 2 or bit 3 clear gives 10. Byte value 0xF7 gives 0x08, which returns 10.
        if ((status1 & 0x0C) != 0) return 10;
        if ((status1 & 0x60) != 0) return 13;
        if ((status1 & 0x80) != 0) return 9;
        // Only the low four bits of the second byte count. Bit 0 or bit 3 gives 8, and bit 1 gives
        // 13, the same code as bits 5 and 6 of the first byte.
        if ((status2 & 0x09) != 0) return 8;
        if ((status2 & 0x02) != 0) return 13;
        if ((status2 & 0x04) != 0) return 12;
        return 0;
    }

    //查询状态，应答有效时解析，返回错误码；无应答返回-1
    private int checkStatus() {
        byte[] rebyte = operateHelper.sendMessage(createRequestA1Command());
        // A reply counts as valid only if it is at least 15 bytes long and byte 2 is 0xA1.
        // Anything else, including no reply, gives -1.
        if (rebyte == null || rebyte.length < 15 || rebyte[2] != (byte) 0xA1) {
            return -1;
        }
        return parsingResponseA1ByteArray(rebyte);
    }

    //发送数据包，应答第2字节为指令、第3字节为0时成功，失败时重发最多5次
    private boolean sendCommand(byte command, byte[] data) {
        byte[] sendByte = createCommand(command, data);
        for (int reSendTimes = 0; reSendTimes <= 5; reSendTimes++) {
            byte[] rebyte = operateHelper.sendMessage(sendByte);
            // The length check comes before reading byte 3. Success means the command is echoed at
            // byte 2 and byte 3 is zero.
            if (rebyte != null && rebyte.length > 3 && rebyte[2] == command && rebyte[3] == 0) {
                return true;
            }
            // Stops retrying at once if the link drops.
            if (!operateHelper.isConnected()) {
                return false;
            }
        }
        return false;
    }

    //点阵块：两字节宽、两字节高（低位在前）及压缩数据
    private boolean sendBlock(ixvodorPrinterByteArrayHelper blockParam) {
        byte[] dotByte = blockParam.getByteArray();
        // Width and height each take the low 16 bits, little-endian. A width of 384 (0x0180) is
        // sent as 80 01.
        byte[] data = new byte[dotByte.length + 4];
        data[0] = (byte) (blockParam.getWidth() & 0xff);
        data[1] = (byte) ((blockParam.getWidth() >> 8) & 0xff);
        data[2] = (byte) (blockParam.getHeight() & 0xff);
        data[3] = (byte) ((blockParam.getHeight() >> 8) & 0xff);
        System.arraycopy(dotByte, 0, data, 4, dotByte.length);
        return sendCommand((byte) 0xAB, data);
    }

    //结束标记：两字节标签总数、两字节份数、是否最后一张
    private boolean sendEnd() {
        int labelSize = operateHelper.getPrintListCount();
        int printCounts = operateHelper.getPrintCounts();
        // With 3 labels and 2 copies, the payload is 03 00 02 00 and then the flag. This runnable
        // sends each label once and passes the copy count only in this packet.
        byte[] data = new byte[]{
                (byte) (labelSize & 0xff), (byte) ((labelSize >> 8) & 0xff),
                (byte) (printCounts & 0xff), (byte) ((printCounts >> 8) & 0xff),
                (byte) (operateHelper.getCurrPrintNum() == labelSize ? 1 : 0)};
        return sendCommand((byte) 0xAD, data);
    }

    @Override
    public void run() {
        try {
            int checkNums = 0;
            // Allows up to 10 polls 100 ms apart before reporting a connection error. A stop
            // request during this wait ends with 777.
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
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                // Unlike the P70 runnable, currPrintNum counts labels, not copies.
                operateHelper.setCurrPrintNum(listIndex + 1);
                //等待点阵数据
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
                //查询打印机状态，异常时等待恢复
                int reError = checkStatus();
                // Only a missing reply aborts here. A nonzero error code has already set
                // auto-pause, so it falls through to the pause handling below.
                if (reError == -1) {
                    System.out.println("打印机无应答！");
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                // The listener polls A1 and returns the current auto-pause flag, so the flag
                // decides whether the printer still counts as paused.
                operateHelper.pausedPrintThread(new ixvodorPrinterOperateHelper.IPausedPrintThreadListener() {
                    @Override
                    public boolean onPausedStateChangeEvent() {
                        boolean flag = true;
                        // 查询打印机状态，A1应答有效时读取自动暂停状态，否则通知异常并保持暂停
                        byte[] sendA1Byte = createRequestA1Command();
                        byte[] rebyte = operateHelper.sendMessage(sendA1Byte);
                        // A reply counts as valid only if it is at least 15 bytes long and byte 2 is 0xA1.
                        if (rebyte != null && rebyte.length >= 15 && rebyte[2] == (byte) 0xA1) {
                            parsingResponseA1ByteArray(rebyte);
                            flag = operateHelper.isPrinterAutoPause();
                        } else {
                            // On a missing or invalid reply, -1 is reported and true is returned, so printing
                            // stays paused.
                            operateHelper.callbackPrinterOperateInterface(-1);
                        }

                        return flag;
                    }
                });
                // A stop request made during the pause ends the job with 777 before any block is
                // sent.
                if (operateHelper.isStopPrintThread()) {
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // The progress button is hidden only on the last label while not paused.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() && !operateHelper.isPausePrintThread()) {
                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                } else {
                    ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                System.out.println("======打印第" + (listIndex + 1) + "张，开始======");
                // Reads the queue head without removing it. It is removed only after the AD packet
                // succeeds.
                ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                if (blockParamList == null || blockParamList.size() <= 0) {
                    System.out.println("点阵缺失，异常退出！");
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                for (ixvodorPrinterByteArrayHelper blockParam : blockParamList) {
                    // One failed block aborts the whole job with -1, and no AD packet is sent for
                    // that label.
                    if (!sendBlock(blockParam)) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                if (!sendEnd()) {
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                operateHelper.setSendPrintNum(listIndex + 1);
                // Removing the head and decrementing the wait count together keeps the producer's
                // count in step with the queue.
                operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
                System.out.println("======打印第" + (listIndex + 1) + "张，结束======");
                operateHelper.callbackPrinterOperateInterface(999);
            }
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
