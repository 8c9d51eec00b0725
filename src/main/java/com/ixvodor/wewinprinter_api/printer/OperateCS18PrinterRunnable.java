/*
 * Runs one print job against a CS18 label printer on its own thread. Every command is framed as
 * 0x66, a two-byte length with the low byte first, a command byte, the payload and a trailing
 * check byte, and every reply becomes a ResponseType through parsingResponseByteArray. run waits
 * for a connection and for the dot-array producer, then sends a restore frame. For each copy of
 * each list entry it polls status through operateShakeHandCommand, may write RFID data with
 * command 0x1A, and streams the copy's bitmap blocks with command 0x1B. The responseType field is
 * shared by these steps: each send loop repeats while it is resend, so the code resets it to
 * resend before every new send.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * CS18型号打印机打印操作执行线程类
 */
class OperateCS18PrinterRunnable implements Runnable{

    /**
     * 应答类型枚举
     */
    private enum ResponseType{
        /**
         * 等待
         */
        wait,
        /**
         * 异常
         */
        error,
        /**
         * 暂停
         */
        pause,
        /**
         * 重发
         */
        resend,
        /**
         * 退出
         */
        exit,
        /**
         * 成功
         */
        success,
        /**
         * 无应答
         */
        resnull
    }

    /**
     * 打印任务状态
     */
    private enum PrintTaskState{
        /**
         * 查询
         */
        search,
        /**
         * 暂停
         */
        pause,
        /**
         * 恢复
         */
        restore,
        /**
         * 取消
         */
        cancel
    }

    /**
     * Parsed reply holding the action the caller should take and the host error code taken from
     * the status byte. The parser sets responseType on every path, and reError stays 0 for empty,
     * short or forced-exit replies.
     */
    private class ResponseResult{
        private ResponseType responseType = ResponseType.success;
        private int reError = 0;
    }

