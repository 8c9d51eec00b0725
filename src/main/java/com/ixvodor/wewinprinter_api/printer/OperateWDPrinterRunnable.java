/*
 * Runs one print job: it waits for the printer connection and for rendered label data, then sends
 * each copy of each label to the printer as framed byte commands and reports progress through the
 * helper's callback. Each frame starts with 0x66, then a two-byte length and a command byte, and
 * ends with a checksum byte from the helper. Handshake frames (0x10) query, pause, restore or
 * cancel, 0x1A frames carry RFID data and 0x1B frames carry one block of dot data.
 * parsingResponseByteArray turns each reply into a ResponseType kept in the shared responseType
 * field, which the send loops read to decide whether to resend, poll, retry the copy or stop.
 * Label data is read from the heads of lists held by the dot-array thread object and popped once
 * all copies of a label are done.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * run performs the whole job in one call, and every path out of it, the catch block included,
 * reports its ending through callbackPrinterOperateInterface before returning.
 */
class OperateWDPrinterRunnable implements Runnable {

    /**
     * operateShakeHand writes search as 0, pause as 1, restore as 2 and cancel as 3 into byte 4 of
     * the handshake frame.
     */
    private enum PrintTaskState {
        search, pause, restore, cancel
    }

    /**
     * Set by parsingResponseByteArray: wait and resend come from bits 7 and 6 of reply byte 4,
     * pause and exit from the top three bits of byte 35 (exit also from code 16), error from a
     * nonzero mapped code, and resnull from an empty reply or a short reply with 0x11 at byte 3.
     */
    private enum ResponseType {
        wait, error, pause, resend, exit, success, resnull
    }

    /**
     * One parsed reply: its ResponseType plus the error code mapped from the low six bits of reply
     * byte 4; reError stays 0 for short, empty and code-16 replies.
     */
    private class ResponseResult {
        private ResponseType responseType = ResponseType.success;
        private int reError = 0;
    }

