/*
 * Runs one print job on a label printer through a byte protocol. run waits for the connection and
 * for dot-array data, then for each list and each copy it checks the printer's state, optionally
 * sends an RFID packet, and sends the label image block by block. Every packet starts with 0x66,
 * then a two-byte length, a packet type byte and the payload, and ends with a checksum from
 * operateHelper.getCheckNum. Replies pass through parsingResponseByteArray. The field responseType
 * carries the outcome between run and operateShakeHandCommand, and run sets it to resend before
 * each send loop so that the loop runs. Pause and stop flags, counters and callbacks all live in
 * operateHelper.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Runnable for one print job; its state is only responseType and the helper, so a second job needs
 * a new instance because responseType is not reset at the start of run.
 */
class OperateH51PrinterRunnable implements Runnable{

    /**
     * Source of connection and busy checks, pause and stop flags, print counts and settings, the
     * dot-array producer, sendMessage, getCheckNum and the callback sink.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Starts as resend so the restore loop at the start of run sends at least once.
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * Keeps the helper for the job's lifetime; every packet send and callback in this class goes
     * through it.
     */
    public OperateH51PrinterRunnable(ixvodorPrinterOperateHelper operate) {
        operateHelper = operate;
    }

    /**
     * 查询打印任务状态指令
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // Builds a fixed six-byte packet: header, length 6 with a zero high byte, packet type
        // 0x10, one action byte, then the checksum.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;
        // search has no case of its own and falls to default, so a query sends action byte 0x00.
        switch (printTaskState) {
            case pause:
                send10Byte[4] = 0x01;
                break;
            case restore:
                send10Byte[4] = 0x02;
                break;
            case cancel:
                send10Byte[4] = 0x03;
                break;
            default:
                send10Byte[4] = 0x00;
                break;
        }
        // The checksum is computed once bytes 0 to 4 are filled, and it goes into the last byte.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // Returns the raw reply unparsed; every caller passes it straight to
        // parsingResponseByteArray.
        byte[] receive = operateHelper.sendMessage(send10Byte,0,true,5000);
        return receive;
    }

    /**
     * 操作打印任务状态指令
     */
    private void operateShakeHandCommand() {
        //指定任务退出，无需执行
        if (responseType == ResponseType.exit)
            return;
        //上次打印机无应答时，将状态恢复为重发以再次尝试
        if (responseType == ResponseType.resnull)
            responseType = ResponseType.resend;
        // reError remembers the last reported code so a callback fires only when the code changes.
        // It goes back to 0 after a restore that reports no error, or after a success, so the same
        // error is reported again if it returns.
        int reError = 0;
        // Polls the printer until it reports success, exit or no answer, or until the program asks
        // to stop. On each pass it first sends a pause or restore command if the program's pause
        // flag differs from the recorded printer pause flag. It then queries the task state,
        // updates the printer pause flag, and fires callbacks for pause or resume requested by the
        // printer and for changed error codes. The final responseType is left in the field for run
        // to inspect.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause
                || responseType == ResponseType.error || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()) {
            ResponseResult responseResult = null;
            byte[] rebyte;
            //程序请求暂停且打印机未暂停，则发送暂停指令
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                // The flag is set before the pause command goes out, so the restore branch below
                // cannot fire in the same pass, and later passes do not send pause again while the
                // program stays paused.
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                // Repeats the pause command while the reply asks for a resend; any other reply,
                // including no answer, ends the loop.
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            //程序请求恢复且打印机已暂停，则发送恢复指令
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                // Forcing resend makes the restore loop run at least once, so responseResult is
                // never null when it is read below.
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                if (responseResult.reError == 0)
                    reError = 0;
            }
                //查询任务指令
                byte[] queryTaskState = operateShakeHand(PrintTaskState.search);
                responseResult = parsingResponseByteArray(queryTaskState);
                responseType = responseResult.responseType;
                //任务发生错误，则将打印机设为已暂停状态
                if (responseType == ResponseType.error) {
                    // Marking the printer as paused on an error means a later success reply clears
                    // the flag at the success branch, and can trigger the restore callback if the
                    // program is also paused.
                    operateHelper.setPrinterAutoPause(true);
                }
                // The parser returns pause only when the printer state is 1 and no error code is
                // set.
                if (responseType == ResponseType.pause) {
                    //程序按钮和打印机状态均为未暂停，则需要显示打印机暂停打印进度信息
                    if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机请求暂停打印操作！");
                        //程序回调温馨提示信息 请求打印机暂停打印
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                    }
                    operateHelper.setPrinterAutoPause(true);
                }
                if (responseType == ResponseType.success) {
                    //程序按钮和打印机状态均为已暂停，则需要显示打印机正在打印进度信息
                    if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机请求恢复打印操作！");
                        //程序回调温馨提示信息 请求打印机恢复打印
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                    }
                    operateHelper.setPrinterAutoPause(false);
                    // Clearing reError here lets the same error code be reported again if it comes
                    // back after a success.
                    reError = 0;
                }
                //错误代码发生变化时回调一次
                if (reError != responseResult.reError) {
                    //接收应答的错误代码
                    reError = responseResult.reError;
                    if (reError != 0) {
                        //程序回调报错温馨提示 应答报错
                        operateHelper.callbackPrinterOperateInterface(reError);
                    }
                }
        }
    }

    /**
     * 取消打印任务操作
     */
    private void operateCancelCommand() {
        //如果当前需要取消打印线程，则在该循环中发送取消打印任务指令
        if (operateHelper.isStoppingPrintThread()) {
            // Sends cancel only while the helper reports a stop in progress, and resends it while
            // the printer asks for a resend. The reply type is held in a local variable, so the
            // shared responseType is left unchanged.
            ResponseType cancelResponseType = ResponseType.resend;
            //如返回为重发，则重发
            while (cancelResponseType == ResponseType.resend) {
                byte[] rebyte = operateShakeHand(PrintTaskState.cancel);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                cancelResponseType = responseResult.responseType;
            }
        }
    }

    /**
     * RFID指令
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Builds a 0x1A packet from one or more RFID data blocks. Each block is prefixed by a
        // storage-area byte and a length byte. Worked size: one 12-byte block gives 5 + 12 + 2 =
        // 19 bytes.
        int sendByteTotalLength = 5;//包头+包长度(2)+包序号+校验码
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength = sendByteTotalLength + rfidByte.length + 2;
            byte[] tempByteArray = new byte[rfidByte.length + 2];
            int index = 0;
            byte storageLocation;
            // default sits above case epc, so any location not listed is sent as 0x01, the same as
            // epc.
            switch (rfidStorageLocation) {
                default:
                case epc:
                    storageLocation = 0x01;
                    break;
                case reserved:
                    storageLocation = 0x00;
                    break;
                case tid:
                    storageLocation = 0x02;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
            }
            tempByteArray[index++] = storageLocation;
            // Only the low 8 bits of the block length are written.
            tempByteArray[index++] = (byte) (rfidByte.length & 0xFF);
            for (byte tempByte : rfidByte) {
                tempByteArray[index++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int index = 0;
        send1AByte[index++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // For totals up to 255 the second length byte is zero; above that, both bytes from the
        // helper's hex conversion are written in swapped order.
        if (sendByteTotalLength > 255) {
            send1AByte[index++] = tempByteLengthArray[1];
            send1AByte[index++] = tempByteLengthArray[0];
        } else {
            send1AByte[index++] = tempByteLengthArray[0];
            send1AByte[index++] = 0x00;
        }
        //包序号
        send1AByte[index++] = (byte) 0x1A;
        //多组RFID指令参数
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[index++] = tempByte;
            }
        }
        // The checksum goes last, after every data byte has been copied, so it covers the finished
        // payload.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // Uses the two-argument sendMessage overload, unlike the handshake and block packets,
        // which pass extra wait arguments.
        return operateHelper.sendMessage(send1AByte,0);
    }

    /**
     * 块指令
     */
    private byte[] operate1BCommand(byte[] blockBytes , int blockIndex, int blockLines, int labelHeight) {
        int sendByteTotalLength = 17 + blockBytes.length + 1;//包头+包长度(2)+包序号+打印参数(13)+打印图像数据(N)+校验码
        byte[] send1BByte = new byte[sendByteTotalLength];
        int index = 0;
        send1BByte[index++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1BByte[index++] = tempByteLengthArray[1];
            send1BByte[index++] = tempByteLengthArray[0];
        } else {
            send1BByte[index++] = tempByteLengthArray[0];
            send1BByte[index++] = 0x00;
        }
        //包序号
        send1BByte[index++] = (byte) 0x1B;
        //打印机模式
        int tempDarkness = operateHelper.getDarkness();
        // A positive darkness keeps its low five bits, and zero or a negative value becomes 0x1F.
        // Example: darkness 10 gives 0x0A.
        if (tempDarkness > 0)
            tempDarkness = tempDarkness & 0x1F;
        else
            tempDarkness = 0x1F;
        byte tempDarknessByte;
        // A non-negative ddf gap forces bit 0x20 whatever the clearance type is. Otherwise the top
        // three bits come from the clearance type, and a type not listed sets all three bits
        // (0xE0). Example: darkness 10 with a gap gives 0x2A.
        if (operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte)(tempDarkness| 0x20);
        }else{
            switch (operateHelper.getLabelClearanceType()) {
                case blackmark:
                    tempDarknessByte = (byte)(tempDarkness| 0x40);
                    break;
                case ddf:
                    tempDarknessByte = (byte)(tempDarkness| 0x20);
                    break;
                case translucent:
                    tempDarknessByte = (byte)(tempDarkness);
                    break;
                default:
                    //无检测方式
                    tempDarknessByte = (byte)(tempDarkness| 0xE0);
            }
        }
        send1BByte[index++] = tempDarknessByte;
        //标签切割模式
        int labelCutType = operateHelper.getLabelCutType();
        // A non-negative cut type keeps its low three bits, and a negative one becomes 7.
        if (labelCutType >= 0) {
            labelCutType = labelCutType & 0x07;
        }else{
            labelCutType = 0x07;
        }
        //标签保存模式
        int labelSave;
        if(operateHelper.getLabelSave()){
            labelSave = 8;
        }else{
            labelSave = 0;
        }
        // Packs the cut type into bits 0 to 2 and the save flag into bit 3. Example: cut type 2
        // with save on gives 0x0A.
        send1BByte[index++] = (byte)((0x00 | 0x00) | (labelCutType | (labelSave & 0x08)));
        //总份数
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if(operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 0xFF){
            send1BByte[index++] = seqNumTemp[1];
            send1BByte[index++] = seqNumTemp[0];
        }else{
            send1BByte[index++] = seqNumTemp[0];
            send1BByte[index++] = 0x00;
        }
        //当前打印序号
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if(operateHelper.getCurrPrintNum() > 0xFF){
            send1BByte[index++] = currNumTemp[1];
            send1BByte[index++] = currNumTemp[0];
        }else{
            send1BByte[index++] = currNumTemp[0];
            send1BByte[index++] = 0x00;
        }
        send1BByte[index++] = 0x01;
        //标签高度
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if(labelHeight > 0xFF){
            send1BByte[index++] = tempModelHeightByteArray[1];
            send1BByte[index++] = tempModelHeightByteArray[0];
        }else{
            send1BByte[index++] = tempModelHeightByteArray[0];
            send1BByte[index++] = 0x00;
        }
        //当前块数据高度
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if(blockLines > 0xFF){
            send1BByte[index++] = tempBlockLinesArray[1];
            send1BByte[index++] = tempBlockLinesArray[0];
        }else{
            send1BByte[index++] = tempBlockLinesArray[0];
            send1BByte[index++] = 0x00;
        }
        //块序号
        send1BByte[index++] = (byte) (blockIndex & 0xFF);
        send1BByte[index++] = 0x00;
        //图像数据
        for (byte tempByte : blockBytes) {
            send1BByte[index++] = tempByte;
        }
        //校验码
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        // Waits for a reply with the same extra sendMessage arguments as the handshake, and
        // returns the raw bytes to run for parsing.
        byte[] receive = operateHelper.sendMessage(send1BByte,0,true,5000);
        return receive;
    }

    /**
     * 响应类型枚举
     */
    private enum ResponseType
    {
        //等待
        wait,
        //错误
        error,
        //暂停
        pause,
        //重发
        resend,
        //退出
        exit,
        //成功
        success,
        //无应答
        resnull
    }

    /**
     * 打印任务状态
     */
    private enum PrintTaskState
    {
        //查询
        search,
        //暂停
        pause,
        //恢复
        restore,
        //取消
        cancel
    }

    /**
     * 解析应答
     * 参数：应答字节数组
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte){
        // Turns a raw reply into a ResponseType and a mapped error code. If the reply is empty it
        // returns resnull. A reply shorter than 36 bytes returns resnull or resend. A full reply
        // is decoded from byte 4 and the top three bits of byte 35.
        ResponseResult responseResult = new ResponseResult();
        //首先判断无打印机应答，如果不为空则标明打印机有应答，否则将打印机应答类型定为无应答类型
        if (reByte != null && reByte.length > 0) {
            //如果应答字节数组长度小于36则将打印机应答类型定为重发类型
            if (reByte.length < 36) {
                // A short reply whose byte 3 is 17 counts as no answer, and any other short reply
                // leads to a resend.
                if (reByte.length >= 6 && reByte[3] == 17) {
                    responseResult.responseType = ResponseType.resnull;
                } else {
                    responseResult.responseType = ResponseType.resend;
                }
            } else {
                //则根据应答字节数组第5位的错误代码对应错误情况信息
                int reError;
                // Maps the low six bits of byte 4 to the code handed to callbacks. Value 16
                // returns exit at once, with reError left at 0, and any value from 17 to 63
                // becomes 35.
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
                        reError = 6;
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
                        return responseResult;
                    default:
                        //未知错误
                        reError = 35;
                        break;
                }
                responseResult.reError = reError;
                //判断应答错误情况类型
                byte tempState = (byte) ((reByte[35] & 0xFF) >> 5);
                // The checks run in priority order: pause (state 1 with no error), exit (state 3),
                // wait (bit 7 of byte 4), resend (bit 6), error (nonzero code), then success.
                // Example: byte 4 = 0x82 with state 0 gives reError 7 and type wait, because bit 7
                // is tested before the error code.
                if (tempState == 1 && reError == 0) {
                    responseResult.responseType = ResponseType.pause;
                } else if (tempState == 3) {
                    responseResult.responseType = ResponseType.exit;
                } else if ((reByte[4] & 128) >> 7 == 1) {
                    responseResult.responseType = ResponseType.wait;
                } else if ((reByte[4] & 64) >> 6 == 1) {
                    responseResult.responseType = ResponseType.resend;
                } else if (reError != 0) {
                    responseResult.responseType = ResponseType.error;
                } else {
                    responseResult.responseType = ResponseType.success;
                }
            }
        } else {
            // Null and zero-length replies are treated alike, as no answer.
            responseResult.responseType = ResponseType.resnull;
        }
        return responseResult;
    }

    //内部类，响应返回结果
    private class ResponseResult
    {
        /**
         * The defaults stand for a clean success, which is why the early exit return for code 16
         * reports no error.
         */
        private ResponseType responseType = ResponseType.success;
        private int reError = 0;
    }

    /**
     * Entry point of the print thread. It waits for the connection, any connection check, a free
     * serial port and the first dot-array data, then restores the printer task. After that it
     * prints each list the requested number of times and reports one final callback. Each early
     * return fires exactly one callback: 777 for a user cancel, -1 for an abnormal end, or a named
     * helper constant.
     */
    @Override
    public void run() {
        // Any exception during the job ends it with the OperateError callback in the catch below.
        try{
            // Counts failed connection checks, 100 ms apart, so the job gives up after about one
            // second.
            int checkNums = 0;
            //检查本地打印机是否处于连接状态
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    //程序回调温馨提示 打印被用户取消
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //程序在10次循环内打印机连接状态仍为未连接，则终止程序并弹出连接异常提示
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    //程序回调报错温馨提示 打印机连接断开
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                //程序内打印机处于未连接状态，则将该线程阻塞100毫秒后继续循环判断打印机连接状态
                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            //等待打印机其它串口操作执行完毕
            while (operateHelper.isCheckingConnection()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    //程序回调温馨提示 打印被用户取消
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {

                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //串口被占用时不发送打印任务
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                //程序回调报错温馨提示 程序打印机串口被占用
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            // Waits in 5 ms steps, with no timeout, until the dot-array producer has queued at
            // least one list; meanwhile it shows the waiting progress text.
            if (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                //点阵数据列表长度为0表示线程正在处理生成点阵数据，此模块等待点阵生成完毕
                while (true) {
                    if (operateHelper.getDotArrayThreadClass().getPrintWaitCount() > 0) {
                        break;
                    }
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        //程序回调温馨提示 打印被用户取消
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    //显示异步进程信息
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            byte[] rebyte;
            ResponseResult responseResult;

            //发送恢复指令，直到打印机不再要求重发
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    //程序回调温馨提示 打印被用户取消
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
            //刷新打印按钮状态
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            //需打印的列表数
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                //每列表套打份数
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++) {
                    //查询并处理打印机状态
                    operateShakeHandCommand();
                    //如果打印机为退出或无应答信息状态，则异常跳出
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        }else{
                            System.out.println("打印机请求取消打印操作！");
                        }
                        //程序回调异常温馨提示 打印异常结束
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        //判断是否已发送打印任务，如果有发送打印任务时，则发送取消发送打印任务指令
                        if (operateHelper.getSendPrintNum() > 0) {
                            //取消打印任务操作
                            operateCancelCommand();
                        }
                        //程序回调温馨提示 打印被用户取消
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Reset so the RFID and block send loops below run at least once for this
                    // copy.
                    responseType = ResponseType.resend;
                    // Example: listIndex 1, three copies per list and printIndex 2 give copy
                    // number 1 × 3 + 2 = 5.
                    operateHelper.setCurrPrintNum(listIndex * operateHelper.getPrintCounts() + printIndex);
                    // Hides the pause button once the last copy starts, but only if neither the
                    // program nor the printer is paused.
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        //关闭进度框暂停打印按钮
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //如点阵图像列表或当前打印点阵列表中无元素则等待点阵生成完毕
                    while (true) {
                        // Waits while the producer reports no queued lists or has no image list
                        // ready. It stops with -1 if the producer has ended, and with 777 on a
                        // user stop, sending cancel first if any copy was already sent.
                        if (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                                || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            if (operateHelper.isStopPrintThread()) {
                                System.out.println("程序请求取消打印操作！");
                                //判断是否已发送打印任务，如果有发送打印任务时，则发送取消发送打印任务指令
                                if (operateHelper.getSendPrintNum() > 0) {
                                    //取消打印任务操作
                                    operateCancelCommand();
                                }
                                //程序回调温馨提示 打印被用户取消
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()) {
                                System.out.println("点阵生成线程已终止，异常退出！");
                                //判断是否已发送打印任务，如果有发送打印任务时，则发送取消发送打印任务指令
                                if (operateHelper.getSendPrintNum() > 0) {
                                    //取消打印任务操作
                                    operateCancelCommand();
                                }
                                //程序回调异常温馨提示 打印异常结束
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                            //显示异步进程信息
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else {
                            break;
                        }
                    }
                    //判断当前列表是否有打印内容
                    boolean hasPrintContent = true;
                    // For an RFID printer, RFID data alone counts as content. In practice the wait
                    // loop above has already required a non-empty image list before this point.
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
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        //判断是否已发送打印任务，如果有发送打印任务时，则发送取消发送打印任务指令
                        if (operateHelper.getSendPrintNum() > 0) {
                            //取消打印任务操作
                            operateCancelCommand();
                        }
                        //程序回调温馨提示 无打印内容
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    //更新温馨提示信息
                    if (operateHelper.isPausePrintThread()) {
                        //显示异步进程信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        //显示异步进程信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    //判断当前列表是否需要发送RFID指令
                    String rfidString = "";
                    // An empty string, from a missing or empty entry, means no RFID packet is sent
                    // for this copy.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    if (!rfidString.isEmpty()) {
                        //获取将要发送的RFID指令存储区类型
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        //判断当前RFID字符串内容是否合法
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte content must be hexadecimal characters only, at most 510
                            // of them. Odd lengths are padded, so "ABC" becomes "ABC0" and
                            // converts to two bytes.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex) || rfidString.length() > 510) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                //判断是否已发送打印任务，如果有发送打印任务时，则发送取消发送打印任务指令
                                if (operateHelper.getSendPrintNum() > 0) {
                                    //取消打印任务操作
                                    operateCancelCommand();
                                }
                                //程序回调 提示RFID内容不符合双字节类型存储规则
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            //双字节类型判断字符长度是否为双数，否则加0
                            if (rfidString.length() % 2 > 0)
                                rfidString += "0";
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte:
                                // Takes characters two at a time, so the array holds half the
                                // string length; the padding above keeps the length even.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            case single_byte:
                            default:
                                // Single-byte content is converted by toHexString and capped at
                                // 256 characters before conversion. An empty result leaves the
                                // byte array null, which skips the RFID packet.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    //RFID存储字节限制
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            //发送RFID指令
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //如打印机应答为无应答状态或错误状态，则重新打印当前份
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // printIndex-- followed by continue repeats the same copy. The no-answer
                                // or error state left behind is handled by the next
                                // operateShakeHandCommand call.
                                printIndex--;
                                continue;
                            }
                            // Reset after a good RFID reply so the first image block is sent.
                            responseType = ResponseType.resend;
                        }
                    }
                    //获取块点阵列表
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size() > 0) {
                        float verticalScale = CreateH51DotArray.verticalScale;
                        int labelHeight;
                        // Directions 0 and 2 take element 1 of the label rectangle, and the others
                        // take element 0, scaled by the dot array's vertical scale. The rectangle
                        // list is indexed by listIndex because, unlike the dot lists, it is not
                        // trimmed.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                        }
                        //标识打印机请求取消打印操作
                        boolean isPrinterRequestStop = false;
                        //分块发送指令
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            // Block indexes count down, so the last block sent carries index 0.
                            // Example: three blocks go out with indexes 2, 1 and 0.
                            int blockIndex = blockParamList.size() - i - 1;
                            //发送块打印指令
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //打印机处于等待状态时持续查询，直到退出等待状态
                            while (responseType == ResponseType.wait) {
                                if (operateHelper.isStopPrintThread()) {
                                    System.out.println("程序请求取消打印操作！");
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                //查询任务指令
                                rebyte = operateShakeHand(PrintTaskState.search);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if (responseType == ResponseType.resend)
                                    responseType = ResponseType.wait;
                            }
                            //如请求退出状态，则标识打印机请求取消打印
                            if (responseType == ResponseType.exit) {
                                isPrinterRequestStop = true;
                            }
                            //如打印机应答为无应答状态或错误状态，则重新打印当前份
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // Leaves the block loop with printIndex decreased, so the continue
                                // below and the loop increment repeat this copy from its first
                                // block.
                                printIndex--;
                                break;
                            }
                            responseType = ResponseType.resend;
                        }
                        //发送打印任务指令完成
                        //如打印机应答为无应答状态或错误状态，则重新打印当前份
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            continue;
                        }
                        //处理已发次数和接收错误信息值
                        operateHelper.setSendPrintNum(listIndex * operateHelper.getPrintCounts() + printIndex);
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        //程序回调温馨提示 执行打印是否完成状态
                        operateHelper.callbackPrinterOperateInterface(999);
                        //如满足打印机请求取消打印条件，则执行取消打印指令
                        if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                            System.out.println("打印机请求取消打印操作！");
                            //取消打印任务操作
                            operateCancelCommand();
                            //程序回调异常温馨提示 打印异常结束
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }
                //移除已完成打印的列表数据
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            //程序回调温馨提示 打印成功
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        }catch (Exception ex){
            // The exception message is printed and then reported as a single OperateError
            // callback, so the caller sees no other code for this failure.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            //程序回调温馨提示 发送指令异常
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }

}