    /**
     * Carries the transport, job settings, pause and stop flags, the dot-array producer and the
     * host callback; every frame is sent and every status is reported through it.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Shared by run and operateShakeHandCommand. Starting at resend makes the first restore
     * handshake in run go out at least once, because every send loop keeps going while this is
     * resend.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateCS18PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper){
        this.operateHelper = _operateHelper;
    }

    /**
     * 任务查询
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState)
    {
        // Six-byte status frame: 0x66, length 6 as low then high byte, command 0x10, the
        // task-state code, then the check byte.
        byte [] send10Byte = new byte[6];
        send10Byte[0] = (byte)0x66;
        send10Byte[1] = (byte)0x06;
        send10Byte[2] = (byte)0x00;
        send10Byte[3] = (byte)0x10;
        // Task-state codes are pause 1, restore 2 and cancel 3; search falls to the default and
        // sends 0.
        switch (printTaskState){
            case pause:
                send10Byte[4] = (byte)(0x01 & 0xFF);
                break;
            case restore:
                send10Byte[4] = (byte)(0x02 & 0xFF);
                break;
            case cancel:
                send10Byte[4] = (byte)(0x03 & 0xFF);
                break;
            default:
                send10Byte[4] = (byte)(0x00 & 0xFF);
                break;
        }
        // The check byte is computed only after bytes 0 to 4 are filled, so this must remain the
        // last write before sending.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // Returns the raw reply; every caller passes it straight to parsingResponseByteArray.
        return  operateHelper.sendMessage(send10Byte,0,true,5000);
    }

    /**
     * 任务查询命令
     */
    private void operateShakeHandCommand(){
        // An exit reply left by an earlier step stays in the field; returning here lets run see it
        // and end the job.
        if (responseType == ResponseType.exit){
            return;
        }
        // A previous no-answer is turned back into resend so the loop below polls again instead of
        // returning at once.
        if (responseType == ResponseType.resnull){
            responseType = ResponseType.resend;
        }
        //等待打印机准备好状态
        byte [] rebyte;
        // Last error code reported to the host during this call; a callback fires only when the
        // printer's code changes, so one error is not re-reported on every poll.
        int reError = 0;
        // The loop ends when the status query answers success, exit or resnull, or when the job is
        // stopped.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()){
            // A host pause not yet forwarded: auto-pause is set first to mark it as forwarded,
            // then pause frames repeat while the printer answers resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            // Host cleared its pause while the printer is still held: restore frames repeat while
            // the answer is resend. A restore not ending in error clears the remembered code so a
            // recurring error is reported again.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                if (responseType != ResponseType.error)
                    reError = 0;
            }
            // Each pass ends with a status query whose reply decides whether the loop runs again.
            rebyte = operateShakeHand(PrintTaskState.search);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            // An error marks the printer as auto-paused; on the next pass, if the host is not
            // pausing, the restore branch above sends a restore frame.
            if (responseType == ResponseType.error){
                operateHelper.setPrinterAutoPause(true);
            }
            // Printer-side pause: the host is told only when it did not ask for the pause itself,
            // and auto-pause is set so no pause frame is sent back on the next pass.
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // Ready reply: if the host is paused while the printer held the pause, the host is
            // told the printer resumed; auto-pause clears and the error memory resets to 0.
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // Example: polls reporting 7, 7 and then a wait reply with code 0 give one callback
            // with 7; a later 17 gives another callback.
            if (reError != responseResult.reError){
                reError = responseResult.reError;
                if (reError != 0){
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }

    /**
     * 取消打印命令
     */
    private void operateCancelCommand(){
        //程序请求取消打印操作
        if (operateHelper.isStoppingPrintThread()){
            // Cancel is sent only while the helper reports the job as stopping. This local shadows
            // the field, so cancel replies leave the state run reads untouched; frames repeat
            // until the printer stops answering resend.
            ResponseType responseType = ResponseType.resend;
            //请求打印机取消当前打印任务
            while (responseType == ResponseType.resend) {
                byte [] rebyte = operateShakeHand(PrintTaskState.cancel);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
        }
    }

    /**
     * 发送RFID内容命令
     * @param rfidByteList RFID内容
     * @param rfidStorageLocation RFID存储区域
     * @return 应答字节数组
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList,ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // Five bytes of framing: 0x66, two length bytes, command 0x1A and the check byte. Each
        // RFID entry adds a location byte and a length byte before its data, so one 12-byte entry
        // gives 5 + 2 + 12 = 19.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += 2 + rfidByte.length;
            byte [] tempByteArray = new byte[2 + rfidByte.length];
            byte storageLocation;
            // Location codes are reserved 0, epc 1 (the default), tid 2 and user 3; the same code
            // is written for every entry.
            switch (rfidStorageLocation){
                case reserved:
                    storageLocation = 0x00;
                    break;
                case tid:
                    storageLocation = 0x02;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
                default:
                    storageLocation = 0x01;
                    break;
            }
            int tempByteIndex = 0;
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low 8 bits of the entry length are stored, so an entry is described exactly
            // only up to 255 bytes; run caps double-byte input at that size.
            tempByteArray[tempByteIndex++] = (byte)(rfidByte.length & 0xFF);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte [] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = (byte)0x66;
        //指令长度，超过255字节时占两个字节
        byte [] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255){
            //低字节
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            //高字节
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }
        else{
            //低字节
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            //高字节
            send1AByte[tempByteIndex++] = (byte)0x00;
        }
        // Command byte; entries follow directly, and the final slot is left for the check byte.
        send1AByte[tempByteIndex++] = (byte)0x1A;
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        // The entry loop never reaches the last slot, so the check byte is computed over the
        // finished frame and placed there.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // Sent through the two-argument overload, unlike the status and block frames.
        return operateHelper.sendMessage(send1AByte,0);
    }

    /**
     * 压缩点阵命令
     * @param blockBytes 点阵数据
     * @param blockIndex 块序号
     * @param blockLines 块高度
     * @param labelHeight 模板点阵高度
     * @return 压缩点阵数据应答字节数组
     */
    private byte[] operate1BCommand(byte[] blockBytes,int blockIndex,int blockLines,int labelHeight){
        // Seventeen bytes precede the bitmap: 0x66, length (2), 0x1B, darkness/gap, cut/save,
        // total count (2), current number (2), start (1), label height (2), block lines (2), block
        // index and storage; the check byte adds one more. Example: a 100-byte block makes 118
        // bytes, length 0x76, 0x00.
        int datelength = blockBytes.length + 17;
        int sendByteTotalLength = datelength + 1;
        byte [] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = (byte)0x66;
        //指令长度，超过255字节时占两个字节
        byte [] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255){
            //低字节
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            //高字节
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }
        else{
            //低字节
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            //高字节
            send1BByte[tempByteIndex++] = (byte)0x00;
        }
        send1BByte[tempByteIndex++] = (byte)0x1B;
        //设置标签偏移间隙值及浓度
        int tempDarkness = operateHelper.getDarkness();
        if (tempDarkness > 0 ){
            tempDarkness &= 0x1F;
        }
        else{
            tempDarkness = 0x1F;
        }
        byte tempDarknessByte;
        // A non-negative gap setting forces gap type 0x20 regardless of clearance type. Otherwise
        // bits 5 to 7 follow it: translucent 0x00, blackmark 0x40, ddf 0x20, anything else 0xE0.
        // Example: darkness 10, gap -1, blackmark gives 0x4A.
        if (operateHelper.getDdfGap() >= 0){
            tempDarknessByte = (byte)(0x20 | tempDarkness);
        }
        else{
            switch (operateHelper.getLabelClearanceType()){
                case translucent:
                    tempDarknessByte = (byte)(0x00 | tempDarkness);
                    break;
                case blackmark:
                    tempDarknessByte = (byte)(0x40 | tempDarkness);
                    break;
                case ddf:
                    tempDarknessByte = (byte)(0x20 | tempDarkness);
                    break;
                default:
                    tempDarknessByte = (byte)(0x80 | 0x40 | 0x20 | tempDarkness);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        //切纸类型及保存标签开关
        int labelCutType = operateHelper.getLabelCutType();
        if (labelCutType >= 0){
            labelCutType &= 0x07;
        }
        else{
            labelCutType = 0x07;
        }
        int labelSave;
        if (operateHelper.getLabelSave()){
            labelSave = 0x08;
        }
        else{
            labelSave = 0x00;
        }
        send1BByte[tempByteIndex++] = (byte)((labelCutType & 0x07) | (labelSave & 0x08));
        //打印总数
        byte [] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            //低字节
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            //高字节
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            //低字节
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            //高字节
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }
        //当前打印标签序号
        byte [] currNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255) {
            //低字节
            send1BByte[tempByteIndex++] = currNumTemp[1];
            //高字节
            send1BByte[tempByteIndex++] = currNumTemp[0];
        } else {
            //低字节
            send1BByte[tempByteIndex++] = currNumTemp[0];
            //高字节
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }
        //起始位置
        send1BByte[tempByteIndex++] = (byte)0x01;
        //打印标签高度
        byte [] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 255){
            //低字节
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            //高字节
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }
        else{
            //低字节
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            //高字节
            send1BByte[tempByteIndex++] = (byte)0x00;
        }
        //压缩点阵高度
        byte [] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255){
            //低字节
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            //高字节
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }
        else{
            //低字节
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            //高字节
            send1BByte[tempByteIndex++] = (byte)0x00;
        }
        //块序号
        send1BByte[tempByteIndex++] = (byte)(blockIndex & 0xFF);
        //存储位置
        send1BByte[tempByteIndex++] = (byte)0x00;
        //点阵数据
        for (byte tempByte : blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        // Check byte goes last, after the bitmap has been copied in.
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        // run parses this reply; a wait answer is then polled with status queries until printing
        // moves on.
        return operateHelper.sendMessage(send1BByte,0,true,5000);
    }

