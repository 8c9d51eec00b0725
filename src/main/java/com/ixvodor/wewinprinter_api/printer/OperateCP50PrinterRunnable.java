/*
 * Runs one print job as a Runnable, speaking a byte-frame protocol to the printer through the
 * operate helper. run waits for a connection, a free serial port and queued dot data. Then, for
 * each item and each copy, it does a status handshake, sends RFID data if there is any, then sends
 * the item's image blocks, and reports progress and results through the helper's callback. Each
 * frame is built by hand and sent by the helper. parsingResponseByteArray turns each reply into a
 * ResponseType, and every send loop repeats while that type is resend. The responseType field
 * carries the last reply state between run and operateShakeHandCommand, so the order of calls
 * decides what the next handshake does.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

class OperateCP50PrinterRunnable implements Runnable {
    /**
     * All I/O, settings, job flags, counters, queues and callbacks are reached through this
     * helper; in the shown code it is assigned only in the constructor.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateCP50PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        this.operateHelper = _operateHelper;
    }

    /**
     * 查询状态（握手）指令
     * */
    private enum PrintTaskState {
        search,//查询状态
        pause,//请求暂停
        restore,//请求恢复
        cancel//请求取消当前列表中未完成的打印任务
    }
    /**
     * Builds and sends the six-byte status frame and returns the raw reply unparsed;
     * parsingResponseByteArray copes with null or short arrays. Byte 4 selects the action: search
     * 0, pause 1, restore 2, cancel 3. The checksum is computed while its own slot is still zero,
     * then stored in the last byte. The send uses the four-argument form with 5000, the same form
     * operate1BCommand uses.
     */
    private byte[] operateShakeHand(OperateCP50PrinterRunnable.PrintTaskState printTaskState) {
        byte[] send10Byte = new byte[6];
        send10Byte[0] = ( byte ) 0x66;
        // Bytes 1 and 2 hold 6, the frame's length in bytes, with the second byte zero; the longer
        // frames write totals up to 255 in the same layout.
        send10Byte[1] = ( byte ) 0x06;
        send10Byte[2] = (byte) 0x00;
        send10Byte[3] = ( byte ) 0x10;
        switch (printTaskState) {
            case pause:
                send10Byte[4] = (byte) 0x01;
                break;
            case restore:
                send10Byte[4] = (byte) 0x02;
                break;
            case cancel:
                send10Byte[4] = (byte) 0x03;
                break;
            default:
                send10Byte[4] = (byte) 0x00;
                break;
        }
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        return operateHelper.sendMessage(send10Byte, 0, true,5000);

    }
    /**
     * resend, wait, pause and error keep the status loop in operateShakeHandCommand running;
     * success, exit and resnull end it.
     */
    private enum ResponseType {
        wait,//等待
        error,//错误
        pause, //已暂停
        resend, //重新发送命令
        exit, //退出
        success,//成功
        resnull//空白应答
    }
    /**
     * Shared between run and operateShakeHandCommand. It starts as resend, so the first restore
     * loop in run sends at least once. Its value when operateShakeHandCommand is entered decides
     * whether that method sends anything. Most send loops set it back to resend before their next
     * command.
     */
    private ResponseType responseType = ResponseType.resend;
    /**
     * Parsed reply: the type that drives the loops, and the mapped error code passed to the
     * callback. reError stays 0 unless a reply of 36 bytes or more sets it.
     */
    private class ResponseResult {
        private ResponseType responseType = ResponseType.success;//打印机应答结果类型
        private int reError = 0;//打印机反馈错误代码
    }

    /**
     * 解析打印机应答结果
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte) {
        // Decides by length first. Null or empty gives resnull, and so does 6 to 35 bytes with
        // byte 3 equal to 0x11. Any other reply under 36 bytes, including a non-empty one under 6
        // bytes, gives resend. Only replies of 36 bytes or more are decoded. For those, the low
        // six bits of byte 4 pick the error code from the table below. The top three bits of byte
        // 35 and bits 7 and 6 of byte 4 then choose the type in a fixed order of precedence.
        ResponseResult responseResult=new ResponseResult();
        if (reByte != null && reByte.length > 0) {
            if ((reByte.length >= 6) &&(reByte[3] == (byte) 0x11)&& (reByte.length < 36)) {
                responseResult.responseType=ResponseType.resnull;
            } else if (reByte.length < 36) {
                responseResult.responseType=ResponseType.resend;
            } else {
                int reError = 0;
                // Bits 6 and 7 are masked off here because they are the wait and resend flags
                // tested below; for example, 0x83 gives status 3 and code 15 with the wait flag
                // set.
                switch (reByte[4] & 0x3F) {
                    case 0:
                        reError = 0;//成功/正常
                        break;
                    case 1:
                        reError = 17;//主板内存空间不够
                        break;
                    case 2:
                        reError = 7;//碳带异常
                        break;
                    case 3:
                        reError = 15;//标签检测异常
                        break;
                    case 4:
                        reError = 19;//切刀盖未关闭
                        break;
                    case 5:
                        reError = 20;//卡纸
                        break;
                    case 6:
                        reError = 40;//参数错误/无效指令
                        break;
                    case 7:
                        reError = 21;//标签尾部卡住
                        break;
                    case 8:
                        reError = 29;//标签粘连
                        break;
                    case 9:
                        reError = 24;//写RFID芯片有问题或写入失败
                        break;
                    case 10:
                        reError = 22;//无标签/未检测到标签
                        break;
                    case 11:
                        reError = 12;//开壳
                        break;
                    case 12:
                        reError = 27;//主板故障，打印头或打印头排线未完全插好
                        break;
                    case 13:
                        reError = 37;//打印头未上压
                        break;
                    case 14:
                        reError = 38;//打印头未下压
                        break;
                    case 15:
                        reError = 39;//设置加热温度过高
                        break;
                    case 16:
                        // Status 16 returns at once with type exit and code 0, so byte 35 and the
                        // flag bits are never examined for it.
                        responseResult.responseType=ResponseType.exit;
                        return  responseResult;
                    default:
                        reError = 35;//打印机反馈状态未知
                        break;
                }
                responseResult.reError=reError;
                // Shifting the unsigned value right by 5 keeps its top three bits, 0 to 7; only 1
                // and 3 are acted on. A 1 means pause only when the error code is 0. So 0x20 in
                // byte 35 together with status 2 falls through to the flag and error checks
                // instead.
                byte tempByte = (byte) ((reByte[35] & 0xFF) >> 5);
                if (tempByte == (byte) 0x01 && reError == 0) {
                    responseResult.responseType=ResponseType.pause;
                } else if (tempByte == (byte)0x03) {
                    responseResult.responseType=ResponseType.exit;
                } else if ((reByte[4] & 0x80) >> 7 == (byte) 0x01) {
                    responseResult.responseType=ResponseType.wait;
                } else if ((reByte[4] & 0x40) >> 6 == (byte) 0x01) {
                    responseResult.responseType=ResponseType.resend;
                } else if (reError != 0) {
                    responseResult.responseType=ResponseType.error;
                } else {
                    responseResult.responseType=ResponseType.success;
                }

            }
        }
        else
        {
            responseResult.responseType=ResponseType.resnull;
        }
        return  responseResult;
    }

    /**
     * 具体的查询状态（握手）指令
     * */
    private void operateShakeHandCommand() {
        // Polls printer status before each copy and carries out program pause and resume requests.
        // It loops while the reply is resend, pause, error or wait, and ends on success, exit,
        // resnull or a program stop. An exit left in the field returns at once, and a resnull is
        // turned into resend so a blank reply gets another query. If the field holds success on
        // entry, the loop body does not run and nothing is sent.
        if(responseType == ResponseType.exit)
            return;

        if(responseType == ResponseType.resnull)
            responseType = ResponseType.resend;
        // Holds the code last passed to the callback in this call, so a code is reported only when
        // it changes: error replies with codes 7, 7, 15 report 7 once, then 15.
        int reError=0;
        byte[] rebyte;
        ResponseResult responseResult;
        while (responseType == ResponseType.resend||responseType == ResponseType.pause||responseType == ResponseType.error||responseType == ResponseType.wait) {
            // A program stop leaves the loop with the field unchanged; run tests the stop flag
            // right after this call returns.
            if (operateHelper.isStopPrintThread())
                break;
            // A program pause not yet passed on: auto-pause is set first, so this branch runs once
            // per request, then pause is sent until the reply is not resend.
            if(operateHelper.isPausePrintThread()&&!operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType=responseResult.responseType;
                }
            }
            // Resume mirrors the pause branch with the restore action. reError is cleared unless
            // the restore reply was an error, so a fault still present after resuming is reported
            // again by the change check below.
            if(!operateHelper.isPausePrintThread()&&operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType=responseResult.responseType;
                }
                if(responseType != ResponseType.error)
                    reError=0;
            }
            rebyte = operateShakeHand(PrintTaskState.search);
            responseResult = parsingResponseByteArray(rebyte);
            responseType=responseResult.responseType;

            // An error reply sets auto-pause. If the program itself is not paused, the next pass
            // then sends a restore before querying again.
            if(responseType == ResponseType.error)
                operateHelper.setPrinterAutoPause(true);

            // A printer-side pause is reported through the callback only when neither the program
            // nor this class had paused. Setting auto-pause afterwards makes the next pass send a
            // restore if the program is not paused.
            if(responseType == ResponseType.pause) {
                if(!operateHelper.isPausePrintThread()&&!operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // Success ends the loop. When the program had paused and auto-pause is set, the
            // printer's resume is reported through the callback; auto-pause and the reported code
            // are then cleared.
            if(responseType == ResponseType.success) {
                if(operateHelper.isPausePrintThread()&&operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError=0;
            }
            if(reError!=responseResult.reError)
            {
                reError=responseResult.reError;
                if(reError!=0)
                {
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }

    /**
     * 具体的请求取消当前列表中未完成的打印任务指令
     * */
    private void operateCancelCommand() {
        // Sends the cancel action only while the helper reports the job as stopping, repeating
        // until the reply is not resend. The local responseType shadows the field, so the field
        // keeps the value it had before the cancel.
        if(operateHelper.isStoppingPrintThread())
        {
            byte[] rebyte;
            ResponseResult responseResult;
            ResponseType responseType=ResponseType.resend;
            while (responseType==ResponseType.resend) {
                rebyte = operateShakeHand(PrintTaskState.cancel);
                responseResult = parsingResponseByteArray(rebyte);
                responseType=responseResult.responseType;
            }
        }
    }

    /**
     * 具体的设置RFID数据指令
     * */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Builds the RFID write frame: 4 header bytes (0x66, two length bytes, command 0x1A), then
        // for each array a location byte, a length byte and the data, then one checksum byte.
        // sendByteTotalLength excludes the checksum, so the array is one byte longer and the
        // checksum lands in its last slot. For one 12-byte array the segment is 14 bytes, the
        // total 18 and the frame 19 bytes.
        int sendByteTotalLength = 4;
        ArrayList<byte[]>rfidSendByteList=new ArrayList<>();
        for (byte[] rfidByte :rfidByteList) {
            sendByteTotalLength += rfidByte.length + 2;
            byte[] tempByteArray = new byte[rfidByte.length + 2];
            int tempByteIndex = 0;
            byte storageLocation=0;
            // Every segment gets the same location code: epc 1, tid 2, user 3, reserved 0, any
            // other value 1.
            switch (rfidStorageLocation) {
                case epc:
                    storageLocation=1;
                    break;
                case tid:
                    storageLocation=2;
                    break;
                case user:
                    storageLocation=3;
                    break;
                case reserved:
                    storageLocation=0;
                    break;
                default:
                    storageLocation=1;
                    break;
            }
            tempByteArray[tempByteIndex++]=storageLocation;
            // Only the low eight bits of the data length are written, so a 256-byte array would be
            // sent with length 0.
            tempByteArray[tempByteIndex++]=(byte)(rfidByte.length & 0xFF);
            for (byte tempByte :rfidByte) {
                tempByteArray[tempByteIndex++]=tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength+1];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = (byte) 0x66;
        // The length written covers the whole frame, checksum included. Above 255 the helper's two
        // bytes are written in reverse order; otherwise its first byte is followed by a zero. The
        // status frame and operate1BCommand use the same layout.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength + 1));
        if (sendByteTotalLength + 1 > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = (byte) 0x00;
        }

        send1AByte[tempByteIndex++] = (byte) 0x1A;
        for (byte[] tempByteArray :rfidSendByteList) {
            for (byte tempByte :tempByteArray) {
                send1AByte[tempByteIndex++]=tempByte;
            }
        }
        // The checksum is computed over the finished frame while its last slot is still zero.
        send1AByte[sendByteTotalLength] = operateHelper.getCheckNum(send1AByte);

        // Sent with the two-argument form of sendMessage, unlike the status and block frames.
        return operateHelper.sendMessage(send1AByte, 0);
    }
    /**
     * 具体的设置标签信息指令
     * */
    private byte[] operate1BCommand(byte[] blockBytes,int blockIndex,int blockLines, int labelHeight) {
        // Builds one image-block frame. The 17 fixed bytes are: the 4-byte header with command
        // 0x1B, a darkness byte, a thickness/save byte, two bytes of total copies, two of current
        // copy number, a constant 0x01, two of label height, two of block line count, the block
        // index and a zero byte. The block data and a checksum follow. With 100 data bytes the
        // frame is 118 bytes and the checksum sits at index 117.
        int sendByteTotalLength = 17 + blockBytes.length;
        byte[] send1BByte = new byte[sendByteTotalLength + 1];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = (byte) 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength + 1));
        if (sendByteTotalLength + 1 > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }

        send1BByte[tempByteIndex++] = (byte) 0x1B;
        // Darkness fills the low five bits. A positive value is masked to 0 to 31, so 40 becomes 8
        // and 32 becomes 0; zero or a negative value gives 0x1F.
        int tempDarkness = operateHelper.getDarkness();
        if (tempDarkness > 0) {
            tempDarkness = tempDarkness & 0x1F;
        } else {
            tempDarkness = 0x1F;
        }
        byte darkness;
        // The top three bits come from the label setup. A non-negative ddf gap forces 0x20;
        // otherwise translucent gives 0x00, blackmark 0x40, ddf 0x20 and any other type 0xE0.
        // Darkness 10 on blackmark with a negative gap gives 0x4A.
        if (operateHelper.getDdfGap() >= 0) {
            darkness = (byte) (0x20 | tempDarkness);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    darkness = (byte) tempDarkness;
                    break;
                case blackmark:
                    darkness = (byte) (0x40 | tempDarkness);
                    break;
                case ddf:
                    darkness = (byte) (0x20 | tempDarkness);
                    break;
                default:
                    darkness = (byte) (0xE0 | tempDarkness);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = darkness;
        // Thickness takes bits 0 to 2, with a negative mode giving 7, and label-save sets bit 3:
        // mode 2 with save gives 0x0A.
        int tempThickMode = operateHelper.getCardThickMode();
        byte cardThickMode;
        if (tempThickMode >= 0) {
            cardThickMode = (byte) (tempThickMode & 0x07);
        } else {
            cardThickMode = 0x07;
        }
        byte labelSave = 0;
        if (operateHelper.getLabelSave()) {
            labelSave = 0x08;
        }
        send1BByte[tempByteIndex++] = (byte) (cardThickMode | (labelSave & 0x08));
        // Total copies in the job, items times copies per item; 4 items of 100 copies gives 400,
        // which takes the two-byte branch.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }
        // run sets currPrintNum before sending any block of a copy, so every block of that copy
        // carries the same number.
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = currNumTemp[1];
            send1BByte[tempByteIndex++] = currNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = currNumTemp[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }
        send1BByte[tempByteIndex++] = (byte) 0x01;

        // labelHeight arrives already scaled by run and is encoded like the other two-byte fields.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }
        // Only the low eight bits of blockIndex are sent; run counts it down so the last block of
        // a copy carries 0.
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);
        send1BByte[tempByteIndex++] = (byte) 0x00;
        for(byte b:blockBytes)
        {
            send1BByte[tempByteIndex++]=b;
        }
        send1BByte[sendByteTotalLength] = operateHelper.getCheckNum(send1BByte);
        return operateHelper.sendMessage(send1BByte, 0, true,5000);
    }

    @Override
    public void run() {
        // Every return path, and the catch, passes a result to the callback before leaving. 777 is
        // passed on each program stop, and -1 on exit or blank replies, an ended producer thread
        // or a printer exit mid-job. Named helper codes cover setup and content faults, and 0 is
        // passed when all items are done. Before any frame is sent, the connection, a running
        // connection check and the serial port are tested in that order, then queued dot data is
        // awaited.
        try {
            int checkNums=0;
            // Up to ten polls 100 ms apart, about one second, before the connection error is
            // reported; a stop request is checked before the count on each poll.
            while (!operateHelper.isConnected())
            {
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                else if(checkNums>=10)
                {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                ++checkNums;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // No time limit here: it waits in 10 ms steps for as long as the helper reports a
            // connection check, leaving early only on a program stop.
            while (operateHelper.isCheckingConnection())
            {
                if(operateHelper.isStopPrintThread())
                {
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
            if (operateHelper.isSerialWorking())
            {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            // The job cannot start until the dot-array producer has queued at least one item;
            // meanwhile the progress title and message show the waiting state.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount()<=0) {
                if(operateHelper.isStopPrintThread())
                {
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
            byte[] rebyte;
            ResponseResult responseResult;
            // Sends restore until the reply is not resend. An exit result ends the job at the
            // first copy, because operateShakeHandCommand returns at once on exit. A success
            // result means the first operateShakeHandCommand call sends nothing, since it loops
            // only on resend, pause, error or wait.
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                responseResult = parsingResponseByteArray(rebyte);
                responseType=responseResult.responseType;
            }
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());//刷新按钮状态
            }
            // The outer loop walks items and the inner loop the copies of each; printIndex starts
            // at 1 and is stepped back to retry a copy after a blank or error reply.
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++) {
                    operateShakeHandCommand();
                    // An exit or resnull left by the status loop ends the job with -1, and no
                    // cancel frame is sent, unlike the program-stop path below.
                    if(responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if(responseType == ResponseType.resnull)
                            System.out.println("打印机无应答！");
                        else
                            System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel frame is sent only if at least one copy has been fully sent;
                        // operateCancelCommand also requires the helper's stopping flag.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();//发送取消
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Resetting to resend makes the next send loop, for RFID or the first block,
                    // send at least once.
                    responseType = ResponseType.resend;
                    // Copy numbers run from 1 across the whole job: with 3 copies per item, item
                    // listIndex = 1, copy printIndex = 2 is number 5.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                    // On the last copy of the job, for example copy 6 of 2 items times 3, with
                    // nothing paused, the pause and cancel buttons are hidden.
                    int remainingLabelCount = operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum();
                    if (remainingLabelCount <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();//隐藏暂停、取消按钮
                    }
                    // Waits until the producer has an item counted and a non-empty dot list. If
                    // the producer reports its queue ended first, the job ends with -1, after a
                    // cancel when copies were already sent.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();//发送取消
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()) {
                            //线程已终止
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();//发送取消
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
                    // An RFID printer treats the item as empty only when it has neither RFID
                    // strings nor dot data; other printers need dot data.
                    boolean hasPrintContent = true;
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    } else if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        hasPrintContent = false;
                    }
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();//发送取消
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);//正在打印
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    //设置RFID数据
                    String rfidString = "";
                    // The head string belongs to the current item; an empty queue or an empty
                    // string skips the RFID frame entirely.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidString.isEmpty()) {

                        ArrayList<byte[]> rfidByteList = new ArrayList<>();
                        // Without a queued location or byte type, the defaults are epc and
                        // single_byte.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        byte[] tempRfidString2Byte = null;
                        //如果是双字节，不需要转16进制字符串
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte data must already be hex digits, at most 510 of them,
                            // that is 255 bytes, which fits the one-byte length in
                            // operate1ACommand. Anything else ends the job with Print_Rfid_Error.
                            // An odd count is padded with a trailing 0, so ABC becomes ABC0 and
                            // two bytes.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex) || rfidString.length() > 510) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();//发送取消
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if (rfidString.length() % 2 > 0) {
                                rfidString = rfidString + "0";
                            }
                        }
                        switch (rfidStorageByteType) {
                            case double_byte:
                                // Each pair of hex characters becomes one byte, so the array is
                                // exactly half the string length.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                // Other byte types convert the text through toHexString and keep
                                // at most the first 256 hex characters before turning them into
                                // bytes. An empty hex string leaves the array null, and no RFID
                                // frame is sent.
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
                            rfidByteList.add(tempRfidString2Byte);

                            // The frame is rebuilt and sent until the reply is not resend. On a
                            // blank or error reply, printIndex-- undoes the coming increment and
                            // continue goes back to the status handshake. Any other reply,
                            // including wait or exit, counts as accepted, and the blocks follow.
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType=responseResult.responseType;
                            }
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                printIndex--;
                                continue;
                            } else {
                                responseType = ResponseType.resend;
                            }
                        }
                    }

                    //设置打印点阵
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList=operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // Blocks come from the head item's first entry. If it is null or empty,
                    // nothing is sent for this copy, no 999 callback follows and the sent count is
                    // not updated.
                    if(blockParamList!=null&&blockParamList.size()>0) {
                        float verticalScale = CreateCP50DotArray.verticalScale;
                        int labelHeight;
                        // Print direction 0 or 2 takes element 1 of the item's label rectangle,
                        // and any other direction element 0, scaled by the vertical scale before
                        // MathFloat.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                        }
                        ixvodorPrinterByteArrayHelper blockParam=null;
                        boolean isPrinterRequestStop=false;
                        int blockIndex;
                        // Blocks go out in list order with blockIndex counting down, so three
                        // blocks carry 2, 1, 0.
                        for (int i=0;i<blockParamList.size();i++) {
                            blockParam=blockParamList.get(i);
                            blockIndex=blockParamList.size()-i-1;
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1BCommand(blockParam.getByteArray(),blockIndex,blockParam.getHeight(),labelHeight);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType=responseResult.responseType;
                            }
                            // A wait reply is polled with status queries until it changes, and a
                            // resend reply there counts as still waiting. A program stop during
                            // the wait sends a cancel without the sent-copies check used
                            // elsewhere.
                            while (responseType == ResponseType.wait) {
                                if (operateHelper.isStopPrintThread()) {
                                    System.out.println("程序请求取消打印操作！");
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                rebyte = operateShakeHand(PrintTaskState.search);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType=responseResult.responseType;
                                if(responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait ;
                                }
                            }
                            // A printer exit is only noted here; the remaining blocks of the copy
                            // are still sent, because the else branch below sets resend for them.
                            if(responseType == ResponseType.exit) {//打印机请求取消打印操作
                                isPrinterRequestStop=true;
                            }
                            // A blank or error reply abandons this copy. printIndex is stepped back, so
                            // the for loop retries the same copy from its first block, with RFID
                            // data sent again.
                            if (responseType == ResponseType.resnull||responseType == ResponseType.error) {
                                printIndex--;
                                break;
                            } else
                                responseType = ResponseType.resend;
                        }
                        // A completed copy sets the sent count to the same number as currPrintNum
                        // and passes 999 to the callback. If the printer asked to exit and copies
                        // remain, a cancel frame is sent and the job ends with -1; on the last
                        // copy the job finishes normally.
                        if (responseType != ResponseType.resnull&&responseType != ResponseType.error) {
                            operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            operateHelper.callbackPrinterOperateInterface(999);
                            if (isPrinterRequestStop&&operateHelper.getSendPrintNum()<operateHelper.getPrintListCount() *operateHelper.getPrintCounts()  ) {
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                // Each item's dot data, RFID string, byte type and location sit at the head of
                // their queues. All four are removed together once every copy of item listIndex is done,
                // and printWaitCount drops by one. The label rectangle list is instead indexed by
                // listIndex.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);//删除已打印数据
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);//删除RFID数据
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);//删除RFID数据
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);//删除RFID数据
                }
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Reached once every item's copies are done; 0 goes to the callback before the
            // completion line is printed.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex){
            // Any exception from sending, parsing or the queues ends the job with OperateError;
            // the message is printed, and no cancel frame is sent.
            System.out.println("发送打印操作指令异常，原因："+ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }

    }

}
