/*
 * Runs one print job against a label printer over a byte protocol, meant to be driven as a
 * Runnable on its own thread. run waits for a connection, a finished handshake, a free serial port
 * and queued dot-array data, then sends a restore handshake and walks every list entry and copy.
 * For each label it polls printer state through operateShakeHandCommand, optionally writes RFID
 * data with command 26, then sends each bitmap block with command 27 and polls while the printer
 * reports the wait state. Every reply passes through parsingResponseByteArray, whose outcome is
 * kept in the shared responseType field that drives all the retry loops. Progress and results go
 * back through operateHelper callbacks, and the head entries of the dot-array queues are removed
 * after each list entry is done.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * All job settings, pause and stop flags, the serial link and the dot-array queues come from the
 * helper passed in, so this object itself holds only the last parsed response state.
 */
class OperateTP60PrinterRunnable implements Runnable {

    /**
     * Source of job settings and pause/stop flags, holder of the print counters and the auto-pause
     * flag written here, channel for every packet sent, and target of every result callback.
     */
    private ixvodorPrinterOperateHelper operateHelper;//打印任务实现类

    //响应状态
    private enum ResponseType
    {
        /**
         * Outcomes of one parsed reply: wait means bit 7 of byte 4 is set and the caller keeps
         * polling; error means a nonzero mapped code; pause means state 1 with no error; resend
         * means a short reply or bit 6 set, so the same packet goes again; exit means code 16 or
         * state 3; success means none of these; resnull means no reply, or a short reply whose
         * byte 3 is 17.
         */
        wait,
        error,
        pause,
        resend,
        exit,
        success,
        resnull,
    }

    /**
     * Starts as resend so run's first restore loop sends at least once. It then carries the last
     * outcome between run and operateShakeHandCommand, and run resets it to resend before each new
     * packet so the next send loop fires.
     */
    private ResponseType responseType = ResponseType.resend;

    //握手状态
    private enum PrintTaskState
    {
        /**
         * Handshake action; operateShakeHand writes it as parameter byte 0 for search, 1 for
         * pause, 2 for restore and 3 for cancel.
         */
        search,
        pause,
        restore,
        cancel,
    }

    /**
     * Pairs a parsed outcome with the mapped error code; a new instance starts as success with
     * code 0, and parsingResponseByteArray sets the outcome on every path but the code only for
     * full-length replies.
     */
    private class ResponseResult
    {
        private ResponseType responseType = ResponseType.success;//响应状态

        private int reError = 0;//错误代码
    }

