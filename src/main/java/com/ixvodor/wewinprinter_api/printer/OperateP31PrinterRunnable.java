/*
 * Drives one print job over a binary frame protocol on its own thread. run first waits for a
 * connection, a free serial link and at least one page from the dot-array thread. Then, for each
 * list entry and each copy, it polls printer status, may send an RFID frame (0x1A), and sends the
 * page's bitmap blocks as 0x1B frames. Every reply goes through parsingResponseByteArray, and the
 * responseType field holds the result for all steps; it decides retries, waits and exits. Pause,
 * stop and progress state lives in operateHelper, and results reach the caller only as integer
 * callbacks.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

class OperateP31PrinterRunnable implements Runnable {

    /**
     * 打印任务状态类型
     */
    private enum PrintTaskState {
        /**
         * Each state maps to the operation byte of the handshake frame built in operateShakeHand:
         * search 0x00, pause 0x01, restore 0x02, cancel 0x03.
         */
        search,     //搜索
        pause,      //暂停
        restore,    //恢复
        cancel      //取消
    }


    /**
     * 打印响应结果类型
     */
    private enum ResponseType {
        /**
         * These are the outcomes that parsingResponseByteArray produces. Resend means the frame
         * should go out again, wait means the printer is busy and must be polled, and resnull
         * marks an empty reply or a short reply whose fourth byte is 0x11.
         */
        wait,       //等待
        error,      //异常
        pause,      //暂停中
        resend,     //重传
        exit,       //中断
        success,    //完成
        resnull     //无响应
    }

    /**
     * 打印机响应结果
     */
    private class ResponseResult {
        /**
         * Defaults to success with error code 0; short replies only overwrite the type, so their
         * error code stays 0.
         */
        private ResponseType responseType = ResponseType.success;
        private int reError = 0;
    }


    /**
     * Supplies the link (sendMessage, getCheckNum), the job settings and the pause and stop flags,
     * which are read here on every check while the job runs.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Holds the outcome of the last reply, read and written by run and operateShakeHandCommand.
     * Starting as resend makes the first handshake loop in run send at least once.
     */
    private ResponseType responseType = ResponseType.resend;


    public OperateP31PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        this.operateHelper = operateHelper;
    }


    /**
     * 打印机状态查询和控制指令
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        //1.状态码
        //2.数据长度低位
        //3.数据长度高位
        //4.帧序号
        //5.操作码
        //6.校验码
        byte[] send10Byte = new byte[6];
        // The handshake frame is always 6 bytes: start byte 0x66, length 6 as low and high bytes,
        // command 0x10, the operation byte and the checksum.
        send10Byte[0] = 0x66;
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;
        // Search is the only state not listed, so it falls to the default and sends operation
        // 0x00.
        switch (printTaskState) {
            case pause:     //暂停（复位）
                send10Byte[4] = 0x01;
                break;
            case restore:   //恢复
                send10Byte[4] = 0x02;
                break;
            case cancel:    //取消
                send10Byte[4] = 0x03;
                break;
            default:        //搜索
                send10Byte[4] = 0x00;
                break;
        }
        //校验码
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // The checksum is computed while the last byte is still 0. The frame is then sent with the
        // 5000 argument, and the raw reply is returned; the parser treats a null or empty reply as
        // resnull.
        return operateHelper.sendMessage(send10Byte, 0, true, 5000);
    }


    /**
     * 打印机响应和状态查询流程
     */
    private void operateShakeHandCommand() {
        // An exit left from an earlier reply ends polling at once, so run sees exit and aborts.
        if (responseType == ResponseType.exit) return;
        // A previous no-reply gets one more chance: turning it into resend re-enters the polling
        // loop below.
        if (responseType == ResponseType.resnull) {
            responseType = ResponseType.resend;
        }
        //打印机异常反馈上一次错误
        int reError = 0;
        // The local reError holds the last error code already reported during this call. The loop
        // keeps polling until a reply is success, exit or resnull, or until a stop is requested.
        while ((responseType == ResponseType.resend
                || responseType == ResponseType.pause
                || responseType == ResponseType.error
                || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()) {
            // Handles a program pause not yet passed to the printer. The auto-pause flag is set
            // first so this branch runs once per pause; the pause command is then resent until the
            // reply is anything but resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    //请求暂停打印机
                    byte[] rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            // Handles the reverse case: the program has resumed but the printer is still marked
            // paused. The restore command is resent until a reply other than resend arrives.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    //请求恢复打印机
                    byte[] rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // Clearing the last reported error, when the restore reports none, lets the same
                // error be reported again if it comes back after a restore.
                if (responseType != ResponseType.error)
                    reError = 0;
            }
            //获取打印机状态
            byte[] rebyte = operateShakeHand(PrintTaskState.search);
            // Status poll made on every pass, after any pause or restore command.
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            // An error marks the printer paused. If the program is not paused, the next pass
            // therefore enters the restore branch above and sends a restore command.
            if (responseType == ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }
            //判断打印机暂停
            if (responseType == ResponseType.pause) {
                // Printer_Pause is reported only when the pause came from the printer rather than
                // the program and was not already recorded. Setting the flag afterwards stops the
                // callback from repeating on later pause replies.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            if (responseType == ResponseType.success) {
                // When the program is paused but the printer has resumed, Printer_Restore is
                // reported. Success then clears the auto-pause flag and the remembered error,
                // which also ends the loop.
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            //回调状态
            if (reError != responseResult.reError) {
                // Only a change of error code is reported, and a code of 0 never is, so five polls
                // that each return code 17 produce one callback.
                reError = responseResult.reError;
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }


    /**
     * 打印机打印取消流程
     */
    private void operateCancelCommand() {
        // Cancel is sent only while the helper reports the thread as stopping; otherwise nothing
        // is sent.
        if (operateHelper.isStoppingPrintThread()) {
            //请求取消打印机
            ResponseType responseType = ResponseType.resend;
            // This local responseType shadows the field, so the cancel exchange leaves run's
            // shared state untouched. Any reply other than resend, including no reply, ends the
            // retries.
            while (responseType == ResponseType.resend) {
                byte[] rebyte = operateShakeHand(PrintTaskState.cancel);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
        }
    }


    /**
     * RFID参数设置指令
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Each RFID payload is wrapped as a storage byte, one length byte and the content. All
        // entries in the list share the single storage location passed in.
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        // The base length of 5 covers the start byte, two length bytes, the 0x1A command and the
        // checksum; each entry adds its content plus 2. One 12-byte EPC entry gives 5 + 14 = 19
        // bytes.
        int sendByteTotalLength = 5;
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += rfidByte.length + 2;
            byte[] tempByteArray = new byte[rfidByte.length + 2];
            //rfid储存区
            int pos = 0;
            byte storageLocation;
            // Storage codes: reserved 0x00, EPC 0x01 (also the default), TID 0x02, user 0x03.
            switch (rfidStorageLocation) {
                case reserved:  //RESERVED区
                    storageLocation = 0x00;
                    break;
                case tid:       //TID区
                    storageLocation = 0x02;
                    break;
                case user:      //USER区
                    storageLocation = 0x03;
                    break;
                default:        //EPC区
                    storageLocation = 0x01;
                    break;
            }
            //rfid储存区
            tempByteArray[pos++] = storageLocation;
            //内容长度
            tempByteArray[pos++] = (byte) (rfidByte.length & 0xff);
            // The length byte keeps only the low 8 bits of the content length. The callers in run
            // cap content at 128 bytes for single-byte data and 255 bytes for double-byte data.
            for (byte tempByte : rfidByte) {
                //内容
                tempByteArray[pos++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        // For the 19-byte example the frame reads 0x66, 0x13, 0x00, 0x1A, 0x01, 0x0C, then twelve
        // content bytes, then the checksum.
        byte[] send1AByte = new byte[sendByteTotalLength];
        //1.状态码
        //2.数据长度低位
        //3.数据长度高位
        //4.帧序号
        //5.操作码
        //6.内容
        //7.校验码
        int pos = 0;
        send1AByte[pos++] = 0x66;
        //数据长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Lengths above 255 use both converted bytes, written second then first so the low byte
        // comes first. Smaller lengths write the single byte and a zero high byte.
        if (sendByteTotalLength > 255) {
            send1AByte[pos++] = tempByteLengthArray[1];
            send1AByte[pos++] = tempByteLengthArray[0];
        } else {
            send1AByte[pos++] = tempByteLengthArray[0];
            send1AByte[pos++] = 0x00;
        }
        // The command byte 0x1A follows the length directly. No separate frame-number byte is
        // written, which is why the base length is 5.
        send1AByte[pos++] = 0x1A;
        //rfid信息
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[pos++] = tempByte;
            }
        }
        //校验码
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // The checksum goes into the last slot after being computed over the frame while that slot
        // was still 0. The frame goes out through the two-argument sendMessage.
        return operateHelper.sendMessage(send1AByte, 0);
    }


    /**
     * 打印机打印指令
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        // Fixed overhead is 18 bytes: start, length (2), command 0x1B, darkness/gap, activation,
        // sequence count (2), current number (2), label count, template height (2), block lines
        // (2), column (2) and checksum. A 300-byte block gives 318, which needs the two-byte
        // length path.
        int sendByteTotalLength = blockBytes.length + 16 + 1 + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        //1.状态码
        //2.数据长度低位
        //3.数据长度高位
        //4.帧序号
        //5.操作码
        //6.浓度和标签间隙
        //7.激活位
        //8.序列数低位
        //9.序列数高位
        //10.当前数量低位
        //11.当前数量高位
        //12.标签张数
        //13.模板高度低位
        //14.模板高度高位
        //15.块行数低位
        //16.块行数高位
        //17.模板打印列
        //18.内容（位图或条形码或RFID）
        //19.校验码
        int pos = 0;
        //状态码
        send1BByte[pos++] = 0x66;

        //数据长度->帧序号*1+操作码*1+浓度*1+激活位*1+序列数*2+当前数*2+标签张数*1+模板高度*2+块行数*2+打印列*1+校验码*1
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Same length encoding as the RFID frame: a length over 255 writes the two converted bytes
        // swapped, otherwise one byte then 0x00.
        if (sendByteTotalLength > 255) {
            send1BByte[pos++] = tempByteLengthArray[1];
            send1BByte[pos++] = tempByteLengthArray[0];
        } else {
            send1BByte[pos++] = tempByteLengthArray[0];
            send1BByte[pos++] = 0x00;
        }
        //帧序号
        send1BByte[pos++] = 0x1B;

        //浓度和标签间隙
        int tempDarkness = operateHelper.getDarkness();
        // Darkness above 0 keeps its low 5 bits, so 40 becomes 8. A darkness of 0 or less falls
        // back to 31, the largest 5-bit value.
        if (tempDarkness > 0) {
            tempDarkness &= 0x1F;
        } else {
            tempDarkness = 31;
        }
        byte tempDarknessByte;
        // The top three bits carry the gap type. A non-negative ddfGap forces 0x20; otherwise ddf
        // gives 0x20, blackmark 0x40, translucent nothing and any other type 0xE0. Darkness 10 on
        // continuous paper yields 0x0A | 0xE0 = 0xEA.
        if (operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case ddf:           //定位孔间隙
                    tempDarknessByte = (byte) (tempDarkness | 0x20);
                    break;
                case blackmark:     //黑标纸
                    tempDarknessByte = (byte) (tempDarkness | 0x40);
                    break;
                case translucent:   //透明标签纸
                    tempDarknessByte = (byte) tempDarkness;
                    break;
                default:            //连续间隙纸
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[pos++] = tempDarknessByte;

        //激活位
        int labelCutType = operateHelper.getLabelCutType();
        // Cut type uses the low 3 bits, or 7 when negative, and label saving adds bit 0x08. Cut
        // type 2 with saving on gives 0x0A.
        if (labelCutType >= 0) {
            labelCutType &= 0x07;
        } else {
            labelCutType = 7;
        }
        int labelSave;
        if (operateHelper.getLabelSave()) {
            labelSave = 0x08;
        } else {
            labelSave = 0x00;
        }
        send1BByte[pos++] = (byte) (labelCutType | (labelSave & 0x08));

        //序列数
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The sequence count is the job's total label count, list count times copies; for example,
        // 4 entries of 3 copies gives 12. It uses the same two-byte low/high encoding.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[pos++] = seqNumTemp[1];
            send1BByte[pos++] = seqNumTemp[0];
        } else {
            send1BByte[pos++] = seqNumTemp[0];
            send1BByte[pos++] = 0x00;
        }

        //当前数量
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // The current number is the 1-based label index that run sets before this frame is built.
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[pos++] = currNumTemp[1];
            send1BByte[pos++] = currNumTemp[0];
        } else {
            send1BByte[pos++] = currNumTemp[0];
            send1BByte[pos++] = 0x00;
        }

        //标签张数
        send1BByte[pos++] = 0x01;

        //模板高度
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // The template height is the scaled label height that run computes from the label
        // rectangle and print direction.
        if (labelHeight > 255) {
            send1BByte[pos++] = tempModelHeightByteArray[1];
            send1BByte[pos++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[pos++] = tempModelHeightByteArray[0];
            send1BByte[pos++] = 0x00;
        }

        //块行数
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // Block lines is the height of this block as reported by its byte-array helper.
        if (blockLines > 255) {
            send1BByte[pos++] = tempBlockLinesArray[1];
            send1BByte[pos++] = tempBlockLinesArray[0];
        } else {
            send1BByte[pos++] = tempBlockLinesArray[0];
            send1BByte[pos++] = 0x00;
        }

        //模板打印列
        send1BByte[pos++] = (byte) (blockIndex & 0xff);
        send1BByte[pos++] = 0x00;

        //内容
        for (byte tempByte : blockBytes) {
            // Content is copied after the 17-byte header and before the checksum slot.
            send1BByte[pos++] = tempByte;
        }

        //校验码
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        // Unlike the RFID frame, this frame is sent with the 5000 argument, like the handshake.
        return operateHelper.sendMessage(send1BByte, 0, true, 5000);
    }


    /**
     * 返回打印机查询状态结果分解
     *
     * @param reByte 打印机状态反馈字节数组
     * @return 返回打印机查询状态结果信息
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte) {
        ResponseResult responseResult = new ResponseResult();
        if (reByte != null && reByte.length > 0) {
            // Replies shorter than 36 bytes carry no status block. One of at least 6 bytes whose
            // fourth byte is 0x11 counts as no reply; every other short reply asks for a resend.
            if (reByte.length < 36) {
                if (reByte.length >= 6) {
                    if (reByte[3] == 0x11) {
                        responseResult.responseType = ResponseType.resnull;
                    } else {
                        responseResult.responseType = ResponseType.resend;
                    }
                } else {
                    responseResult.responseType = ResponseType.resend;
                }
            } else {
                //判断上一次错误码
                int reError;
                // The low 6 bits of byte 4 select the error code passed to the caller. For
                // example, 0x01 becomes 17 and 0x02 becomes 7, while codes with no case, such as
                // 0x11, become 35.
                switch (reByte[4] & 0x3F) {
                    case 0x00:      //无错
                        reError = 0;
                        break;
                    case 0x01:      //无纸错误
                        reError = 17;
                        break;
                    case 0x02:      //开盖错误->盖子打开
                        reError = 7;
                        break;
                    case 0x03:      //切刀错误->切刀自检故障
                        reError = 15;
                        break;
                    case 0x04:      //校色错误->校色失败，请重试
                        reError = 19;
                        break;
                    case 0x05:      //校色错误->未校色，请先校色
                        reError = 20;
                        break;
                    case 0x06:      //校色错误
                        reError = 40;
                        break;
                    case 0x07:      //条形码校验失败
                        reError = 21;
                        break;
                    case 0x08:      //无打印内容
                        reError = 29;
                        break;
                    case 0x09:      //数据异常->数据接收异常顺序乱，请检查打印内容顺序
                        reError = 24;
                        break;
                    case 0x0A:      //命令检验错误
                        reError = 22;
                        break;
                    case 0x0B:      //重新接纸
                        reError = 12;
                        break;
                    case 0x0C:      //原点错误
                        reError = 27;
                        break;
                    case 0x0D:      //内存错误
                        reError = 37;
                        break;
                    case 0x0E:      //超时错误
                        reError = 38;
                        break;
                    case 0x0F:      //功能错误
                        reError = 39;
                        break;
                    case 0x10:      //中断
                        // Code 0x10 returns exit straight away, leaving the error code at 0 and
                        // skipping the state checks below.
                        responseResult.responseType = ResponseType.exit;
                        return responseResult;
                    default:
                        reError = 35;
                        break;
                }
                responseResult.reError = reError;
                //程序中断流程
                byte tempByte = (byte) (((reByte[35] & 0xff)) >> 5);
                // Value 1 means pause only when there is no error; with an error, the later checks
                // decide instead. Value 3 means exit even when an error is set.
                if (tempByte == 1 && reError == 0) {
                    responseResult.responseType = ResponseType.pause;
                } else if (tempByte == 3) {
                    responseResult.responseType = ResponseType.exit;
                } else if (((reByte[4] & 0x80) >> 7) == 1) {
                    responseResult.responseType = ResponseType.wait;
                } else if (((reByte[4] & 0x40) >> 6) == 1) {
                    responseResult.responseType = ResponseType.resend;
                } else {
                    // With neither bit set, a non-zero error gives error and zero gives success;
                    // this is the only path to success.
                    if (reError != 0) {
                        responseResult.responseType = ResponseType.error;
                    } else {
                        responseResult.responseType = ResponseType.success;
                    }
                }
            }
        } else {
            // Null or empty replies are resnull.
            responseResult.responseType = ResponseType.resnull;
        }
        return responseResult;
    }


    @Override
    public void run() {
        // Each exit path reports through callbackPrinterOperateInterface. It passes 777 when the
        // program stops the job; -1 for a printer stop, no reply or an ended dot-array thread; 999
        // after each label sent; 0 when all are done; and the helper's named codes for other
        // failures.
        try {
            //首先进行打印机连接检测，若打印机异常，禁止打印操作
            int checkNums = 0;
            // Checks the connection up to 11 times with 100 ms sleeps between checks, about one
            // second in all, before reporting Check_Connect_Error. A stop request during this wait
            // ends the job with 777.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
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
                    e.printStackTrace();
                }
            }

            //打印机是否正在检测
            while (operateHelper.isCheckingConnection()) {
                // While a connection check is still running elsewhere, waits in 10 ms steps with
                // no time limit. It leaves only when the check completes or a stop is requested.
                if (operateHelper.isStopPrintThread()) {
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

            //打印机串口是否正在工作
            if (operateHelper.isSerialWorking()) {
                // A busy serial link ends the job at once instead of waiting.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //异步进度条更新
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //显示异步进度标题和信息
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //发送打印状态指令
            while (responseType == ResponseType.resend) {
                // The first exchange sends the restore command, repeating while the reply asks for
                // a resend. Any other result, including exit or no reply, is handled by the first
                // status poll in the loop below.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //获取打印机状态
                byte[] rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            //是否支持暂停打印操作
            if (!operateHelper.isHiddenPrintButton()) {
                // The pause button is refreshed with the current pause state unless the helper
                // hides it.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //数据列表打印循环
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                //数据打印循环
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++) {
                    //循环执行打印机状态指令
                    operateShakeHandCommand();
                    //判断是否要退出程序
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        //打印机检测
                        if (responseType == ResponseType.resnull) {
                            // Each prepared page is printed printCounts times.
                            // operateShakeHandCommand polls status when the last reply was neither
                            // success nor exit, and returns with success, exit or no reply unless
                            // a stop cut it short; exit or no reply then aborts the job with -1.
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //判断是否要退出程序
                    if (operateHelper.isStopPrintThread()) {
                        // A program stop sends the cancel command only if at least one label was
                        // already sent, then reports 777.
                        System.out.println("程序请求取消打印操作！");
                        //判断打印进程退出，是否有正在提交的打印作业
                        if (operateHelper.getSendPrintNum() > 0) {
                            //发送标签取消指令给打印机
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    //设置发送RFID参数
                    responseType = ResponseType.resend;
                    //设置当前打印份数
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                    //是否显示进度条隐藏按钮
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        //隐藏进度条暂停按钮
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //异步进度条更新
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        // Before this wait, responseType is reset to resend and the current number
                        // becomes printCounts × listIndex + printIndex; 3 copies, list index 1 and
                        // copy 2 give label 5. On the last label, when nothing is paused, the
                        // pause button is hidden. The loop then waits in 5 ms steps until a page
                        // is counted and its dot data is queued.
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            //判断打印进程退出，是否有正在提交的打印作业
                            if (operateHelper.getSendPrintNum() > 0) {
                                //发送标签取消指令给打印机
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // If the dot-array thread has finished while no page is queued, the job
                        // ends with -1 after cancelling any labels already sent.
                        if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            //判断打印进程退出，是否有正在提交的打印作业
                            if (operateHelper.getSendPrintNum() > 0) {
                                //发送标签取消指令给打印机
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        //显示异步进度标题和信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        //延时5毫秒
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //是否有打印内容
                    boolean hasPrintContent = true;
                    // RFID printers accept a page that has either RFID text or dot data; other
                    // printers need dot data. Without content the job ends with
                    // No_Printing_Content.
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                                && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    } else {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    }
                    //是否有打印内容
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        //判断打印进程退出，是否有正在提交的打印作业
                        if (operateHelper.getSendPrintNum() > 0) {
                            //发送标签取消指令给打印机
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    //显示异步进度标题和信息
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    //发送RFID参数指令
                    String rfidString = "";
                    // Only the head entries of the RFID lists are used. They are removed together
                    // with the head dot data once all copies of the page are done.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    // An empty RFID string skips the 0x1A frame. Missing location or byte-type
                    // entries default to EPC and single-byte.
                    if (!rfidString.isEmpty()) {
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        //使用双字节RFID
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            // Double-byte data must be hex digits only and at most 510 characters,
                            // which is 255 bytes and fits the one-byte length field. Anything else
                            // ends the job with Print_Rfid_Error.
                            if (!rfidString.matches(rfidRegex) || rfidString.length() > 510) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                //判断打印进程退出，是否有正在提交的打印作业
                                if (operateHelper.getSendPrintNum() > 0) {
                                    //发送标签取消指令给打印机
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            // An odd digit count gets a trailing 0, so ABC becomes ABC0 and is
                            // sent as two bytes.
                            if (rfidString.length() % 2 > 0) {
                                rfidString += "0";
                            }
                        }
                        //转换RFID码
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte:
                                // Each pair of hex digits becomes one byte, so the array is half
                                // the string length.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                // Single-byte data is first converted to a hex string of the text.
                                // An empty conversion leaves the array null and skips the RFID
                                // frame.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    //最大支持128个字节
                                    if (tempRfidString.length() > 256) {
                                        // 256 hex digits make 128 bytes, which keeps the content
                                        // length within the one-byte field.
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // responseType was set to resend before the content wait, so the RFID
                            // frame is sent at least once. It is repeated while the reply asks for
                            // a resend.
                            while (responseType == ResponseType.resend) {
                                //发送RFID参数设置指令
                                byte[] rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //无响应或异常时重新打印当前张
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // On no reply or an error, printIndex is stepped back so the
                                // continue retries the same copy. That retry first re-polls status
                                // through operateShakeHandCommand.
                                printIndex--;
                                continue;
                            }
                            //设置发送打印内容
                            responseType = ResponseType.resend;
                        }
                    }
                    //打印位图集合数据发送
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    //验证第一个块是否有效
                    if (blockParamList != null && blockParamList.size() > 0) {
                        // Only the head page is printed, and its blocks are sent in list order.
                        float verticalScale = CreateP31DotArray.verticalScale;
                        int labelHeight;
                        // Directions 0 and 2 take the second rectangle value and other directions
                        // the first. The value is scaled by verticalScale and passed to MathFloat
                        // to give the integer template height.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                        }
                        //循环发送块数据
                        boolean isPrinterRequestStop = false;
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            //计算块索引
                            int blockIndex = blockParamList.size() - i - 1;
                            // The first block gets the highest index and the last gets 0, so 3
                            // blocks are numbered 2, 1, 0. Each block frame is resent while the
                            // reply asks for a resend.
                            while (responseType == ResponseType.resend) {
                                byte[] rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //等待打印机处理完成
                            while (responseType == ResponseType.wait) {
                                // While the printer is busy, status is polled with the search
                                // command. Unlike the other stop checks, the cancel routine is
                                // called here without checking the sent count.
                                if (operateHelper.isStopPrintThread()) {
                                    System.out.println("程序请求取消打印操作！");
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                byte[] rebyte = operateShakeHand(PrintTaskState.search);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                //判断上一个数据块是否正常打印，不然继续重发
                                if (responseType == ResponseType.resend) {
                                    // A resend reply during this wait does not resend the block;
                                    // it is treated as still busy and polling continues.
                                    responseType = ResponseType.wait;
                                }
                            }
                            if (responseType == ResponseType.exit) {
                                // A printer exit is only remembered here. The remaining blocks are
                                // still sent, and the stop is acted on once the label is counted.
                                isPrinterRequestStop = true;
                            }
                            //无响应或异常时重新打印当前张
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // No reply or an error abandons the remaining blocks and steps
                                // printIndex back, so the same copy is printed again.
                                printIndex--;
                                break;
                            }
                            //设置发送打印内容
                            responseType = ResponseType.resend;
                        }
                        //判断是否正常发送完成
                        if (responseType != ResponseType.resnull && responseType != ResponseType.error) {
                            //设置已发送打印标签的张数
                            operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                            // The sent count uses the same formula as the current number, and the
                            // 999 callback follows each completed label.
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            //回调到app正在打印，来自操作层
                            operateHelper.callbackPrinterOperateInterface(999);
                            //判断打印机请求取消打印标签指令
                            if (isPrinterRequestStop && (operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts())) {
                                // A printer stop ends the job with -1 only when labels remain. If
                                // the last label was just sent, the loops run on to the normal
                                // end.
                                System.out.println("打印机请求取消打印操作！");
                                //发送标签取消指令给打印机
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                //将已处理的数据块删除
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // After all copies of a page, the heads of the dot-data list and the three
                    // RFID lists are removed, so the next list entry reads the next page. Lists
                    // that are already empty are skipped.
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }
                // The shared wait count drops by one per finished page. At 0, the content wait
                // before the next copy blocks until the count is non-zero again.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            //最终回到我们app，打印操作执行结束
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any exception thrown while printing ends the job with the OperateError callback
            // after printing its message; nothing is retried.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }

}
