/*
 * Runs one print job on its own thread, driving a label printer through a framed byte protocol: a
 * six-byte status handshake, a 0x1A frame carrying RFID data and a 0x1B frame carrying one block
 * of dot data with the print settings. run waits for a connection and for queued content. Then,
 * for each queued entry and each copy, it polls status through operateShakeHandCommand, writes any
 * RFID data, sends every dot block and reports progress through the helper's callback. Every reply
 * passes through parsingResponseByteArray, and the resulting ResponseType sits in one field shared
 * by run and the status loop, so each send loop needs it to be resend on entry. The helper's stop,
 * pause and auto-pause flags are read and written from both sides, and the queued dot arrays and
 * RFID lists are consumed from their head once all copies of an entry are done.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Holds only the helper and the shared response state; all other job data is read from the helper
 * when needed.
 */
class OperateC18PrinterRunnable implements Runnable {
    /**
     * Supplies every setting, flag, queue and transport call used here; all printer I/O goes
     * through its sendMessage and every outcome is reported through
     * callbackPrinterOperateInterface.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Outcome of the last parsed reply, shared by run and operateShakeHandCommand. It starts as
     * resend, so the first restore handshake in run is sent; each send loop only runs while it is
     * resend, which is why it is reset after every successful step.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateC18PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        this.operateHelper = _operateHelper;
    }

    /**
     * Builds and sends the six-byte status frame and returns the raw reply, which may be null or
     * empty, for parsingResponseByteArray. Byte 4 carries the requested state: search 0, pause 1,
     * restore 2, cancel 3; a cancel request gives 66 06 00 10 03 followed by the check byte.
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        byte[] sendByte = new byte[6];
        sendByte[0] = 0x66;
        sendByte[1] = 0x06;
        sendByte[2] = 0x00;
        sendByte[3] = 0x10;
        switch (printTaskState) {
            case pause:
                sendByte[4] = 0x01;
                break;
            case restore:
                sendByte[4] = 0x02;
                break;
            case cancel:
                sendByte[4] = 0x03;
                break;
            default:
                sendByte[4] = 0x00;
                break;
        }
        // The check byte is computed over the whole array while slot 5 is still zero, then stored
        // there; the 0x1A and 0x1B builders follow the same pattern.
        sendByte[5] = operateHelper.getCheckNum(sendByte);
        byte[] rebyte = operateHelper.sendMessage(sendByte, 0, true, 5000);
        return rebyte;
    }

    /**
     * Polls printer status until the printer reports success, handling application pause and
     * resume requests on the way, and leaves the final type in the responseType field for run. It
     * also stops on the stop flag or on exit or resnull, and a prior exit skips polling entirely.
     * The local reError starts at 0 on every call, so the first nonzero code seen in a call is
     * reported.
     */
    private void operateShakeHandCommand() {
        if (responseType != ResponseType.exit) {
            // A no-reply state is turned back into resend so polling happens again; a fresh
            // resnull from a poll inside the loop still ends it, because resnull is not in the
            // loop condition.
            if (responseType == ResponseType.resnull)
                responseType = ResponseType.resend;
            int reError = 0;
            while (responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) {
                if (operateHelper.isStopPrintThread()) {
                    break;
                }
                // The application asked to pause and the printer is not yet marked paused. The
                // mark is set first, so this block runs once per request, and the pause frame is
                // repeated while the reply is resend.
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
                // Mirror of the pause branch for a resume request: the mark is cleared and the
                // restore frame is repeated while the reply is resend.
                if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("程序请求恢复打印操作！");
                    operateHelper.setPrinterAutoPause(false);
                    responseType = ResponseType.resend;
                    while (responseType == ResponseType.resend) {
                        byte[] rebyte = operateShakeHand(PrintTaskState.restore);
                        ResponseResult responseResult = parsingResponseByteArray(rebyte);
                        responseType = responseResult.responseType;
                    }
                    if (responseType != ResponseType.error)
                        reError = 0;
                }
                // Every pass ends with a plain status query; its parsed type decides whether the
                // loop runs again.
                byte[] rebyte = operateShakeHand(PrintTaskState.search);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
                // An error marks the printer as paused, so a later success while the application's
                // pause flag is set is reported as Printer_Restore.
                if (responseType == ResponseType.error) {
                    operateHelper.setPrinterAutoPause(true);
                }
                // A printer-reported pause reaches the callback only when neither the application
                // nor an earlier reply had marked it paused, so one pause is reported once even
                // though polling continues.
                if (responseType == ResponseType.pause) {
                    if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机请求暂停打印操作！");
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                    }
                    operateHelper.setPrinterAutoPause(true);
                }
                // Success ends the loop. If the application's pause flag is still set while the
                // printer was marked paused, that case is reported as Printer_Restore; the mark is
                // cleared either way.
                if (responseType == ResponseType.success) {
                    if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机请求恢复打印操作！");
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                    }
                    operateHelper.setPrinterAutoPause(false);
                    reError = 0;
                }
                // The error callback fires only when the code changes. Success, and a resume that
                // reports no error, reset it to 0, so a recurring error is reported again.
                if (reError != responseResult.reError) {
                    // The new code is recorded before reporting so the same code is not sent again
                    // on the next pass; code 0 is recorded but never reported.
                    reError = responseResult.reError;
                    if (reError != 0)
                        operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }

    /**
     * Sends the cancel frame only while the helper reports that stopping is under way, waiting
     * miliSeconds before and miliSeconds plus 1000 after; every caller passes 2000, giving 2 s and
     * 3 s.
     */
    private void operateCancelCommand(int miliSeconds) {
        if (operateHelper.isStoppingPrintThread()) {
            try {
                Thread.sleep(miliSeconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This local shadows the field, so cancelling leaves the shared responseType
            // untouched; the cancel frame is repeated only while the reply is resend.
            ResponseType responseType = ResponseType.resend;
            while (responseType == ResponseType.resend) {
                byte[] rebyte = operateShakeHand(PrintTaskState.cancel);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
            try {
                Thread.sleep(miliSeconds+1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one 0x1A frame holding every array in rfidByteList, each tagged with the same storage
     * location, and sends it. Layout: 102, two length bytes, 26, then per entry a location byte, a
     * length byte and the data, then the check byte.
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // The fixed part is five bytes: lead byte, two length bytes, command byte and check byte.
        // Each entry adds its length plus two, so one 12-byte entry gives 5 + 14 = 19.
        int sendByteTotalLength = 5;

        //将所有的RFID内容转换为二进制字节数组组合
        ArrayList<byte[]> rfidSendByteList = new ArrayList<byte[]>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += rfidByte.length + 2;
            byte[] tempByteArray = new byte[rfidByte.length + 2];
            int tempByteIndex = 0;
            byte storageLocation;
            // Location codes are reserved 0, epc 1, tid 2 and user 3; any other value falls back
            // to epc's 1.
            switch (rfidStorageLocation){
                case reserved:
                    storageLocation = 0;
                    break;
                case epc:
                    storageLocation = 1;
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
            // The entry length is a single byte masked to 0–255; run keeps entries within that by
            // capping single-byte data at 128 bytes and double-byte data at 255.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xff);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }

        //发送0x1A指令字节
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 102;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Length fields here and in the 0x1B frame take two bytes. Above 255 the two converted
        // bytes are written in reverse order; otherwise the single converted byte is followed by
        // 0.
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0;
        }
        send1AByte[tempByteIndex++] = 26;
        // Entries are copied in list order after the command byte, filling up to just before the
        // last slot, which the check byte takes.
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // Unlike the handshake and the 0x1B send, this one uses the two-argument sendMessage.
        byte[] rebyte = operateHelper.sendMessage(send1AByte, 0);
        return rebyte;
    }

    /**
     * Builds and sends one 0x1B frame: one block of dot data plus darkness and gap bits, cut and
     * save bits, label counters, label height, the block's line count and its index. It is 17
     * header bytes, the data and a check byte, so 96 data bytes make a 114-byte frame.
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        // The 17 header bytes are the lead byte, two length bytes, the command byte, darkness,
        // cut, two total-count bytes, two current-number bytes, the fixed 1, two height bytes, two
        // line-count bytes, the block index and a zero byte.
        int sendByteTotalLength = blockBytes.length + 17 + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 102;
        //字节10/11
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        send1BByte[tempByteIndex++] = 27;
        //字节13（高位：标签间隙类型，低5位：打印浓度0-31）
        int tempDarkness = operateHelper.getDarkness();
        // Darkness above zero keeps its low five bits; zero or negative becomes 31. A darkness of
        // 20 stays 0x14.
        if (tempDarkness > 0)
            tempDarkness &= 0x1f;
        else
            tempDarkness = 31;
        byte tempDarknessByte;
        // A non-negative ddf gap sets bit 0x20 whatever the clearance type. Otherwise translucent
        // adds nothing, blackmark adds 0x40, ddf 0x20, and none or any other type 0xE0; darkness
        // 20 with blackmark gives 0x54.
        if (operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    tempDarknessByte = (byte) (tempDarkness);
                    break;
                case blackmark:
                    tempDarknessByte = (byte) (tempDarkness | 0x40);
                    break;
                case ddf:
                    tempDarknessByte = (byte) (tempDarkness | 0x20);
                    break;
                case none:
                default:
                    tempDarknessByte = (byte) (tempDarkness | 0xe0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        //字节14（切刀位置/吸标位置）
        int labelCutType = operateHelper.getLabelCutType();
        // Cut position keeps its low three bits and a negative value becomes 7; label save adds
        // bit 3, so cut 2 with save on gives 0x0A.
        if (labelCutType >= 0)
            labelCutType &= 0x07;
        else
            labelCutType = 7;
        int labelSave = operateHelper.getLabelSave() ? 8 : 0;
        send1BByte[tempByteIndex++] = (byte) ((labelSave & 8) | labelCutType);
        //字节15/16（标签总张数）
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The total is entries times copies, recomputed here; 3 entries of 100 copies give 300,
        // which takes the reversed two-byte form.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //字节17/18（打印张数, 打印数量）
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // This is the label number run sets before sending, so every block of one label carries
        // the same number.
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = currNumTemp[1];
            send1BByte[tempByteIndex++] = currNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = currNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //字节19（DPI）
        send1BByte[tempByteIndex++] = 1;
        //字节20/21（模板高度）
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // labelHeight arrives already scaled by run from the label rectangle.
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //字节23/24（每个Block的行数）
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // blockLines comes from each block's own height, so the blocks of one label may differ in
        // line count.
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        //字节25/26（Block 索引,压缩模式）
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xff);
        // The byte after the block index is always 0 here.
        send1BByte[tempByteIndex++] = 0;
        //数据帧实体
        for (byte tempByte : blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        //校验码
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        // Sent with the same extra arguments as the handshake, unlike the 0x1A frame.
        byte[] rebyte = operateHelper.sendMessage(send1BByte, 0, true, 5000);
        return rebyte;
    }

    /**
     * Requested state for operateShakeHand; the constant selects byte 4 of the status frame.
     */
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    /**
     * Outcome categories produced by parsingResponseByteArray. Every send loop here repeats while
     * the type is resend; exit and resnull end the job once run sees them after a status poll.
     */
    private enum ResponseType {
        wait,
        error,
        pause,
        resend,
        exit,
        success,
        resnull
    }

    /**
     * One parsed reply: its type and the mapped error code, which stays 0 when the reply carries
     * no error.
     */
    private class ResponseResult {
        private ResponseType responseType = ResponseType.success;
        private int reError = 0;
    }

    /**
     * Classifies a reply by length first. Null or empty gives resnull; under 36 bytes gives
     * resnull when the reply has at least six bytes and byte 3 is 0x11, else resend. Full replies
     * are decoded from byte 4 and byte 35.
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte) {
        ResponseResult responseResult = new ResponseResult();
        //分析结果
        if (reByte != null && reByte.length > 0) {
            if (reByte.length < 36) {
                if (reByte.length >= 6 && reByte[3] == 0x11) {
                    responseResult.responseType = ResponseType.resnull;
                } else {
                    responseResult.responseType = ResponseType.resend;
                }
            } else {
                //错误信息
                int reError = 0;
                // Only the low six bits of byte 4 form the error field; its top two bits are read
                // separately below. Each listed value maps to a fixed callback code, any other
                // gives 35, and 0x10 returns exit at once with error 0.
                switch (reByte[4] & 0x3f) {
                    case 0x00:
                        reError = 0;
                        break;
                    case 0x01:
                        reError = 17;
                        break;
                    case 0x02:
                        reError = 7;
                        break;
                    case 0x03:
                        reError = 15;
                        break;
                    case 0x04:
                        reError = 19;
                        break;
                    case 0x05:
                        reError = 20;
                        break;
                    case 0x06:
                        reError = 40;
                        break;
                    case 0x07:
                        reError = 21;
                        break;
                    case 0x08:
                        reError = 29;
                        break;
                    case 0x09:
                        reError = 24;
                        break;
                    case 0x0A:
                        reError = 22;
                        break;
                    case 0x0B:
                        reError = 12;
                        break;
                    case 0x0C:
                        reError = 27;
                        break;
                    case 0x0D:
                        reError = 37;
                        break;
                    case 0x0E:
                        reError = 38;
                        break;
                    case 0x0F:
                        reError = 39;
                        break;
                    case 0x10:
                        responseResult.responseType = ResponseType.exit;
                        return responseResult;
                    default:
                        reError = 35;
                        break;
                }
                responseResult.reError = reError;

                // Top three bits of byte 35, a value from 0 to 7.
                byte tempState = (byte) ((reByte[35] & 0xff) >> 5);
                // The checks run in this order and the first match wins: state 1 with no error is
                // pause, state 3 is exit, then bit 7 of byte 4 is wait, bit 6 is resend, then any
                // error, else success. Byte 4 = 0x42 with byte 35 = 0 gives resend while still
                // carrying error code 7.
                if (tempState == 1 && reError == 0) {
                    responseResult.responseType = ResponseType.pause;
                } else if (tempState == 3) {
                    responseResult.responseType = ResponseType.exit;
                } else if (((reByte[4] & 0x80) >> 7) == 1) {
                    responseResult.responseType = ResponseType.wait;
                } else if (((reByte[4] & 0x40) >> 6) == 1) {
                    responseResult.responseType = ResponseType.resend;
                } else if (reError != 0) {
                    responseResult.responseType = ResponseType.error;
                } else {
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
        // The whole job runs inside this try, and any exception ends it with OperateError. Each
        // return path reports a final code: 0 on completion, 777 on an application cancel, -1 when
        // the printer stops or gives no answer or content generation ends, or a named error code.
        try {
            //等待打印机连接
            int checkNums = 0;
            // Up to ten checks 100 ms apart, about one second, before Check_Connect_Error; the
            // stop flag is honoured on every pass.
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
                checkNums += 1;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //等待检查打印机连接完成
            while (operateHelper.isCheckingConnection()) {
                // Waits with no limit while the helper is still checking the connection; only the
                // stop flag ends it early.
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
            //检查串口可用性
            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job before any frame is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            //打印内容为空，则等待
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // Waits with no limit for the content thread to queue at least one label, setting
                // the progress text to waiting every 5 ms.
                if (operateHelper.isStopPrintThread()) {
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
            //打印
            byte[] rebyte;
            // Sends restore before the first label, repeating while the reply is resend; this runs
            // because the field starts as resend.
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
            // Unless hidden, the progress button is set from the application pause flag.
            if (!operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            // The outer loop walks queued entries and the inner loop their copies. printIndex
            // advances only after a copy is finished, so a continue repeats the same copy.
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                int printIndex = 1;
                while (printIndex <= operateHelper.getPrintCounts()) {
                    //打印机状态检查（等待、异常、暂停、取消、成功退出）
                    operateShakeHandCommand();
                    // After polling, exit or no reply ends the job with -1 after a two-second
                    // pause; no cancel frame is sent on this path.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //处理取消操作
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel frame goes out only once at least one label has been recorded
                        // as sent; before that the job just ends with 777.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand(2000);
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    //开始打印
                    responseType = ResponseType.resend;
                    // Label number across the whole job: with 5 copies per entry, listIndex 2 and
                    // printIndex 3 give 5 × 2 + 3 = 13.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                    // The pause button is hidden once the last label's number is reached and
                    // nothing is paused.
                    if (((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0) && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //判断等待打印的内容是否存在
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        // Both a nonzero wait count and a head dot array are needed; the loop ends
                        // early on the stop flag or once the content thread has finished.
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand(2000);
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // Once the dot array thread has stopped with nothing queued, no more content
                        // will arrive, so the job ends with -1.
                        if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand(2000);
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
                    //检查打印内容
                    boolean hasPrintContent = true;
                    // RFID printers count an entry with RFID text but no dot array as content;
                    // other printers need a dot array.
                    if (operateHelper.isRFIDPrinter()) {
                        if ((operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0) && (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)) {
                            hasPrintContent = false;
                        }
                    } else {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    }
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand(2000);
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    //开始打印
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    // The progress text depends on the application pause flag at the moment the
                    // label starts.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    // Only the head RFID string is used, matching the head dot array; an empty
                    // string skips the 0x1A frame.
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidString.isEmpty()) {
                        // Missing location or byte-type entries fall back to epc and single_byte.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            // Double-byte text must be hex digits only and at most 510 characters,
                            // which keeps the decoded data at 255 bytes or fewer, within the
                            // one-byte length field.
                            if (!rfidString.matches(rfidRegex) || rfidString.length() > 510) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand(2000);
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            // An odd length is padded with a trailing 0, so "ABC" becomes "ABC0"
                            // and decodes to two bytes.
                            if (rfidString.length() % 2 > 0) {
                                rfidString = rfidString + "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte:
                                // Each pair of hex characters becomes one byte.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            case single_byte:
                            default:
                                // Single-byte text is turned into hex and capped at 256 hex
                                // characters, or 128 bytes, before decoding. If the conversion is
                                // empty, the array stays null and no RFID frame is sent.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            ArrayList<byte[]> rfidByteList = new ArrayList<byte[]>();
                            rfidByteList.add(tempRfidString2Byte);
                            // responseType is resend here because it was reset before this label
                            // started.
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //发送失败，重新打印当前标签
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // Same retry as below: printIndex is not advanced, so this copy's RFID
                                // frame and bitmap are sent again.
                                continue;
                            }
                            // Any outcome other than resnull or error, such as wait or exit, goes
                            // on to the dot data; the reset readies the 0x1B loop.
                            responseType = ResponseType.resend;
                        }
                    }
                    //取第一个点阵字节数组信息
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    //开始发送数据
                    if (blockParamList != null && blockParamList.size() > 0) {
                        int labelHeight;
                        //每张标签打印高度
                        float verticalScale = CreateC18DotArray.verticalScale;
                        // Element 1 of the label rectangle is used for direction 0 or 2, element 0
                        // otherwise, scaled by the vertical factor. Rectangles are indexed by listIndex,
                        // while dot arrays are always read at index 0 and removed once every copy
                        // of an entry is done.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                        }
                        // Set when a block reply says exit; the remaining blocks are still sent
                        // and the stop is handled after the label.
                        boolean isPrinterRequestStop = false;
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            // Blocks go out in list order with a descending index, so three blocks
                            // carry 2, 1 and 0, and the last one sent carries 0.
                            int blockIndex = (blockParamList.size() - i - 1);
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // A wait reply is followed by status queries until it clears, and a
                            // resend from those queries counts as still waiting. A stop request
                            // here sends the cancel frame even if no label has been recorded as
                            // sent.
                            while (responseType == ResponseType.wait) {
                                if (operateHelper.isStopPrintThread()) {
                                    System.out.println("程序请求取消打印操作！");
                                    operateCancelCommand(2000);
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
                            if (responseType == ResponseType.exit) {
                                isPrinterRequestStop = true;
                            }
                            // No reply or an error abandons the remaining blocks; the label is
                            // retried below.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                break;
                            }
                            // Reset so the next block's send loop runs.
                            responseType = ResponseType.resend;
                        }
                        //发送失败，重新打印当前标签
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            // continue skips the printIndex increment, so the same copy is printed again.
                            // The next status check turns resnull back into resend.
                            continue;
                        }
                        // sendPrintNum moves only after every block of the label got a usable
                        // reply; 999 is reported once per label.
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                        operateHelper.callbackPrinterOperateInterface(999);
                        // A printer stop on the last label is not treated as a cancel:
                        // sendPrintNum then equals the total, so the job completes normally.
                        if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount()*operateHelper.getPrintCounts()) {
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand(2000);
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                    // An entry whose dot array list is null or empty also reaches here, so its
                    // copy counts without any frame, sendPrintNum update or 999 callback.
                    printIndex += 1;
                }

                //完成打印
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                // After all copies, the heads of the dot array and RFID queues are dropped
                // together so index 0 lines up with the next entry, and the wait count drops by
                // one.
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);

                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Reached only after every entry and copy has been handled without an early return.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