    //类的构造方法
    public OperateTP60PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper)
    {
        operateHelper = _operateHelper;
    }


    //发送打印握手指令
    private byte[] operateShakeHand(PrintTaskState printTaskState)
    {
        // Fixed 6-byte handshake packet; bytes 1 and 2 carry the length 6 as low and high byte,
        // the same two-byte length field that commands 26 and 27 fill in.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = (byte) 0x66; //命令包头
        send10Byte[1] = (byte) 0x06;//长度
        send10Byte[2] = (byte) 0;//第2个字节固定的
        send10Byte[3] = (byte) 0x10;//命令编号
        // Search is the default branch, so any state other than pause, restore or cancel sends
        // parameter 0.
        switch (printTaskState)
        {
            case pause:
                send10Byte[4] = (byte) 1;//参数设置0x01：暂停打印 0x02：恢复打印 0x03：取消打印
                break;
            case restore:
                send10Byte[4] = (byte) 2;
                break;
            case cancel:
                send10Byte[4] = (byte) 3;
                break;
            default://search
                send10Byte[4] = (byte) 0;//查询打印状态无参数设置（置0）
                break;
        }
        // The checksum is computed over the whole array while its last slot still holds 0, the
        // same order used for commands 26 and 27.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);//校验和

        // Uses the four-argument sendMessage with true and 5000, as command 27 does; the raw reply
        // goes back and each caller parses it with parsingResponseByteArray.
        byte[] reByte = operateHelper.sendMessage(send10Byte, 0, true, 5000);

        return reByte;
    }

    //打印过程中查询打印状态
    private void operateShakeHandCommand()
    {
        // exit is sticky here: once a reply asked to stop, no query is sent and run then reports
        // the stop with -1.
        if (responseType == ResponseType.exit)
        {
            return;
        }

        // A missing reply from the previous step gets one more query instead of an immediate
        // failure; if that query also gets no reply, the loop ends and run aborts with -1.
        if (responseType == ResponseType.resnull)
        {
            responseType = ResponseType.resend;//等待打印机响应初始化
        }

        byte[] rebyte;

        ResponseResult responseResult;

        int reError = 0;

        // Polls until the printer reports success, exit or no reply, or until the app asks to
        // stop. If the state is already success or exit on entry the body is skipped and no query
        // is sent. reError is local, so error callbacks only fire on changes seen within this one
        // call.
        while ((responseType == ResponseType.resend
                || responseType == ResponseType.pause
                || responseType == ResponseType.error
                || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread())
        {
            // App pause requested but the printer not yet held: the flag is set first so later
            // passes do not repeat this branch, and the pause packet is resent until the reply is
            // something other than resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
            {
                System.out.println("程序请求暂停打印操作！");

                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;//暂停命令初始化
                while (responseType == ResponseType.resend)
                {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }

            // Mirror case: the app cleared its pause while the printer is still held, so restore
            // is sent until acknowledged; unless that ended in error the remembered code is
            // cleared, so a recurring error is reported again.
            if ((!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()))
            {
                System.out.println("程序请求恢复打印操作！");

                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;//恢复命令初始化
                while (responseType == ResponseType.resend)
                {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                if (responseType != ResponseType.error)
                    reError = 0;
            }

            // One status query per pass; its outcome decides whether the loop keeps polling.
            rebyte = operateShakeHand(PrintTaskState.search);
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;

            // An error marks the printer as held, so a later success with the app's pause flag set
            // is treated as the printer resuming from its own side.
            if (responseType == ResponseType.error)
            {
                operateHelper.setPrinterAutoPause(true);
            }

            // A pause reported by the printer itself, neither requested by the app nor already
            // held, is forwarded once as Printer_Pause; setting the held flag afterwards stops
            // later pause replies from repeating the callback.
            if (responseType == ResponseType.pause)
            {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }

            // Success while both the app's pause flag and the held flag are set means the printer
            // resumed on its own, so Printer_Restore goes to the app; any success also clears the
            // held flag and the remembered code.
            if (responseType == ResponseType.success)
            {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;//恢复状态就清除错误代码
            }

            // Reports each new nonzero code once: replies with codes 17, 17, 0, 17 give callbacks
            // for the first 17 and the last one, since the 0 resets the remembered value.
            if (reError != responseResult.reError)
            {
                reError = responseResult.reError;
                if (reError != 0)
                {
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }

    }

    //发送打印过程中取消打印指令
    private void operateCancelCommand()
    {
        byte[] rebyte;

        ResponseResult responseResult;

        // Cancel is sent only while the helper reports a stop in progress. The loop repeats only
        // on resend, so no reply ends it after one try, and the local variable shadows the field,
        // leaving the shared state untouched.
        if (operateHelper.isStoppingPrintThread())
        {
            ResponseType responseType = ResponseType.resend;

            while (responseType == ResponseType.resend)
            {
                rebyte = operateShakeHand(PrintTaskState.cancel);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
        }
    }


    //发送RFID命令字
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation)
    {
        // Fixed part is 5 bytes: header, two length bytes, command byte and checksum. Each RFID
        // item adds a location byte, a length byte and its data, so one 12-byte EPC item gives 5 +
        // 12 + 2 = 19 bytes.
        int sendByteTotalLength = 5;  //命令总长度
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        byte[] tempByteArray;
        for (byte[] rfidByte : rfidByteList)
        {
            sendByteTotalLength += rfidByte.length + 2;
            byte storageLocation;
            tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;

            // Location codes are epc 1, tid 2, user 3 and 0 otherwise; the value depends only on
            // the argument, so every item in one call carries the same location.
            switch (rfidStorageLocation)
            {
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
                    storageLocation = 0;
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low 8 bits of each item length are written.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xff);

            for (byte tempByte : rfidByte)
            {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }


        // Layout is header, length low, length high, command 26, the items in list order, then the
        // checksum in the last slot; the 19-byte example reads 66 13 00 1A 01 0C, twelve data
        // bytes, checksum.
        byte[] send1AByte = new byte[sendByteTotalLength];

        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66; //命令包头
        // The helpers turn the length into a byte array; above 255 element 1 is written as the low
        // byte and element 0 as the high byte, otherwise element 0 is the low byte and the high
        // byte is 0.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255)
        {
            //命令长度（低字节）
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            //命令长度（高字节）
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else
        {
            //命令长度（低字节）
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            //命令长度（高字节）
            send1AByte[tempByteIndex++] = (byte) 0;
        }
        //命令编号
        send1AByte[tempByteIndex++] = (byte) (26 & 0xff);

        // Copies the prepared items back to back; the index ends on the checksum slot because the
        // total counted exactly these bytes.
        for (byte[] rfidByte : rfidSendByteList)
        {
            for (byte tempByte : rfidByte)
            {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }

        //校验和
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        // Sent with the two-argument sendMessage, unlike the handshake and command 27.
        byte[] reByte = operateHelper.sendMessage(send1AByte, 0);

        return reByte;
    }

    //发送打印过程中打印指令
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex,
                                    int blockLines,
                                    int labelHeight)
    {
        //命令头（1字节）+长度（2字节）+命令编号（1字节）+参数（13字节）+数据（n字节）+校验和（1字节）
        int sendByteTotalLength = 17 + blockBytes.length + 1;

        // The 17 bytes before the data are header 1, length 2, command 1 and 13 parameter bytes:
        // mode/darkness, cut/save, copies 2, current number 2, group count 1, label height 2,
        // block height 2, block index 1, block group 1. With 1000 data bytes the packet is 1018
        // bytes.
        byte[] send1BByte = new byte[sendByteTotalLength];

        int tempByteIndex = 0;

        send1BByte[tempByteIndex++] = 0x66; //命令包头

        //命令总长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Same two-byte length rule as command 26; 1018 is above 255, so both helper bytes are
        // used, low byte first.
        if (sendByteTotalLength > 255)
        {
            //命令长度（低字节）
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            //命令长度（高字节）
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else
        {
            //命令长度（低字节）
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            //命令长度（高字节）
            send1BByte[tempByteIndex++] = (byte) 0;
        }
        //命令编号
        send1BByte[tempByteIndex++] = (byte) (27 & 0xff);


        //1、打印浓度（0-31）<=0则默认31
        //2、探头5探1
        //3、0普通打印模式，1贴标模式
        //4、打印模式（0热敏，1热转印）
        int tempDarkness = operateHelper.getDarkness();
        // A positive darkness keeps its low 5 bits, so 10 stays 10; zero or a negative value falls
        // back to 31.
        if (tempDarkness > 0)
        {
            tempDarkness = (tempDarkness & 0x1f);
        } else
        {
            tempDarkness = 31;
        }

        byte tempDarknessByte;

        // The top 3 bits carry the mode. A non-negative ddf gap always forces 0x20 whatever the
        // clearance type, so darkness 10 becomes 0x2A.
        if (operateHelper.getDdfGap() >= 0)
        {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        } else
        {
            // With a negative ddf gap the clearance type picks the bits: darkness 10 becomes 0x4A
            // for blackmark, 0xEA for none, 0x2A for ddf and 0x0A for any other type.
            switch (operateHelper.getLabelClearanceType())
            {
                case blackmark:
                    tempDarknessByte = (byte) (tempDarkness | 0x40);//打印浓度+黑标+贴标模式
                    break;
                case none:
                    tempDarknessByte = (byte) (tempDarkness | 0xe0);//打印浓度
                    break;
                case ddf:
                    tempDarknessByte = (byte) (tempDarkness | 0x20);//不使用，默认KK模式
                    break;
                default:
                    tempDarknessByte = (byte) tempDarkness;//打印浓度+KK模式
                    break;
            }
        }

        //打印浓度（0-31）
        send1BByte[tempByteIndex++] = tempDarknessByte;

        //1、0=不切刀，1=每张切刀，2=前3标签切刀，3=前5标签切刀，4=前7标签切刀，5=前10标签切刀，6=喷码过程切刀（使用条件：标签无间隙）
        int labelCutType = operateHelper.getLabelCutType();
        // A non-negative cut type keeps its low 3 bits; a negative value becomes 7.
        if (labelCutType >= 0)
        {
            labelCutType = (labelCutType & 0x07);
        } else
        {
            labelCutType = 7;
        }

        //2、1=每次打印完成后走纸到打印位置，既保存下一次打印起始位置，0=不保存起始位置
        int labelSave;

        // The save flag occupies bit 3, value 8.
        if (operateHelper.getLabelSave())
        {
            labelSave = 8;
        } else
        {
            labelSave = 0;
        }

        // Save and cut share one byte: save on with cut type 1 gives 8 | 1 = 9, save off with a
        // negative cut type gives 7.
        send1BByte[tempByteIndex++] = (byte) (labelSave & 8 | labelCutType);

        //发送条码份数（低字节）
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // Total copies are list entries times copies each, e.g. 3 × 100 = 300, which needs both
        // bytes; up to 255 the high byte is 0.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255)
        {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            //发送条码份数（高字节）
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else
        {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            //发送条码份数（高字节）
            send1BByte[tempByteIndex++] = (byte) (0 & 0xff);
        }
        //当前打印条码序号（第V1次循环打印）（低字节）
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // Current label number as set by run through setCurrPrintNum just before this label,
        // encoded the same low/high way.
        if (operateHelper.getCurrPrintNum() > 255)
        {
            send1BByte[tempByteIndex++] = currNumTemp[1];
            //当前打印条码序号（第V1次循环打印）（高字节）
            send1BByte[tempByteIndex++] = currNumTemp[0];
        } else
        {
            send1BByte[tempByteIndex++] = currNumTemp[0];
            //当前打印条码序号（第V1次循环打印）（高字节）
            send1BByte[tempByteIndex++] = (byte) (0 & 0xff);
        }
        //设置一组数据发送总数量（1个数据组同时进行打印）
        send1BByte[tempByteIndex++] = 1;

        //标签高度（dot）（低字节）
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // Label height in dots, computed by run from the current label rectangle and the vertical
        // scale.
        if (labelHeight > 255)
        {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            //标签高度（dot）（高字节）
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else
        {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            //标签高度（dot）（高字节）
            send1BByte[tempByteIndex++] = (byte) (0 & 0xff);
        }
        //本块数据高度（dot）（低字节）
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // Height of this block alone, taken by run from the block's getHeight.
        if (blockLines > 255)
        {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            //本块数据高度（dot）（高字节）
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else
        {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            //本块数据高度（dot）（高字节）
            send1BByte[tempByteIndex++] = (byte) (0 & 0xff);
        }


        //发送数据块组第0个数据
        //本块高度（dot）的部分数据块号,要打印的块=1且未打印的块=0
        //需要从大到小发送
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xff);
        //块组号(BYTE型:0代表第1个块组；1：第2个块组)
        send1BByte[tempByteIndex++] = 0;

        //数据
        for (byte tempByte : blockBytes)
        {
            // Data follows the 17 header and parameter bytes, so after this loop the index sits on
            // the checksum slot.
            send1BByte[tempByteIndex++] = tempByte;
        }

        //校验和
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        // Same send form as the handshake; the caller parses the raw reply.
        byte[] reByte = operateHelper.sendMessage(send1BByte, 0, true, 5000);

        return reByte;
    }


    /**
     * @param reByte   打印机响应内容
     * @brief 解析打印机响应内容
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte)
    {
        // Checks run from missing reply, to short reply, to the code in byte 4, to the state bits
        // in byte 35; a code of 16 returns before the state bits are read.
        ResponseResult responseResult = new ResponseResult();

        //打印机无响应
        if (reByte == null || reByte.length <= 0)
        {
            // No reply at all; each send loop in run stops on this, and run then decides whether
            // to retry the label or abort.
            responseResult.responseType = ResponseType.resnull;
            return responseResult;
        }

        //响应长度不足
        if (reByte.length < 36)
        {   //打印机高频繁闪灯的软件复位 66 06 00 11 xx
            // A full status reply is at least 36 bytes. A shorter one whose byte 3 is 17 is
            // treated like no reply; any other short reply, including one under 6 bytes, asks for
            // the packet to be sent again.
            if (reByte.length >= 6 && reByte[3] == 17)
            {
                responseResult.responseType = ResponseType.resnull;
            } else {
                responseResult.responseType = ResponseType.resend;
            }
            return responseResult;
        }

        //打印机响应
        int reError = 0;

        //错误码及参数设置
        switch (reByte[4] & 0x3F)
        {
            // The low 6 bits of byte 4 hold the printer's code, mapped to the helper's error
            // numbers; 16 returns exit at once with code 0, 0 means no error and any unlisted
            // value maps to 35. Byte 4 = 0x81 masks to 0x01, giving code 17.
            case 16:
                responseResult.responseType = ResponseType.exit;
                return responseResult;
            case 1:
                //长进纸错误，无法检测到黑标或间隙
                reError = 17;
                break;
            case 2:
                //短进纸错误，黑标或间隙纸组长度错误
                reError = 7;
                break;
            case 3:
                //没贴标检测保留预留
                reError = 15;
                break;
            case 4:
                //有贴标检测保留预留
                reError = 19;
                break;
            case 5:
                //机械错误
                reError = 20;
                break;
            case 6:
                //内存错误
                reError = 40;
                break;
            case 7:
                //打印位图宽度大于卷标纸的宽
                reError = 21;
                break;
            case 8:
                //传送打印出错
                reError = 29;
                break;
            case 9:
                //传送命令出错
                reError = 24;
                break;
            case 10:
                //传送命令字节数错
                reError = 22;
                break;
            case 11:
                //无标签,打印头已打开
                reError = 12;
                break;
            case 12:
                //机内CRC校验错
                reError = 27;
                break;
            case 13:
                //RFID写入超时错误
                reError = 37;
                break;
            case 14:
                //RFID读取错误
                reError = 38;
                break;
            case 15:
                //RFID写入错误
                reError = 39;
                break;
            case 0:
                reError = 0;
                break;
            default:
                reError = 35;
        }
        responseResult.reError = reError;


        // The top 3 bits of byte 35 give a state from 0 to 7; 0x20 and 0x3F both give 1, and 0x60
        // gives 3.
        byte tempState = (byte) ((reByte[35] & 0xff) >> 5);

        // Precedence is pause (state 1, only without error), exit (state 3), wait (bit 7 of byte
        // 4), resend (bit 6), error, then success. So byte 4 = 0x81 with state 0 yields wait
        // carrying code 17, not error, and state 1 with an error falls through to the later
        // checks.
        if (tempState == 0x01 && reError == 0)
        {
            responseResult.responseType = ResponseType.pause;//暂停状态
        } else if (tempState == 0x03
        )
        {
            responseResult.responseType = ResponseType.exit;
        } else if ((reByte[4] & 0x80) >> 7 == 1)
        {
            //打印机闲置状态
            responseResult.responseType = ResponseType.wait;
        } else if ((reByte[4] & 0x40) >> 6 == 1)
        {   //bit6=1，命令包头错误，重新发送
            responseResult.responseType = ResponseType.resend;
        } else if (reError != 0)
        {   //出现错误
            responseResult.responseType = ResponseType.error;
        } else
        {
            responseResult.responseType = ResponseType.success;
        }
        return responseResult;
    }


    //执行异步打印命令
    @Override
    public void run()
    {
        // Everything below runs inside one try, so any exception thrown ends the job with the
        // OperateError callback.
        try
        {
            // Connection wait: after ten 100 ms sleeps, the next failed check reports
            // Check_Connect_Error; a stop request is checked on each pass and reported with 777.
            int checkNums = 0;

            //检查连接状态
            while (!operateHelper.isConnected())
            {
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10)
                {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                try
                {
                    Thread.sleep(100);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            //检查握手状态
            while (operateHelper.isCheckingConnection())
            {
                // The handshake wait has no time limit; only a stop request, checked every 10 ms,
                // ends it early.
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try
                {
                    Thread.sleep(10);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            //检查串口占用状态
            if (operateHelper.isSerialWorking())
            {
                // A busy serial port ends the job before any packet is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //等待点阵生成缓存
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0)
            {
                // Waits until the dot-array thread reports at least one waiting label, showing the
                // waiting title and message on every 5 ms pass.
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try
                {
                    Thread.sleep(5);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }


            byte[] rebyte;

            ResponseResult responseResult;


            //恢复打印状态
            while (responseType == ResponseType.resend)
            {
                // First packet: restore is resent while replies say resend, relying on the field's
                // initial resend value. Any other outcome ends the loop; no reply is then turned
                // into one more try by operateShakeHandCommand.
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            // Syncs the progress button to the current pause flag unless the app hid it.
            if (!operateHelper.isHiddenPrintButton())
            {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }


            //循环打印
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++)
            {

                //每一份打印张数
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++)
                {
                    //查询打印机状态
                    operateShakeHandCommand();

                    // Only exit or no reply abort here, both with -1; the poll loop itself ends
                    // only on success, exit, no reply or a stop request.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull)
                    {
                        if (responseType == ResponseType.resnull)
                        {
                            System.out.println("打印机无应答！");
                        } else
                        {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        //打印机无响应和打印机请求取消打印
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    // Stop requested: a cancel packet goes to the printer only if at least one
                    // label was already sent, then 777 is reported.
                    if (operateHelper.isStopPrintThread())
                    {
                        System.out.println("程序请求取消打印操作！");
                        //取消打印命令
                        if (operateHelper.getSendPrintNum() > 0)
                        {
                            operateCancelCommand();
                        }

                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    //当前打印张数
                    responseType = ResponseType.resend;//等待点阵生成线程，发送下一张
                    // responseType was just reset so the next send loop fires. The running number
                    // spans the whole job: with 3 copies, list entry 1 and copy 2 give 3 × 1 + 2 =
                    // 5, and command 27 sends this value.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);

                    // True only for the final label, e.g. number 6 of 2 entries × 3 copies; the
                    // button is hidden then unless a pause is active or held.
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0)
                    {
                        //最后一张隐藏暂停打印按钮
                        if (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())
                        {
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }


                    // This waits for dot data. The job aborts with -1 if the dot-array thread has
                    // stopped with nothing queued.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 ||
                            operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                    {

                        if (operateHelper.isStopPrintThread())
                        {
                            System.out.println("程序请求取消打印操作！");
                            //取消打印命令
                            if (operateHelper.getSendPrintNum() > 0)
                            {
                                operateCancelCommand();
                            }

                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // Checked after the stop request, so a stop takes precedence over the
                        // producer having ended; cancel again goes out only if some label was
                        // already sent.
                        if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded())
                        {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            //取消打印命令
                            if (operateHelper.getSendPrintNum() > 0)
                            {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);

                        try
                        {
                            Thread.sleep(5);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    //查看是否有打印内容
                    boolean hasPrintContent = true;
                    // For an RFID printer a label has content if either RFID text or dot data is
                    // queued; other printers need dot data. Only the heads of the lists matter.
                    if (operateHelper.isRFIDPrinter())
                    {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                                && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                        {
                            hasPrintContent = false;
                        }
                    } else
                    {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                        {
                            hasPrintContent = false;
                        }
                    }

                    // No content ends the job with No_Printing_Content after the conditional
                    // cancel.
                    if (!hasPrintContent)
                    {
                        System.out.println("无打印内容！");
                        //取消打印命令
                        if (operateHelper.getSendPrintNum() > 0)
                        {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }


                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    // Progress text reflects the app's pause flag at the moment the label starts.
                    if (operateHelper.isPausePrintThread())
                    {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else
                    {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }

                    //发送RFID
                    String rfidString = "";
                    // Only the head RFID string is used; it is removed only after all copies of
                    // the list entry, so each copy of an entry reads the same head string.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidString.isEmpty())
                    {
                        // Location and byte type fall back to epc and single_byte when their lists
                        // are empty.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                        {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }

                        //默认单字节存储
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                        {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        // double_byte reads the text as hex digits: non-hex text or more than 510
                        // characters aborts with Print_Rfid_Error, and 510 characters make at most
                        // 255 bytes, which fits the one-byte item length. An odd length gets a
                        // trailing 0, so "ABC" becomes "ABC0", later two bytes from the pairs AB
                        // and C0.
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte)
                        {
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex) || rfidString.length() > 510)
                            {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                //取消打印命令
                                if (operateHelper.getSendPrintNum() > 0)
                                {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            //双字节长度为偶数
                            if ((rfidString.length() % 2) > 0)
                            {
                                rfidString = rfidString + "0";
                            }
                        }


                        byte[] tempRfidString2Byte = null;
                        String tempRfidString;

                        // double_byte joins each pair of characters into one byte, giving length/2
                        // bytes. Other types convert the text with toHexString, keep at most the
                        // first 256 characters of that result, then convert it to bytes; an empty
                        // result leaves the array null and skips the RFID write.
                        switch (rfidStorageByteType)
                        {
                            case double_byte:
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                char tempChar1;
                                char tempChar2;
                                for (int i = 0; i < rfidString.length(); i += 2)
                                {
                                    tempChar1 = rfidString.charAt(i);
                                    tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty())
                                {
                                    if (tempRfidString.length() > 256)
                                    {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }


                        if (tempRfidString2Byte != null)
                        {
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);

                            //发送串口数据
                            while (responseType == ResponseType.resend)
                            {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }


                            //打印机无响应，继续重新发送
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error)
                            {
                                // No reply or an error after the RFID write repeats this copy:
                                // printIndex is stepped back before continue, so the loop's
                                // increment lands on the same number and the status poll runs
                                // first.
                                printIndex--;
                                continue;
                            }

                            // Reset so the first block's send loop fires.
                            responseType = ResponseType.resend;
                        }
                    }


                    //bitmap字节数组
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);

                    // Only the head label's block list is printed; if it is null or empty nothing
                    // is sent and the copy is neither counted nor reported.
                    if (blockParamList != null && blockParamList.size() > 0)
                    {
                        int labelHeight;
                        //标签纵向放大倍率
                        float verticalScale = CreateTP60DotArray.verticalScale;

                        //根据打印方向取标签矩形的对应边长，乘以标签纵向放大倍率
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2)
                        {
                            // Uses the rectangle of the current list entry: element 1 for
                            // directions 0 and 2, element 0 otherwise, times
                            // CreateTP60DotArray.verticalScale, passed through MathFloat.
                            labelHeight = ixvodorPrinterManager.getInstance().
                                    MathFloat(operateHelper.
                                            getDotArrayThreadClass().
                                            getLabelRectangleList().
                                            get(listIndex)[1] * verticalScale);
                        } else
                        {
                            labelHeight = ixvodorPrinterManager.getInstance().
                                    MathFloat(operateHelper.
                                            getDotArrayThreadClass().
                                            getLabelRectangleList().
                                            get(listIndex)[0] * verticalScale);
                        }
                        // Set when a block reply says exit; the remaining blocks are still sent
                        // and the label is counted before the stop is acted on.
                        boolean isPrinterRequestStop = false;

                        //打印数据块组
                        for (int i = 0; i < blockParamList.size(); i++)
                        {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);

                            // Blocks are numbered downward: with 3 blocks the packets carry 2, 1,
                            // 0, so 0 marks the last block.
                            int blockIndex = blockParamList.size() - i - 1;

                            //发送串口数据
                            while (responseType == ResponseType.resend)
                            {
                                // Each block is resent while replies say resend.
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }

                            //等待打印机闲置状态
                            while (responseType == ResponseType.wait)
                            {
                                // The wait state is polled with search handshakes; on a stop
                                // request here cancel is sent without checking how many labels
                                // were sent.
                                if (operateHelper.isStopPrintThread())
                                {
                                    System.out.println("程序请求取消打印操作！");
                                    //取消打印命令
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                rebyte = operateShakeHand(PrintTaskState.search);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;

                                //bit6=1，命令包头错误，重新发送
                                if (responseType == ResponseType.resend)
                                {
                                    // A resend reply while polling is kept as wait, so it only
                                    // means poll again, never send the block again.
                                    responseType = ResponseType.wait;
                                }
                            }

                            if (responseType == ResponseType.exit)
                            {
                                isPrinterRequestStop = true;
                            }

                            //打印机无响应，继续重新发送
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error)
                            {
                                // No reply or an error drops the rest of this label's blocks;
                                // printIndex is stepped back and the check after the loop
                                // continues, so the whole label is retried from its first block
                                // after a new status poll.
                                printIndex--;
                                break;
                            }

                            // Reset so the next block's send loop fires.
                            responseType = ResponseType.resend;
                        }

                        //打印机无响应，继续重新发送
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error)
                        {
                            // Skips counting and reporting, so a retried label is reported only
                            // once it completes.
                            continue;
                        }
                        //发送第K个标签数据成功计数
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);

                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                        // 999 is reported once per label whose blocks all finished without
                        // no-reply or error, after the sent count is updated with the same formula
                        // as the current number.
                        operateHelper.callbackPrinterOperateInterface(999);

                        //打印机不处于“就绪、打印暂停”状态，退出打印操作
                        if (isPrinterRequestStop && operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts()))
                        {
                            // A stop requested by the printer ends the job only while labels
                            // remain; on the final label it falls through to normal completion.
                            System.out.println("打印机请求取消打印操作！");
                            //取消打印命令
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                //清除打印任务
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                {
                    // After all copies of a list entry, the heads of the dot data and the three
                    // RFID lists are popped together, so the next entry's data moves to the head
                    // of each list.
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                {
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                {
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }

                // Lowers the waiting count of the dot-array thread by one; the data wait loops
                // above test this same count.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            // Reached only after every list entry and copy; 0 is reported as the normal finish.
            operateHelper.callbackPrinterOperateInterface(0);

            System.out.println("打印操作完成！");

        } catch (Exception ex)
        {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