    /**
     * 解析打印机应答的字节数组
     * @param reByte 打印机应答的字节数组
     * @return 解析结果类
     */
    private ResponseResult parsingResponseByteArray(byte [] reByte){
        ResponseResult responseResult = new ResponseResult();
        // An empty or missing reply means no answer; callers either retry the copy or end the job
        // on resnull.
        if (reByte == null || reByte.length <= 0){
            responseResult.responseType = ResponseType.resnull;
            return responseResult;
        }
        // Replies under 36 bytes carry no full status. A frame whose fourth byte is 0x11 counts as
        // no answer; any other short reply asks for a resend.
        if (reByte.length < 36){
            if (reByte.length >= 6 && reByte[3] == (byte)0x11){
                responseResult.responseType = ResponseType.resnull;
            }
            else{
                responseResult.responseType = ResponseType.resend;
            }
            return responseResult;
        }
        //parsing Status
        int reError = 0;
        // The low six bits of byte 4 hold the status code mapped to a host error code; bits 6 and
        // 7 of the same byte are read below as the resend and wait flags.
        switch (reByte[4] & 0x3F){
            //正常状态
            case 0x00 :
                reError = 0;
                break;
            //开盖
            case 0x01 :
                reError = 17;
                break;
            //无碳带
            case 0x02 :
                reError = 7;
                break;
            //碳带错误
            case 0x03 :
                reError = 15;
                break;
            //无标签
            case 0x04 :
                reError = 19;
                break;
            //可能碳带用完
            case 0x05 :
                reError = 20;
                break;
            //标签用完
            case 0x06 :
                reError = 40;
                break;
            //标签挂纸
            case 0x07 :
                reError = 21;
                break;
            //RIBBON_BREAK
            case 0x08 :
                reError = 29;
                break;
            //运送标签错误
            case 0x09 :
                reError = 24;
                break;
            //打印机未准备好
            case 0x0A :
                reError = 22;
                break;
            //系统错误
            case 0x0B :
                reError = 12;
                break;
            //机器变换
            case 0x0C :
                reError = 27;
                break;
            //未保存标签
            case 0x0D :
                reError = 37;
                break;
            //暂停打印
            case 0x0E :
                reError = 38;
                break;
            //标签过短
            case 0x0F :
                reError = 39;
                break;
            //强制退出
            case 0x10 :
                reError = 0;
                // Forced exit returns at once with error 0 and skips the byte-35 and flag checks
                // below.
                responseResult.responseType = ResponseType.exit;
                return responseResult;
            //不明错误
            default :
                // Any code not listed maps to 35.
                reError = 35;
                break;
        }
        responseResult.reError = reError;
        // The top three bits of byte 35 give a value from 0 to 7: 1 means paused, used only when
        // there is no error, and 3 means exit. Example: 0x20 gives 1 and 0x60 gives 3.
        byte tempByte = (byte)((reByte[35] & 0xff) >> 5);
        //打印机暂停
        if (tempByte == 1  && reError == 0){
            responseResult.responseType = ResponseType.pause;
        }
        else if (tempByte == 3){
            //打印机退出
            responseResult.responseType = ResponseType.exit;
        }
        else{
            //打印机等待
            if (((reByte[4] & 0x80) >> 7 & 0x01) == 1){
                // Precedence is wait flag, then resend flag, then error code, then success.
                // Example: byte 4 = 0x81 with byte 35 = 0 yields reError 17 and type wait.
                responseResult.responseType = ResponseType.wait;
            }
            else if (((reByte[4] & 0x40) >> 6 & 0x01) == 1){
                //打印机重新发送
                responseResult.responseType = ResponseType.resend;
            }
            else if (reError != 0){
                //打印机异常
                responseResult.responseType = ResponseType.error;
            }
            else{
                responseResult.responseType = ResponseType.success;
            }
        }
        return responseResult;
    }