    /**
     * Shared by run and operateShakeHandCommand, which both read and overwrite it, so each send
     * loop depends on the value the previous step left. It starts at resend so that run's first
     * restore loop sends at least once, and run sets it back to resend after each step so that the
     * next send loop runs.
     */
    private ResponseType responseType = ResponseType.resend;
    /**
     * Supplies the job settings, the send and checksum calls, the stop and pause flags and the
     * result callback; the loops re-read those flags on every pass because they can change while
     * the job runs.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * 构造函数
     *
     * @param _operateHelper 打印配置及操作辅助类
     */
    public OperateWDPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    /**
     * 查询和设置打印状态请求指令
     *
     * @param printTaskState 打印机状态类型
     * @return 数据指令对应的字节数组
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // Builds the 6-byte handshake frame: 0x66, length 6 with a zero second length byte,
        // command 0x10, the action code and the checksum, which getCheckNum computes while the
        // last byte is still zero.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;
        send10Byte[1] = 6;
        send10Byte[2] = 0;
        send10Byte[3] = 0x10;
        switch (printTaskState) {
            case pause:
                send10Byte[4] = 1;
                break;
            case restore:
                send10Byte[4] = 2;
                break;
            case cancel:
                send10Byte[4] = 3;
                break;
            default:
                send10Byte[4] = 0;
                break;
        }
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // The reply bytes are returned unparsed; parsingResponseByteArray treats null or empty
        // replies as resnull.
        return operateHelper.sendMessage(send10Byte, 0, true, 5000);
    }

    /**
     * 握手查询打印机状态
     */
    private void operateShakeHandCommand() {
        // Polls the printer until it reports success, exit or no answer, or until the job is
        // stopped. Along the way it forwards the app's pause and resume requests and reports
        // printer pauses and error codes. An exit left by an earlier step skips the whole poll.
        if (responseType != ResponseType.exit) {
            if (responseType == ResponseType.resnull) {
                // A resnull left by an earlier step would not enter the loop below, so it is
                // turned into resend to query the printer again.
                responseType = ResponseType.resend;
            }
            // The last error code reported in this call; it starts at 0 on each call, so an error
            // still present when the next copy begins is reported again.
            int reError = 0;
            // 请求或者返回错误或者暂停或者等待，在打印线程未终止时，则需要循环发送请求查询打印机状态
            while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) && !operateHelper.isStopPrintThread()) {
                // 请求暂停打印机操作
                if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("程序请求暂停打印操作！");
                    operateHelper.setPrinterAutoPause(true);
                    responseType = ResponseType.resend;
                    while (responseType == ResponseType.resend) {
                        byte[] rebyte = operateShakeHand(PrintTaskState.pause);
                        ResponseResult responseResult = parsingResponseByteArray(rebyte);
                        responseType = responseResult.responseType;
                    }
                }
                // 请求恢复打印机操作
                if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("程序请求恢复打印操作！");
                    operateHelper.setPrinterAutoPause(false);
                    responseType = ResponseType.resend;
                    while (responseType == ResponseType.resend) {
                        byte[] rebyte = operateShakeHand(PrintTaskState.restore);
                        ResponseResult responseResult = parsingResponseByteArray(rebyte);
                        responseType = responseResult.responseType;
                    }
                    // Clearing reError, when the restore reports no error, lets an error that comes
                    // back after resuming be reported again.
                    if (responseType != ResponseType.error)
                        reError = 0;
                }
                // 查询打印机状态操作
                byte[] rebyte = operateShakeHand(PrintTaskState.search);
                // The status query's reply decides whether the loop goes on, and it overwrites any
                // reply left by a pause or restore request above.
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
                // Setting the flag on an error makes the next pass send a restore request before
                // it queries again, unless the app itself has asked to pause.
                if (responseType == ResponseType.error) {
                    operateHelper.setPrinterAutoPause(true);
                }
                if (responseType == ResponseType.pause) {
                    // Printer_Pause is reported only for a pause the app did not ask for and that
                    // is not yet recorded, that is, one started by the printer.
                    if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机请求暂停打印操作！");
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                    }
                    operateHelper.setPrinterAutoPause(true);
                }
                if (responseType == ResponseType.success) {
                    // A success reply while the app pause flag and the recorded pause are both set
                    // is reported as Printer_Restore; the recorded pause is cleared in every
                    // success case.
                    if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机请求恢复打印操作！");
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                    }
                    operateHelper.setPrinterAutoPause(false);
                    reError = 0;
                }
                // An error code is reported only when it differs from the last one and is nonzero:
                // codes 7, 7, 7 give one callback, and 7 then 12 give two. A success resets the
                // local value to 0 above, and its reply carries code 0, so no change is found.
                if (reError != responseResult.reError) {
                    reError = responseResult.reError;
                    if (reError != 0) {
                        operateHelper.callbackPrinterOperateInterface(reError);
                    }
                }
            }
        }
    }

    /**
     * 发送取消打印任务指令
     */
    private void operateCancelCommand() {
        // Sends nothing unless the helper reports a stop in progress. The local responseType hides
        // the field, so a cancel leaves the shared state as it was; frames are resent until a
        // reply other than resend.
        if (operateHelper.isStoppingPrintThread()) {
            ResponseType responseType = ResponseType.resend;
            while (responseType == ResponseType.resend) {
                byte[] rebyte = operateShakeHand(PrintTaskState.cancel);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
        }
    }

    /**
     * 设置RFID请求指令
     *
     * @param rfidByteList 打印的RFID编码内容字节数组集合
     * @param rfidStorageLocation RFID数据存储区域
     * @return 数据指令对应的字节数组
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Starts at 5 for the fixed bytes: 0x66, two length bytes, command 0x1A and the checksum.
        // Each entry adds a location byte, a length byte and its data, so one 12-byte entry gives
        // 5 + 14 = 19.
        int sendByteTotalLength = 5;
        //先将RFID编码字节数组进行处理
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += rfidByte.length + 2;
            byte[] tempByteArray = new byte[rfidByte.length + 2];
            int tempByteIndex = 0;
            byte storageLocation;
            // Every entry gets the same location code: reserved 0, tid 2, user 3, and any other
            // value, epc included, 1.
            switch (rfidStorageLocation) {
                case reserved:
                    storageLocation = 0;
                    break;
                case tid:
                    storageLocation = 2;
                    break;
                case user:
                    storageLocation = 3;
                    break;
                default:
                    storageLocation = 1;
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low 8 bits of the data length are kept. run limits double-byte data to 255
            // bytes and cuts single-byte hex text to 256 characters before calling this.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }

        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66;
        // For totals above 255 the helper's second byte is written before its first; otherwise its
        // first byte is followed by a zero. operate1BCommand lays out each of its two-byte fields
        // the same way.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0;
        }
        //RFID编码数据指令
        send1AByte[tempByteIndex++] = 0x1A;
        // Entries are copied in list order right after the command byte; run passes a list with
        // one entry.
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        // The checksum fills the last slot, which is still zero when getCheckNum reads the array.
        // This frame is sent with the two-argument sendMessage, while handshake and print frames
        // use the four-argument form.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /**
     * 打印请求指令
     *
     * @param blockBytes 打印的内容行打点字节数组集合
     * @param blockIndex 块序号
     * @param blockLines 块行数
     * @param labelHeight 标签高度
     * @return 数据指令对应的字节数组
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        // 指令头17字节 + 打点数据 + 校验位1字节
        int sendByteTotalLength = blockBytes.length + 17 + 1;
        // Example: 48 bytes of dot data make a 66-byte frame, so its length field takes the
        // one-byte branch.
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        send1BByte[tempByteIndex++] = 0x1B;
        byte tempDarknessByte;
        // Darkness keeps the low 5 bits of a positive value, so 20 stays 20 and 40 becomes 8; 0 or
        // a negative value gives the maximum, 31.
        int tempDarkness = operateHelper.getDarkness();
        if (tempDarkness > 0) {
            tempDarkness &= 0x1F;//取低5位，最大值31
        } else {
            tempDarkness = 0x1F;
        }
        //操作类型码
        if (operateHelper.getDdfGap() >= 0) { //如果断码间距大于等于0，表示需要按照断码模式处理
            tempDarknessByte = (byte) (0x20 | tempDarkness);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent: //如果是透明间隙
                    tempDarknessByte = (byte) tempDarkness;
                    break;
                case blackmark: //如果是黑标
                    tempDarknessByte = (byte) (0x40 | tempDarkness);
                    break;
                case ddf: //如果是断码间隙
                    tempDarknessByte = (byte) (0x20 | tempDarkness);
                    break;
                default: //默认情况
                    tempDarknessByte = (byte) (0xE0 | tempDarkness);
                    break;
            }
        }
        // The mode bits sit above the darkness bits: a non-negative ddfGap forces 0x20 whatever
        // the clearance type. Otherwise translucent adds nothing, blackmark adds 0x40, ddf adds
        // 0x20 and any other type adds 0xE0. Example: darkness 10 with blackmark gives 0x4A.
        send1BByte[tempByteIndex++] = tempDarknessByte;
        //纸张切割类型
        int labelCutType = operateHelper.getLabelCutType();
        // Cut type keeps its low 3 bits, so 9 becomes 1 and a negative value becomes 7. Bit 0x08
        // marks label saving, so cut type 2 with saving on gives 0x0A.
        if (labelCutType >= 0) {
            labelCutType &= 0x07;//最大值7，最小值0
        } else {
            labelCutType = 7;
        }
        //标签暂存指示
        int labelSave = 0x00;
        if (operateHelper.getLabelSave()) {
            labelSave = 0x08;
        }
        send1BByte[tempByteIndex++] = (byte) ((labelCutType & 0x07) | (labelSave & 0x08));
        //序号大小
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The job's total copy count, labels times copies: 4 labels of 3 copies give 12.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //当前序号大小
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // The running number of the copy being sent, which run sets before it builds this copy's
        // frames.
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = currNumTemp[1];
            send1BByte[tempByteIndex++] = currNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = currNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //标签数量
        send1BByte[tempByteIndex++] = 1;
        //标签高度
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // labelHeight is computed by run from this label's rectangle scaled by
        // CreateWDDotArray.verticalScale.
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //打点块高度
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // blockLines is the height that run reads from the block's entry.
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //块序号
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);
        //固定为0
        send1BByte[tempByteIndex++] = 0;
        //图像打点数据
        for (byte tempByte : blockBytes) {
            // Dot data fills the frame from byte 17, right after the header, up to the checksum
            // slot.
            send1BByte[tempByteIndex++] = tempByte;
        }
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        return operateHelper.sendMessage(send1BByte, 0, true, 5000);
    }

    /**
     * 解析打印机响应的数据指令
     *
     * @param reByte 打印机响应的数据指令字节数组
     * @return 打印机响应结果
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte) {
        // Every branch below sets responseType, so the default success is never returned. reError
        // stays 0 for replies shorter than 36 bytes.
        ResponseResult responseResult = new ResponseResult();
        if (reByte != null && reByte.length > 0) {
            // A full status reply must reach byte 35, which is read below. A shorter reply of at
            // least 6 bytes with 0x11 at byte 3 gives resnull, which ends the send loops; any
            // other short reply gives resend.
            if (reByte.length < 36) {//短数据返回处理
                if (reByte.length >= 6 && reByte[3] == 0x11) {//数据只有6位，则判定是数据正在前一条指令数据正在打印中
                    responseResult.responseType = ResponseType.resnull;
                } else {//其他正常数据位数不对，需要重发指令
                    responseResult.responseType = ResponseType.resend;
                }
            } else {//正常数据返回处理
                int reError = 0;
                // The low six bits of byte 4 pick the error code that the caller passes to the
                // callback. Code 16 ends parsing with exit, and any value from 17 to 63 gives 35.
                // Example: byte 4 of 0x83 gives code 15 with the wait bit set.
                switch (reByte[4] & 0x3F) {
                    case 0:
                        reError = 0;
                        break;
                    case 1:
                        reError = 17;
                        break;
                    case 2:
                        reError = 7;
                        break;
                    case 3:
                        reError = 15;
                        break;
                    case 4:
                        reError = 19;
                        break;
                    case 5:
                        reError = 20;
                        break;
                    case 6:
                        reError = 40;
                        break;
                    case 7:
                        reError = 21;
                        break;
                    case 8:
                        reError = 29;
                        break;
                    case 9:
                        reError = 24;
                        break;
                    case 10:
                        reError = 22;
                        break;
                    case 11:
                        reError = 12;
                        break;
                    case 12:
                        reError = 27;
                        break;
                    case 13:
                        reError = 37;
                        break;
                    case 14:
                        reError = 38;
                        break;
                    case 15:
                        reError = 39;
                        break;
                    case 16:
                        responseResult.responseType = ResponseType.exit;
                        return responseResult;//此处直接退出数据处理
                    default:
                        reError = 35;
                        break;
                }
                responseResult.reError = reError;
                // The top three bits of byte 35 as a number from 0 to 7: 0x20 to 0x3F give 1, and
                // 0x60 to 0x7F give 3.
                byte tempByte = (byte) ((reByte[35] & 0xFF) >> 5);

                // The order matters: pause needs a zero error code, exit comes next, and the wait
                // and resend bits win over an error code. So byte 4 of 0x82 with byte 35 below
                // 0x20 gives wait with error 7, not error.
                if (tempByte == 0x01 && reError == 0) {//判定为暂停状态
                    responseResult.responseType = ResponseType.pause;
                } else if (tempByte == 0x03) {//判定为退出
                    responseResult.responseType = ResponseType.exit;
                } else if (((reByte[4] & 0x80) >> 7) == 1) {//wait
                    responseResult.responseType = ResponseType.wait;
                } else if (((reByte[4] & 0x40) >> 6) == 1) {//resend
                    responseResult.responseType = ResponseType.resend;
                } else if (reError != 0) {//存在错误码，判定为错误状态
                    responseResult.responseType = ResponseType.error;
                } else {//其他情况判定为成功
                    responseResult.responseType = ResponseType.success;
                }
            }
        } else {
            responseResult.responseType = ResponseType.resnull;
        }
        return responseResult;
    }

    @Override
    public void run() {
        try {
            //检测握手指令连接，等待10*100毫秒时间
            int checkNums = 0;
            // Waits for the connection in 100 ms steps. Passes 0 to 9 each sleep once, and the
            // eleventh pass gives up with Check_Connect_Error, about one second in all. A stop
            // request on any pass ends the job with 777, the cancel code used throughout run.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {//打印线程关闭
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10) {

                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                } else {
                    checkNums++;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //检测是否存在握手指令连接检测操作
            while (operateHelper.isCheckingConnection()) {
                // No time limit here: the loop polls every 10 ms until the other connection check
                // ends or the job is stopped.
                if (operateHelper.isStopPrintThread()) {//打印线程关闭
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A busy serial port ends the job at once, with no retry.
            if (operateHelper.isSerialWorking()) {//打印机串口是否被占用
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            //判断是否未完成点阵转换等待操作
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // Waits in 5 ms steps, with no time limit, until the dot-array thread counts at
                // least one label ready, and shows the waiting text meanwhile.
                if (operateHelper.isStopPrintThread()) {//打印线程关闭
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //发送复位打印机状态任务请求指令
            byte[] rebyte;
            // Sends restore frames until a reply other than resend. An exit reply here makes the
            // first copy end the job with -1, and a resnull is turned back into a poll by the
            // first handshake.
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {//打印线程关闭
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            //暂停打印任务进度按钮展示
            if (!operateHelper.isHiddenPrintButton()) {
                // The pause button starts out matching the app pause flag.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //遍历打印标签
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {

                //遍历每张标签打印份数
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++) {

                    // Before each copy the printer is polled until ready. Pending pause and resume
                    // requests are carried out here, so while the printer keeps reporting pause,
                    // the job waits at this point between copies.
                    operateShakeHandCommand();

                    // After the poll only success, exit or resnull can remain, unless the job was
                    // stopped during the poll; exit and resnull both end the job with -1.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {//如果返回为退出数据或者为空数据，则跳出循环
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else {
                        if (operateHelper.isStopPrintThread()) {//打印线程关闭
                            System.out.println("程序请求取消打印操作！");
                            // A cancel frame is sent only once at least one copy has been fully
                            // sent.
                            if (operateHelper.getSendPrintNum() > 0) {//发送取消打印指令
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // Resets the field so the RFID and block send loops below run at least
                        // once.
                        responseType = ResponseType.resend;
                        // This is a 1-based running number over all copies of all labels. With 3
                        // copies each, the second copy of the second label (listIndex 1, printIndex 2) is 5.
                        operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);//当前打印序号

                        //如果还打印任务为0同时不为需要暂停或者暂停打印，则按钮隐藏
                        if (((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum()) <= 0 && (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())) {
                            // The button is hidden on the last copy of the job, and only if
                            // neither pause flag is set: with 2 labels of 3 copies, only copy 6
                            // leaves 6 - 6 = 0.
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }

                        //进入打印循环的时候需要判断打印线程是否终止，如果打印线程终止则直接推出打印操作
                        while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            // The loop waits in 5 ms steps until a label is both counted and
                            // queued. It ends the job on a stop request, or with -1 when the
                            // dot-array queue has ended.
                            if (operateHelper.isStopPrintThread()) {//打印线程关闭
                                System.out.println("程序请求取消打印操作！");
                                if (operateHelper.getSendPrintNum() > 0) {//发送取消打印指令
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()) {//点阵生成线程终止
                                System.out.println("点阵生成线程已终止，异常退出！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        boolean hasPrintContent = true;
                        // On an RFID printer, queued RFID text or queued dot data counts as
                        // content; on other printers only dot data counts. With no content the job
                        // ends with No_Printing_Content.
                        if (operateHelper.isRFIDPrinter()) {
                            if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                                hasPrintContent = false;
                            }
                        } else {
                            if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                                hasPrintContent = false;
                            }
                        }
                        if (!hasPrintContent) { //如果标签打印中不存在打印内容时，则发送取消打印指令并且退出操作
                            System.out.println("无打印内容！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                            return;
                        } else {
                            System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，" + "开始======");
                            // The progress text shows the pausing title while the app pause flag
                            // is set, and the printing title otherwise.
                            if (operateHelper.isPausePrintThread()) {//是否暂停打印
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                            } else {
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                            }

                            // RFID values are read from the heads of their lists, which are popped
                            // along with the dot list after each label. An empty text list gives
                            // no RFID frame, and an empty location or byte-type list falls back to
                            // epc or single_byte.
                            String rfidString = "";
                            if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                                rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                            }
                            if (!rfidString.isEmpty()) {
                                ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                                    rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                                }
                                ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                                    rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                                }
                                // Double-byte content must be hex digits only and at most 510
                                // characters, so that after padding it is at most 255 bytes and
                                // fits the one-byte length field. Anything else cancels the job
                                // with Print_Rfid_Error.
                                if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                                    String rfidRegex = "^[A-Fa-f0-9]+$";
                                    if (!rfidString.matches(rfidRegex) || rfidString.length() > 510) {
                                        System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                        if (operateHelper.getSendPrintNum() > 0) {
                                            operateCancelCommand();
                                        }
                                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                        return;
                                    }
                                    // Example: "ABC" becomes "ABC0" and is sent as two bytes, one
                                    // from AB and one from C0.
                                    if (rfidString.length() % 2 > 0) {//如果是奇数，则自动补一个零
                                        rfidString += "0";
                                    }
                                }
                                byte[] tempRfidString2Byte = null;
                                // double_byte packs each pair of hex characters into one byte.
                                // single_byte converts the text with toHexString and keeps at most
                                // 256 hex characters. An empty hex result leaves the array null,
                                // and then no RFID frame is sent.
                                switch (rfidStorageByteType) {
                                    case double_byte:
                                        tempRfidString2Byte = new byte[rfidString.length() / 2];
                                        for (int i = 0; i < rfidString.length(); i += 2) {
                                            char tempChar1 = rfidString.charAt(i);
                                            char tempChar2 = rfidString.charAt(i + 1);
                                            tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                        }
                                        break;
                                    default:
                                        String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                        if (!tempRfidString.isEmpty()) {
                                            //十六进制编码最多截取256个字符
                                            if (tempRfidString.length() > 256) {
                                                tempRfidString = tempRfidString.substring(0, 256);
                                            }
                                            tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                        }
                                        break;
                                }
                                if (tempRfidString2Byte != null) {
                                    //RFID不为空，则先发送RFID编码信息
                                    ArrayList<byte[]> rfidByteList = new ArrayList<>();
                                    rfidByteList.add(tempRfidString2Byte);
                                    // Resends the RFID frame until a reply other than resend.
                                    while (responseType == ResponseType.resend) {
                                        rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                        ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                        responseType = responseResult.responseType;
                                    }

                                    if (responseType == ResponseType.resnull || responseType == ResponseType.error) {//如果返回为错误数据则跳过此循环
                                        // A resnull or error reply retries the same copy, because
                                        // printIndex-- undoes the loop increment. The next pass starts
                                        // with the handshake again, which keeps polling through
                                        // errors and returns resnull only when the printer gives
                                        // no answer.
                                        printIndex--;
                                        continue;
                                    } else {
                                        // Any other outcome, wait and pause included, goes on to
                                        // the dot blocks; resetting the field lets the first block
                                        // be sent.
                                        responseType = ResponseType.resend;
                                    }
                                }
                            }

                            // The current label's blocks are the head of the queue, which stays in
                            // place until all copies of the label are done, so every copy sends
                            // the same blocks.
                            ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                            //判断结果集是否为null
                            if (blockParamList == null || blockParamList.size() <= 0) {
                                continue;
                            }

                            // Set when the printer answers exit after a block. The remaining
                            // blocks are still sent and the copy is still counted; the job then
                            // stops unless this was its last copy.
                            boolean isPrinterRequestStop = false;
                            //标签实际打印高度
                            float verticalScale = CreateWDDotArray.verticalScale;
                            int labelHeight;
                            // Print directions 0 and 2 use element 1 of this label's rectangle and
                            // other directions use element 0, scaled by verticalScale and passed
                            // through MathFloat.
                            if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                            } else {
                                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                            }

                            //遍历每张标签每个块参数进行打印，按顺序依次打印块时，需要将块序号一同带过去，以便使用
                            for (int i = 0; i < blockParamList.size(); i++) {
                                //获取块对象
                                ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                                // Blocks are numbered downward: with 3 blocks, the first one sent
                                // gets index 2 and the last gets 0. Only the low 8 bits of the
                                // index reach the frame.
                                int blockIndex = blockParamList.size() - i - 1;
                                while (responseType == ResponseType.resend) {
                                    rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                    responseType = responseResult.responseType;
                                }

                                //等待发送状态指令
                                while (responseType == ResponseType.wait) {
                                    // After a wait reply the printer is polled with status
                                    // queries. A resend reply during this polling is kept as wait,
                                    // so the block is not sent twice. A stop request here sends
                                    // the cancel frame and ends the job with 777.
                                    if (operateHelper.isStopPrintThread()) {
                                        System.out.println("程序请求取消打印操作！");
                                        operateCancelCommand();
                                        operateHelper.callbackPrinterOperateInterface(777);
                                        return;
                                    }
                                    rebyte = operateShakeHand(PrintTaskState.search);
                                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                    responseType = responseResult.responseType;
                                    if (responseType == ResponseType.resend) {
                                        responseType = ResponseType.wait;
                                    }
                                }

                                // An exit does not stop the remaining blocks: the else branch
                                // below resets the field to resend, and the flag is acted on once
                                // the copy is counted.
                                if (responseType == ResponseType.exit) {
                                    isPrinterRequestStop = true;
                                }

                                // printIndex-- with the continue below restarts this copy from its RFID
                                // frame and first block.
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error) {//如果返回为错误数据则跳过此循环
                                    printIndex--;
                                    break;
                                } else {
                                    responseType = ResponseType.resend;
                                }
                            }
                            // The break above leaves the error or resnull in responseType, and
                            // this check turns it into a retry of the same copy.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {//如果返回为错误数据则跳过此循环
                                continue;
                            }
                            // Records the copy as fully sent; the cancel paths check this count
                            // before they send a cancel frame. Code 999 then reports each finished
                            // copy.
                            operateHelper.setSendPrintNum((operateHelper.getPrintCounts() * listIndex) + printIndex);//当前打印序号
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，" + "结束======");
                            //一张已打印完成
                            operateHelper.callbackPrinterOperateInterface(999);
                            // If the printer asked to stop and copies remain, the job cancels and
                            // ends with -1; after the last copy it finishes normally.
                            if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                //一个标签打印完成，此时需要移除list
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                // The RFID lists are popped together with the dot list so that their heads stay
                // aligned with the next label. getLabelRectangleList is indexed by listIndex instead and
                // is not popped.
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);

                //等待打印总数-1
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Code 0 is reported after every label and copy has been processed, including copies
            // skipped for lack of block data.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any exception thrown inside the job ends it with OperateError, after its message is
            // logged.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
