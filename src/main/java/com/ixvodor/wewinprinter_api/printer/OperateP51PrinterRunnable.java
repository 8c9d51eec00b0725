/*
 * Runs one print job against a printer that speaks a framed byte protocol. It waits for the
 * connection and for dot-array data from a separate generator, wakes the printer, and then, for
 * each list entry and each copy, polls the printer status, optionally sends RFID data and sends
 * the label bitmap in blocks. Each outgoing frame starts with 0x66, then a two-byte length, a
 * command byte, the payload and a check byte from the helper. Each reply is reduced to a
 * ResponseType by parsingResponseByteArray. The field responseType carries the latest outcome
 * between the methods: send loops repeat while it is resend, and the caller sets it back to resend
 * before each new command.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

class OperateP51PrinterRunnable implements Runnable{
    /**
     * Supplies the connection, the job settings, the dot-array queues and sending. Its stop and
     * pause flags are polled inside every wait loop, so changes to them take effect between
     * protocol steps.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Starts as resend so that the wake-up loop in run sends the restore handshake at least once.
     * After that it holds the result of the latest reply, and run reads it once
     * operateShakeHandCommand returns.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateP51PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    /**
     * 响应数据结果类
     */
    private class ResponseResult{
        /**
         * Default only; parsingResponseByteArray assigns a type on every path before returning.
         */
        private ResponseType responseType = ResponseType.success;

        /**
         * Mapped error code. It stays 0 for empty or short replies and when status value 16 makes
         * parsing return early with exit.
         */
        private int reError = 0;
    }

    /**
     * resend means the same frame must be sent again. The other values end the send loops and are
     * interpreted by the caller.
     */
    private enum ResponseType{
        wait,//打印机忙，需要发送询问指令查询当前打印状态
        error,//打印机有错误
        pause,//暂停状态
        resend,//重新发送
        exit,//打印任务强制停止
        success,//正常返回
        resnull,//未收到响应数据
    }

    /**
     * Selects byte 4 of the status handshake: search 0x00, pause 0x01, restore 0x02, cancel 0x03.
     */
    private enum PrintTaskState{
        search,
        pause,
        restore,
        cancel,
    }

    //发送打印任务状态握手包
    private byte[] operateShakeHand(PrintTaskState printTaskState){
        // Fixed six-byte frame: lead byte, length 6 as a low byte followed by 0x00, command 0x10,
        // state byte and check byte.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;
        switch (printTaskState){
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
        // The check byte is computed over the whole array while the last slot is still zero, and
        // then stored in that slot.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // The reply bytes go straight to the caller, which always passes them to
        // parsingResponseByteArray; a null or empty reply becomes resnull there.
        return operateHelper.sendMessage(send10Byte, 0, true, 5000);
    }

    /**
     * 打印过程中发送心跳包，查询打印机当前状态
     */
    private void operateShakeHandCommand(){
        // exit is final. Returning at once leaves it in the field so that run aborts the job.
        if(responseType == ResponseType.exit){
            return;
        }
        // A missing reply gets one more poll. If the poll below also returns resnull, the loop
        // condition fails and run aborts with -1.
        if(responseType == ResponseType.resnull){
            responseType = ResponseType.resend;
        }
        // Last error code that was reported. A callback fires only when the code changes, so
        // repeated polls that return the same error report it once.
        int reError = 0;
        // Keeps polling while the printer is busy, paused, in error or asking for a resend. The
        // loop ends on success, exit or resnull, or on the stop flag; after a stop, run detects
        // the flag and cancels.
        while (responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait){
            if(operateHelper.isStopPrintThread()){
                break;
            }
            // The program asked to pause and the printer has not been paused from this side yet.
            // The auto-pause flag is set first so this branch runs only once, then the pause
            // handshake repeats until the reply is no longer resend.
            if(operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    byte[] rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            // The program cleared its pause while the printer is still marked paused, so the
            // restore handshake is sent, repeated on resend.
            if(!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    byte[] rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // The last error is reset only when the printer no longer reports one, so an error
                // that is still present is not reported again.
                if(responseType != ResponseType.error)
                    reError = 0;
            }

            //请求打印机状态
            byte[] rebyte = operateShakeHand(PrintTaskState.search);
            // Status poll. Its result decides whether this loop keeps waiting.
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            // An error also marks the printer as paused. When the program later clears its own
            // pause, the restore branch above then sends a restore handshake.
            if(responseType == ResponseType.error){
                operateHelper.setPrinterAutoPause(true);
            }
            // The printer paused itself. The pause callback fires only if neither the program nor
            // an earlier poll had already marked a pause, so it is sent once per pause.
            if(responseType == ResponseType.pause){
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // The printer is ready again. If the program still holds its pause flag while
            // auto-pause is set, the printer resumed on its own and the restore callback is sent.
            // The error tracker is then cleared.
            if(responseType == ResponseType.success){
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            //错误码发生变化时回调通知
            if(reError != responseResult.reError){
                reError = responseResult.reError;
                if(reError!=0){
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }

    /**
     * 取消打印任务
     */
    private void operateCancelCommand(){
        // A cancel frame is sent only while the helper reports that the print thread is being
        // stopped; otherwise nothing goes out.
        if(operateHelper.isStoppingPrintThread()){//是否在请求结束打印线程
            // This local shadows the field, so sending a cancel never changes the state that run
            // reads.
            ResponseType responseType = ResponseType.resend;
            // Repeats with no stop check until a reply other than resend arrives.
            while (responseType == ResponseType.resend){
                byte[] rebyte = operateShakeHand(PrintTaskState.cancel);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
        }
    }

    /**
     * 打印任务之前发送RFID数据
     * @return
     */
    private byte[] operate1ACommand(ArrayList<byte[]>rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // The 5 counts the lead byte, two length bytes, the command byte and the check byte. Each
        // item adds 2 bytes, for its location and length, plus its data. Example: one 12-byte item
        // gives 5 + 14 = 19 bytes.
        int sendByteTotalLength = 5;//初始化长度，加上5个不需要计算长度的参数
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[]rfidByte:rfidByteList){
            sendByteTotalLength+=rfidByte.length + 2;
            byte [] tempByteArray = new byte[rfidByte.length + 2];
            int tempByteIndex = 0;
            //获取多地址存储类型
            byte storageLocation;
            // The same location code goes in front of every item, because only one location is
            // passed in: tid 0x02, user 0x03, reserved 0x00, any other 0x01.
            switch (rfidStorageLocation){
                case tid:
                    storageLocation = 0x02;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
                case reserved:
                    storageLocation = 0x00;
                    break;
                default:
                    storageLocation = 0x01;
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // The item length fits in one byte, so only its low 8 bits are kept.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);
            for(byte tempByte:rfidByte){
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);//添加到待发送的数据中
        }

        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        //包头，之后为两字节指令长度
        send1AByte[tempByteIndex++] = 0x66;
        // Length field: above 255, the two bytes from the helper are written in reverse order;
        // otherwise the single byte is followed by 0x00. Example: 19 is written as 0x13, 0x00.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if(sendByteTotalLength > 255){
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        send1AByte[tempByteIndex++] = 0x1A;

        for(byte[] tempByteArray : rfidSendByteList){
            for(byte tempByte : tempByteArray){
                send1AByte[tempByteIndex++] = tempByte;
            }
        }

        // The check byte goes last and is computed while that slot is still zero.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        // Sent through the two-argument sendMessage, unlike the handshake and block frames.
        return operateHelper.sendMessage(send1AByte, 0);
    }

    //发送点阵区块数据（0x1B指令）
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex,int blockLines, int labelHeight){
        // The 17 fixed bytes are the lead byte, 2 length bytes, the command byte, darkness and
        // gap, cut and save, 2 total-count bytes, 2 current-number bytes, a constant 0x01, 2
        // label-height bytes, 2 block-line bytes and 2 block-index bytes. The extra 1 is the check
        // byte. Example: a 1000-byte block gives a 1018-byte frame.
        int sendFixedByteLength = 17;//点阵数据之前的固定字段长度
        int sendByteTotalLength = blockBytes.length + sendFixedByteLength + 1;//发送缓冲区长度
        byte[] send1BByte = new byte[sendByteTotalLength];

        int tempByteIndex = 0;
        //包头，之后为两字节指令长度
        send1BByte[tempByteIndex++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if(sendByteTotalLength > 255){
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        send1BByte[tempByteIndex++] = 0x1B;
        // Darkness uses the low 5 bits. A positive value is masked, for example 40 becomes 8, and
        // zero or a negative value becomes 0x1F.
        int tempDarkness = operateHelper.getDarkness();
        if(tempDarkness > 0){
            tempDarkness &= 0x1F;
        }else {
            tempDarkness = 0x1F;
        }
        //浓度与标签间隙类型
        byte tempDarknessByte;
        // The gap type uses the top three bits. Any ddfGap of 0 or more forces the same 0x20 as
        // the ddf type. Otherwise translucent adds nothing, blackmark adds 0x40, and none or any
        // other type adds 0xE0.
        if(operateHelper.getDdfGap() >= 0)tempDarknessByte = (byte) (tempDarkness | 0x20);
        else {
            switch (operateHelper.getLabelClearanceType()){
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
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        //切刀选项
        int labelCutType = operateHelper.getLabelCutType();
        if(labelCutType >= 0){
            labelCutType &= 0x07;
        }else {
            labelCutType = 0x07;
        }

        int labelSave;
        if(operateHelper.getLabelSave()){
            labelSave = 0x08;
        }else {
            labelSave = 0x00;
        }

        send1BByte[tempByteIndex++] = (byte) (labelSave & 0x08 | labelCutType);
        // Total sheets in the job, entries times copies. Example: 3 entries with 2 copies give 6,
        // written as 0x06, 0x00 with the same byte order as the length.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if(operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255){
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        }else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        // Current sheet number, which run sets before sending the sheet.
        byte[] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if(operateHelper.getCurrPrintNum() > 255){
            send1BByte[tempByteIndex++] = currNumTemp[1];
            send1BByte[tempByteIndex++] = currNumTemp[0];
        }else {
            send1BByte[tempByteIndex++] = currNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = (byte) 0x01;

        // Label height in dots, scaled by run, written in the same two-byte order.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if(labelHeight > 255){
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if(blockLines > 255){
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //区块序号
        send1BByte[tempByteIndex++] =  (byte)(blockIndex & 0xFF);
        send1BByte[tempByteIndex++] = 0x00;

        for (byte tempByte:blockBytes){
            send1BByte[tempByteIndex++] = tempByte;
        }

        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        // The reply is parsed by the caller, which resends the whole block while the result is
        // resend.
        return operateHelper.sendMessage(send1BByte, 0, true, 5000);
    }

    /**
     * 解析打印机响应指令
     * @param reByte 响应指令字节数组
     * @return 响应结果类
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte){
        ResponseResult responseResult = new ResponseResult();
        // A null or empty reply is resnull, handled in the last else.
        if (reByte != null && reByte.length > 0){
            // A status reply needs at least 36 bytes, because byte 35 is read. A shorter reply is
            // resnull when it has at least 6 bytes and byte 3 is 0x11, and resend otherwise.
            if (reByte.length < 36){
                if(reByte.length >= 6 && reByte[3] == 0x11){
                    responseResult.responseType = ResponseType.resnull;
                }else {
                    responseResult.responseType = ResponseType.resend;
                }
            }else {
                //错误映射
                int reError;
                // The low six bits of byte 4 select an error code for the callback. Value 16
                // returns exit at once with no error code, and any value not listed maps to 35.
                switch (reByte[4]&0x3F) {
                    case 0: {
                        reError = 0;
                        break;
                    }
                    case 1: {
                        reError = 17;
                        break;
                    }
                    case 2: {
                        reError = 7;
                        break;
                    }
                    case 3: {
                        reError = 15;
                        break;
                    }
                    case 4: {
                        reError = 19;
                        break;
                    }
                    case 5: {
                        reError = 20;
                        break;
                    }
                    case 6: {
                        reError = 6;
                        break;
                    }
                    case 7: {
                        reError = 21;
                        break;
                    }
                    case 8: {
                        reError = 29;
                        break;
                    }
                    case 9: {
                        reError = 24;
                        break;
                    }
                    case 10: {
                        reError = 22;
                        break;
                    }
                    case 11: {
                        reError = 12;
                        break;
                    }
                    case 12: {
                        reError = 27;
                        break;
                    }
                    case 13: {
                        reError = 37;
                        break;
                    }
                    case 14: {
                        reError = 38;
                        break;
                    }
                    case 15: {
                        reError = 39;
                        break;
                    }
                    case 16: {//请求强制停止打印
                        responseResult.responseType = ResponseType.exit;
                        return responseResult;
                    }
                    default: {
                        reError = 35;
                        break;
                    }
                }
                responseResult.reError = reError;
                //1110 0000 判断打印机状态码
                byte tempByte = (byte) ((reByte[35] & 0xFF) >> 5);
                // The order of these checks sets priority. Pause applies only without an error,
                // exit overrides everything, and the busy bit is checked before the resend bit.
                // The error type is used only when neither bit is set, so a busy reply that also
                // carries an error code yields wait, with reError still filled.
                if(tempByte == 1 && reError == 0){
                    responseResult.responseType = ResponseType.pause;
                }else if(tempByte == 3){
                    responseResult.responseType = ResponseType.exit;//请求强制停止打印
                }
                /**1000 0000 打印机忙，需等待
                 */
                else if(((reByte[4] & 0x80) >> 7) == 1){
                    responseResult.responseType = ResponseType.wait;
                }
                /**0100 0000 需要重新发送数据包
                 */
                else if(((reByte[4] & 0x40) >> 6 ) == 1){
                    responseResult.responseType = ResponseType.resend;
                }
                else {//无忙碌与重发标志
                    if(reError != 0){
                        responseResult.responseType = ResponseType.error;//打印机存在错误
                    }else {
                        responseResult.responseType = ResponseType.success;
                    }
                }
            }

        }else {
            responseResult.responseType = ResponseType.resnull;
        }
        return responseResult;
    }

    @Override
    public void run() {
        // Any exception stops the job and reports OperateError instead of propagating.
        try {
            //等待connect判断连接是否存在
            int checkNums = 0;
            // Waits up to 10 × 100 ms for the connection, then reports a connection error.
            while (!operateHelper.isConnected()){
                // Code 777 is reported on every program-requested stop, and the method returns.
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if(checkNums >= 10){
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;try {Thread.sleep(100);} catch (Exception e){e.printStackTrace();}
            }
            // Once connected, waits in 10 ms steps, with no limit, for as long as the helper is
            // still checking the connection. Only the stop flag ends the wait early.
            while (operateHelper.isCheckingConnection()){
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {Thread.sleep(10);} catch (Exception e){e.printStackTrace();}
            }
            //判断串口是否被占用
            if(operateHelper.isSerialWorking()){
                System.out.println("打印机串口被占用！");
                // The job is refused before any frame is sent.
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            //等待点阵生成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0){
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // Until the generator has queued at least one entry, the shared progress title and
                // message show the waiting text on every 5 ms pass.
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try {Thread.sleep(5);} catch (Exception e){e.printStackTrace();}
            }
            //开始打印，初次发送唤醒打印机
            while (responseType == ResponseType.resend){//主动唤醒打印机
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // The restore handshake is repeated until the reply is not resend. Any other
                // outcome, including error or resnull, falls through to the status loop, which
                // deals with it.
                byte[] rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            // The button state reflects the current pause flag unless the button is hidden.
            if(!operateHelper.isHiddenPrintButton())ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            // Outer loop over queued entries, inner loop over copies counted from 1. Doing
            // printIndex-- and then continue retries the same copy, because the loop increment
            // restores the index.
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                for (int printIndex = 1; printIndex <= operateHelper.getPrintCounts(); printIndex++) {
                    //发送询问指令，等待打印机就绪
                    operateShakeHandCommand();
                    // Checked after each status poll: a printer stop or a missing reply aborts
                    // with -1.
                    if(responseType == ResponseType.exit){
                        System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if(responseType == ResponseType.resnull){
                        System.out.println("打印机无应答！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (operateHelper.isStopPrintThread()){//是否在请求取消打印
                        System.out.println("程序请求取消打印操作！");
                        //已下发过打印数据时，需要发送取消指令
                        if(operateHelper.getSendPrintNum() > 0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    //重置为发送状态
                    responseType = ResponseType.resend;
                    // Sheet number counted from 1 across the whole job. With 3 copies, listIndex = 1 and
                    // printIndex = 2 give sheet 5.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                    // On the last sheet, and only when no pause is active, the progress button is
                    // hidden.
                    if (((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum()) <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()){//检测到打印的最后一张，可隐藏打印按钮
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    // Waits until the dot array thread has queued data for this entry. The job is
                    // abandoned if that thread has stopped with nothing queued.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                        if (operateHelper.isStopPrintThread()){
                            System.out.println("程序请求取消打印操作！");
                            //已下发过打印数据时，需要发送取消指令
                            if(operateHelper.getSendPrintNum() > 0){
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        //点阵生成线程已终止，异常退出
                        if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if(operateHelper.getSendPrintNum() > 0){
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
                    if(operateHelper.isRFIDPrinter()){
                        // An RFID printer still has content when only RFID data is queued for the
                        // entry. Other printers need bitmap data.
                        if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                            hasPrintContent = false;
                        }
                    }else {
                        if(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                            hasPrintContent = false;
                        }
                    }
                    if(!hasPrintContent){
                        System.out.println("无打印内容！");
                        if(operateHelper.getSendPrintNum() > 0){
                            operateCancelCommand();
                        }
                        // The job ends with No_Printing_Content, after a cancel if sheets were
                        // already sent.
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }

                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                    if (operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    //发送RFID信息
                    String rfidString = "";
                    // Takes the head of the RFID queue. The head belongs to the current entry
                    // because queues are dequeued only after all copies are done.
                    if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0){
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if(!rfidString.isEmpty()){
                        // Without a queued location the data goes to epc, and without a queued
                        // byte type it is read as single_byte.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0){
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }

                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0){
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        //如果是双字节存储，检测RFID内容是否包含16进制以外的字符串
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            // double_byte data must contain only hex digits and be at most 510
                            // characters, which is at most 255 bytes and fits the one-byte item
                            // length. Otherwise the job ends with Print_Rfid_Error.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if(!rfidString.matches(rfidRegex) || rfidString.length() > 510){
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if(operateHelper.getSendPrintNum() > 0){
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            //双字节RFID内容长度不能为奇数
                            if(rfidString.length()%2>0){
                                // Pads odd lengths so that characters pair up. Example: "ABC"
                                // becomes "ABC0", which gives two bytes.
                                rfidString += "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType){
                            case double_byte:
                                // Each pair of hex characters becomes one byte, so the array is
                                // half the string length.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for(int i=0; i<rfidString.length(); i+=2){
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i/2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            case single_byte:
                            default:
                                // single_byte text is converted by the helper to a hex string
                                // capped at 256 characters. An empty result leaves the array null,
                                // and no RFID frame is sent.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if(!tempRfidString.isEmpty()){
                                    if(tempRfidString.length() > 256){
                                        tempRfidString = tempRfidString.substring(0,256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                        }
                        if(tempRfidString2Byte != null){
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // Resends the RFID frame while the reply asks for it.
                            while (responseType == ResponseType.resend){
                                byte[] rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // A missing reply or an error retries this copy. Example: printIndex 2
                            // becomes 1 and the loop increment returns it to 2, so the status
                            // poll, RFID data and blocks repeat.
                            if(responseType == ResponseType.resnull || responseType == ResponseType.error){//打印机未响应或出错，重试当前张
                                //返回至之前工作点，重新询问之后再进入这个环节，发送点阵数据重新打印
                                printIndex--;
                                continue;
                            }else {
                                // Reset so that the first block is sent.
                                responseType = ResponseType.resend;//主动设为重发
                            }
                        }
                    }

                    // The entry's blocks come from the head of the dot queue, which stays in place
                    // until all copies are done.
                    ArrayList<ixvodorPrinterByteArrayHelper> arrayHelperList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if(arrayHelperList != null&&arrayHelperList.size() > 0){
                        float verticalScale = CreateP51DotArray.verticalScale;
                        int labelHeight = 0;
                        // Label height is one side of the entry's rectangle times the vertical
                        // scale, rounded by MathFloat. Element 1 is used for directions 0 and 2,
                        // and element 0 for any other direction.
                        if(operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2){//按打印方向取标签高度
                            // The height axis depends on the print direction: directions 0 and 2
                            // use element 1 of the label rectangle, the others use element 0. The
                            // label rectangle list is indexed by listIndex and is never dequeued here.
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                        }else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                        }
                        boolean isPrinterRequestStop = false;
                        for(int i=0;i<arrayHelperList.size();i++){
                            ixvodorPrinterByteArrayHelper blockParam = arrayHelperList.get(i);
                            // Indexes count down in list order. Example: 3 blocks are sent with
                            // indexes 2, 1 and 0.
                            int blockIndex = arrayHelperList.size() - i - 1;

                            while (responseType == ResponseType.resend){
                                byte[] rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex,blockParam.getHeight(), labelHeight);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }

                            //多区块叠加打印时，主动发送询问，如果查询到的是忙等待状态继续发送指令，直至成功再发送之后的区块
                            while (responseType == ResponseType.wait){
                                // While the printer is busy after a block, it is polled before the
                                // next block. A resend reply counts as still busy. A stop here
                                // sends a cancel whether or not a sheet was sent yet.
                                if (operateHelper.isStopPrintThread()) {
                                    System.out.println("程序请求取消打印操作！");
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                byte[] rebyte = operateShakeHand(PrintTaskState.search);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if(responseType == ResponseType.resend){
                                    responseType = ResponseType.wait;
                                }
                            }
                            //标记发送请求中断打印任务
                            if(responseType == ResponseType.exit){
                                // A printer stop does not cut the sheet short: the rest of the
                                // blocks are still sent, and the stop is handled once the sheet is
                                // counted.
                                isPrinterRequestStop = true;
                            }
                            if(responseType == ResponseType.resnull || responseType == ResponseType.error){//打印机未响应或出错，重试当前张
                                //确保询问时能获取到正确的下一张下发的编号
                                printIndex--;
                                break;
                            }else {
                                responseType = ResponseType.resend;
                            }
                        }
                        // The retried copy is not counted as sent.
                        if(responseType == ResponseType.resnull || responseType == ResponseType.error){
                            continue;//不添加已下发数量
                        }
                        // Sent count equals the sheet number. Code 999 is reported after each
                        // sheet.
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * listIndex + printIndex);
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        //回调单张发送完成
                        operateHelper.callbackPrinterOperateInterface(999);
                        // A printer stop ends the job only when sheets remain. A stop during the
                        // last sheet lets the job finish normally.
                        if(isPrinterRequestStop && operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts())){
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }
                // The dot data and RFID lists are queues aligned with listIndex. Each copy of an entry
                // reads index 0, and the heads are removed only after all copies of that entry are
                // done.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                // The RFID queues lose their heads too, and each list is checked first because it
                // may be empty.
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                // One pending entry is consumed, so the wait loops block until the generator
                // queues the next one.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            // Code 0 is reported only after every entry and copy has been sent.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        }catch (Exception ex){
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