    @Override
    public void run() {
        // Any exception raised during the job is caught at the end and reported as OperateError.
        try {
            byte [] rebyte;
            int checkNums = 0;
            // The program waits up to about one second (10 × 100 ms) for a connection. After that
            // it raises a connection error and stops.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10){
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
            // After connecting, waits in 10 ms steps while the helper is still checking the
            // connection; only the stop flag ends this wait early.
            while (operateHelper.isCheckingConnection()){
                if (operateHelper.isStopPrintThread()){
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
            // A busy serial port ends the job before any frame is sent.
            if (operateHelper.isSerialWorking()){
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            // Waits until the producer has at least one entry pending, showing the waiting title
            // and message meanwhile.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0){
                if (operateHelper.isStopPrintThread()){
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
            //等待打印机准备好状态
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // Restore frames repeat until the answer is anything but resend; only the stop
                // flag interrupts this. Whatever ends it, including exit or resnull, stays in the
                // field for operateShakeHandCommand to act on.
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
            if (!operateHelper.isHiddenPrintButton()){
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            //开始打印
            for (int listIndex=0;listIndex<operateHelper.getPrintListCount();listIndex++) {
                for (int printIndex=1;printIndex<=operateHelper.getPrintCounts();printIndex++){
                    // Before each copy, status polling blocks until the printer is ready, asks to
                    // exit, stops answering, or the job is stopped.
                    operateShakeHandCommand();
                    //退出
                    if (responseType == ResponseType.exit){
                        System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (responseType == ResponseType.resnull){
                        System.out.println("打印机无应答！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // The printer gets a cancel frame only if at least one copy was already
                    // delivered; otherwise only the host is told.
                    if (operateHelper.isStopPrintThread()){
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Reset so that the RFID and block send loops below run at least once.
                    responseType = ResponseType.resend;
                    //当前打印份数
                    operateHelper.setCurrPrintNum((operateHelper.getPrintCounts() * listIndex) + printIndex);
                    //隐藏"暂停"或"恢复"按钮，仅剩一张待打印时
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0  && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //等待点阵数据生成
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()){
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0){
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (operateHelper.getDotArrayThreadClass().isDotArrayQueueEnded()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0){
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
                    //没有待打印内容跳出
                    boolean hasPrintContent = true;
                    if (operateHelper.isRFIDPrinter()){
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                            hasPrintContent = false;
                        }
                    }
                    else{
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                            hasPrintContent = false;
                        }
                    }
                    if (!hasPrintContent){
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    //请求打印机打印当前打印任务
                    if (operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    // Only the head of each RFID queue is used, matching the bitmap queue head; an
                    // empty string skips the RFID write.
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0){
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
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte content must be hex digits and at most 510 characters,
                            // which yields at most 255 bytes and fits the one-byte entry length in
                            // operate1ACommand.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex) || rfidString.length() > 510) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0){
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            } else {
                                // Odd-length hex is padded on the right: "ABC" becomes "ABC0",
                                // giving 0xAB and 0xC0.
                                if (rfidString.length() % 2 > 0) {
                                    rfidString += "0";
                                }
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case single_byte:
                                // Single-byte text is turned into a hex string by the helper and
                                // cut to its first 256 characters before conversion; an empty
                                // result leaves no bytes and skips the write.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                            default:
                                // Each pair of hex characters becomes one byte, so "1A2B" gives
                                // 0x1A and 0x2B.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // The 0x1A frame is repeated while the printer answers resend.
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //重新发送
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // Lowering printIndex and then continuing repeats the same copy number,
                                // because the for-loop raises printIndex back. responseType stays resnull
                                // or error, and operateShakeHandCommand keeps polling on the next
                                // pass until the printer is ready.
                                printIndex -= 1;
                                continue;
                            }
                            // Pause, wait or exit replies to the RFID write are not acted on here;
                            // the state is reset so the block loop sends.
                            responseType = ResponseType.resend;
                        }
                    }
                    //获取当前打印点阵集合
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // An empty block list skips this copy without sending anything or counting it
                    // as sent.
                    if (blockParamList == null || blockParamList.size() <= 0){
                        continue;
                    }
                    //获取模板高度参数
                    float verticalScale = CreateCS18DotArray.verticalScale;
                    int labelHeight;
                    // Directions 0 and 2 take the rectangle's second value as the height, other
                    // directions the first; it is scaled by CreateCS18DotArray.verticalScale. The
                    // rectangle list is indexed by listIndex, while bitmaps come from the queue
                    // head.
                    if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2){
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[1] * verticalScale);
                    }
                    else{
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(listIndex)[0] * verticalScale);
                    }
                    boolean isPrinterRequestStop = false;
                    //发送待打印点阵数据
                    for (int i=0;i<blockParamList.size();i++) {
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                        // Blocks are numbered downward in send order: four blocks go out as 3, 2,
                        // 1, 0.
                        int blockIndex = blockParamList.size() - i - 1;
                        while (responseType == ResponseType.resend){
                            rebyte = operate1BCommand(blockParam.getByteArray(),blockIndex,blockParam.getHeight(),labelHeight);
                            ResponseResult responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                        }
                        //等待打印完成
                        while (responseType == ResponseType.wait){
                            if (operateHelper.isStopPrintThread()) {
                                System.out.println("程序请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            rebyte = operateShakeHand(PrintTaskState.search);
                            ResponseResult responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                            if (responseType == ResponseType.resend){
                                responseType = ResponseType.wait;
                            }
                        }
                        //退出
                        if (responseType == ResponseType.exit){
                            // A printer exit does not end the copy at once; remaining blocks are
                            // still sent and the decision waits until the copy is counted.
                            isPrinterRequestStop = true;
                        }
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            // A lost or error reply on any block re-runs the whole copy. printIndex is
                            // lowered here and raised again by the loop's increment, so the copy
                            // restarts from its RFID write and its first block.
                            printIndex -= 1;
                            break;
                        }
                        // Reset before the next block so its send loop runs.
                        responseType = ResponseType.resend;
                    }
                    if (responseType == ResponseType.resnull  || responseType == ResponseType.error){
                        // Skips the sent-number update so the repeated copy keeps the same number.
                        continue;
                    }
                    // Delivered copy number, using the same formula as the current number; 999 is
                    // reported after each delivered copy.
                    operateHelper.setSendPrintNum((operateHelper.getPrintCounts() * listIndex) + printIndex);
                    System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                    operateHelper.callbackPrinterOperateInterface(999);
                    // A printer exit ends the job only if copies remain; after the last copy the
                    // job finishes normally.
                    if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()){
                        System.out.println("打印机请求取消打印操作！");
                        operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                // After all copies of an entry, the heads of the bitmap and RFID queues are
                // dropped and the pending count lowered, so the next entry finds its data at index
                // 0.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Reports 0 once every copy of every entry has been handled.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        }
        catch (Exception ex){
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            // The exception message is only printed; the host receives just the OperateError code.
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
