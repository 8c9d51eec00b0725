/*
 * Runs one print job on a label printer over a byte protocol in which every frame starts with
 * 0x66, carries a two-byte length field and a command byte, and ends with a checksum from
 * operateHelper. run() waits for the connection, the port and the first prepared bitmap. It then
 * loops over each label entry and each copy, polling the printer (command 0x10), optionally
 * sending RFID data (0x1A) and streaming the label image in blocks (0x1B). Every reply goes
 * through parsingResponseByteArray, and the resulting ResponseType is kept in the shared
 * responseType field, which drives each retry loop and hands state between run() and
 * operateShakeHandCommand(). Prepared data is consumed from the head of the dot-array thread's
 * lists after all copies of an entry are sent.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * P20打印机打印操作线程类
 */
class OperateP20PrinterRunnable implements Runnable {
    /**
     * 打印机操作接口
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * 应答状态类型
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * 构造方法
     * @param _operateHelper 打印机操作接口
     */
    public OperateP20PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    /**
     * 检测打印机当前状态
     * @param printTaskState 打印任务类型
     * @return 打印机返回数据
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // The frame is always six bytes: header, length 6 with a zero high byte, command 0x10, one
        // sub-code byte and the checksum.
        byte[] sendBytes = new byte[6];
        sendBytes[0] = 0x66;
        sendBytes[1] = 0x06;
        sendBytes[2] = 0x00;
        sendBytes[3] = 0x10;
        // The sub-code is 0 for search, 1 for pause, 2 for restore and 3 for cancel, so the
        // printer tells a status poll apart from a state change.
        switch (printTaskState){
            case search:
                sendBytes[4] = 0x00;
                break;
            case pause:
                sendBytes[4] = 0x01;
                break;
            case restore:
                sendBytes[4] = 0x02;
                break;
            case cancel:
                sendBytes[4] = 0x03;
                break;
        }
        // The checksum is computed over the whole array while its last slot is still zero, and is
        // then stored in that slot.
        sendBytes[5] = operateHelper.getCheckNum(sendBytes);
        return operateHelper.sendMessage(sendBytes, 0, true, 5000);
    }

    /**
     * 检测打印机当前状态
     */
    private void operateShakeHandCommand(){
        //判断打印机连接
        if(responseType == ResponseType.exit) return;
        // A previous no-reply result is turned back into resend so the polling loop below runs at
        // least once; an exit result makes the method return at once.
        if(responseType == ResponseType.resnull){
            responseType = ResponseType.resend;
        }
        byte[] rebyte;
        ResponseResult responseResult;
        int reError = 0;

        // The loop ends on success, exit or resnull, or when a stop is requested. The caller
        // checks responseType afterwards to decide between continuing, aborting or cancelling.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause
                || responseType == ResponseType.error || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()){
            //判断打印操作线程运行状态
            if(operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
            {
                // The program asked to pause but the printer is not yet marked paused, so a pause
                // command is sent. The auto-pause flag is set first, which keeps this branch from
                // firing again on the next poll.
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                // Resending repeats while the reply is short or has the retransmit bit. Any other
                // result, including no reply, ends the inner loop and is overwritten by the search
                // poll below.
                while (responseType == ResponseType.resend){
                    //暂停打印机操作
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            if(!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause())
            {
                // The program released its pause while the printer is still marked paused, so a
                // restore command is sent. This branch also runs after an error poll, because an
                // error sets the auto-pause flag; the next iteration then sends restore unless the
                // program itself is paused.
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    //恢复打印机操作
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // Clearing reError lets a later error code be reported again even if it equals the
                // one last reported.
                if(responseType != ResponseType.error)
                    reError = 0;
            }

            //检测打印机状态
            rebyte = operateShakeHand(PrintTaskState.search);
            // The status poll decides whether the outer loop continues. Its result and error code
            // feed the flag updates and callbacks below.
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            // An error marks the printer as paused, which makes the next iteration send a restore
            // command when the program is not paused.
            if(responseType == ResponseType.error){
                operateHelper.setPrinterAutoPause(true);
            }
            // A printer-side pause is reported to the program only when neither side had already
            // paused, so a pause the program asked for is not echoed back as a printer request.
            if(responseType == ResponseType.pause){
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求暂停打印操作！");
                    //暂停请求
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // On a normal poll after a program pause, the restore callback tells the program that
            // the printer has resumed. The auto-pause flag is then cleared in every success case.
            if(responseType == ResponseType.success){
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求恢复打印操作！");
                    //恢复请求
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // The error callback fires only when the error code changes, not on every poll.
            // reError is cleared on success and after a restore that reports no error, so the
            // same error is reported again if it comes back later.
            if(reError != responseResult.reError){
                reError = responseResult.reError;
                // A change back to zero only updates the stored code; no callback is made for it.
                if(reError != 0){
                    //打印机故障，打印机暂停打印状态
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }

    /**
     * 取消打印命令
     */
    private void operateCancelCommand(){
        // Nothing is sent unless the helper reports a stop in progress. The cancel calls after a
        // printer-requested exit therefore only send a frame when that flag is also set.
        if(operateHelper.isStoppingPrintThread()){
            ResponseResult responseResult;
            byte[] rebyte;
            //使用局部应答状态，不影响当前打印应答状态
            ResponseType responseType = ResponseType.resend;
            // The local variable shadows the field, so the shared state run() relies on is left
            // untouched by the cancel exchange.
            while (responseType == ResponseType.resend){
                //取消操作
                rebyte = operateShakeHand(PrintTaskState.cancel);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
        }
    }

    /**
     * 发送传输打印数据的RFID信息
     * @param rfidByteList RFID字节字符串列表
     * @param rfidStorageLocation RFID存储区域
     * @return Byte字节数组，打印机返回具体数据
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // The base length 5 covers the header, two length bytes, the command byte and the
        // checksum. For example, one 12-byte EPC entry adds 14 bytes, giving a 19-byte frame: 66
        // 13 00 1A 01 0C, the 12 data bytes and the checksum.
        int sendByteTotalLength = 5;
        //获取发送字节
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList) {
            // Each entry is a storage-area code (reserved 0, epc 1, tid 2, user 3), a one-byte
            // data length and the data itself.
            byte[] rfidEntry = new byte[2 + rfidByte.length];
            sendByteTotalLength = sendByteTotalLength + rfidEntry.length;
            int offset = 0;
            switch (rfidStorageLocation){
                case epc:
                    rfidEntry[offset++] = (byte) 0x01;
                    break;
                case reserved:
                    rfidEntry[offset++] = (byte) 0x00;
                    break;
                case tid:
                    rfidEntry[offset++] = (byte) 0x02;
                    break;
                case user:
                    rfidEntry[offset++] = (byte) 0x03;
                    break;
            }
            // Only the low 8 bits of the length are kept. run() limits double-byte data to 510 hex
            // characters, which is at most 255 bytes, and single-byte data to 256 hex characters.
            rfidEntry[offset++] = (byte) (rfidByte.length & 0xFF);
            for (byte b : rfidByte) {
                rfidEntry[offset++] = b;
            }
            rfidSendByteList.add(rfidEntry);
        }
        byte[] sendBytes = new byte[sendByteTotalLength];
        int currIndex = 0;
        //操作位置
        sendBytes[currIndex++] = 0x66;
        // For totals up to 255 the single length byte is followed by 0x00. Above that, the
        // helper's two bytes are written in reverse order, keeping the same low-then-high layout.
        byte[] len = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            //长度位
            sendBytes[currIndex++] = len[1];
            sendBytes[currIndex++] = len[0];
        }else {
            //长度位
            sendBytes[currIndex++] = len[0];
            sendBytes[currIndex++] = 0x00;
        }
        //指令位
        sendBytes[currIndex++] = 0x1A;
        //数据位
        for (byte[] rfidSendByte : rfidSendByteList) {
            for (byte sendByteEntry : rfidSendByte) {
                sendBytes[currIndex++] = sendByteEntry;
            }
        }
        //检验位
        sendBytes[sendBytes.length - 1] = operateHelper.getCheckNum(sendBytes);

        // Unlike the handshake and image frames, this frame is sent with the two-argument
        // sendMessage overload.
        return operateHelper.sendMessage(sendBytes, 0);
    }

    /**
     * 发送传输位图数据的图像信息
     * @param blockBytes 位图字节数组
     * @param blockIndex 图像分段序号
     * @param blockLines 分段像素行数
     * @param labelHeight 标签高度
     * @return 打印机返回具体数据
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight){
        //计算所需字节数组总长度
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        //定义打印字节数组
        byte[] sendBytes = new byte[sendByteTotalLength];
        // The 17 fixed bytes are the header, length(2), command, density/gap, cut/save, label
        // total(2), current label number(2), a constant 0x01, label height(2), block rows(2) and
        // block index(2). The checksum adds one more byte, so a 48-byte block gives a 66-byte
        // frame with length field 42 00.
        int currIndex = 0;
        //操作位置
        sendBytes[currIndex++] = 0x66;
        byte[] len = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            //长度位
            sendBytes[currIndex++] = len[1];
            sendBytes[currIndex++] = len[0];
        }else {
            //长度位
            sendBytes[currIndex++] = len[0];
            sendBytes[currIndex++] = 0x00;
        }
        //指令位
        sendBytes[currIndex++] = 0x1B;
        //打印浓度、间隙类型
        int density = operateHelper.getDarkness();
        // Positive darkness keeps only its low five bits, so 10 stays 10 but 33 becomes 1. Zero or
        // negative darkness uses 0x1F.
        if (density > 0){
            //打印浓度
            density = density & 0x1F;
        }else{
            density = 0x1F;
        }
        // The gap type fills the top three bits. A non-negative getDdfGap() forces type 0x20
        // whatever the clearance setting. For example, darkness 10 with blackmark gives 0x0A |
        // 0x40 = 0x4A.
        if(operateHelper.getDdfGap() >= 0){
            //间隙类型：0 定位孔
            density = density | 0x20;
        }else {
            switch (operateHelper.getLabelClearanceType()){
                case none:
                    //间隙类型：3
                    density = density | 0xE0;
                    break;
                case ddf:
                    //间隙类型：0 定位孔
                    density = density | 0x20;
                    break;
                case blackmark:
                    //间隙类型：1 靠黑标
                    density = density | 0x40;
                    break;
                case translucent:
                    //间隙类型：2 透明段
                    density = density | 0x00;
                    break;
            }
        }
        sendBytes[currIndex++]  = (byte)density;
        //切纸、保存标签
        int parameter = 0;
        // Because & binds tighter than |, only the low three bits of the cut type are merged in,
        // and a negative cut type becomes 7.
        if(operateHelper.getLabelCutType() >= 0){
            //切纸
            parameter = parameter | operateHelper.getLabelCutType() & 0x7;
        }else {
            parameter = parameter | 0x07;
        }
        // The save flag is bit 0x08. The else branch ORs in zero, so a label that is not saved
        // leaves the byte as the cut value alone; cut type 2 with save gives 0x0A.
        if(operateHelper.getLabelSave()){
            //保存
            parameter = parameter | 0x08 & 0x8;
        }else {
            parameter = parameter | 0x00 & 0x8;
        }
        sendBytes[currIndex++]  = (byte)parameter;
        //标签数量位
        len = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString((operateHelper.getPrintCounts() * operateHelper.getPrintListCount())));
        // The total is copies times label entries, for example 3 × 4 = 12, written with the same
        // low-then-high layout as the length field.
        if (operateHelper.getPrintCounts() * operateHelper.getPrintListCount() > 255) {
            sendBytes[currIndex++] = len[1];
            sendBytes[currIndex++] = len[0];
        }else {
            sendBytes[currIndex++] = len[0];
            sendBytes[currIndex++] = 0x00;
        }
        //当前标签序号位
        len = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // The current number is the value run() set for this copy before sending, counting from 1
        // across all entries.
        if (operateHelper.getCurrPrintNum() > 255) {
            sendBytes[currIndex++] = len[1];
            sendBytes[currIndex++] = len[0];
        }else {
            sendBytes[currIndex++] = len[0];
            sendBytes[currIndex++] = 0x00;
        }
        sendBytes[currIndex++] = 0x01;
        //标签长度
        len = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // The label height arrives already scaled from run(), and every block of one label carries
        // the same value.
        if (labelHeight > 255) {
            //长度位
            sendBytes[currIndex++] = len[1];
            sendBytes[currIndex++] = len[0];
        }else {
            //长度位
            sendBytes[currIndex++] = len[0];
            sendBytes[currIndex++] = 0x00;
        }
        //分段像素行数
        len = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255) {
            sendBytes[currIndex++] = len[1];
            sendBytes[currIndex++] = len[0];
        }else {
            sendBytes[currIndex++] = len[0];
            sendBytes[currIndex++] = 0x00;
        }
        //分段序号
        sendBytes[currIndex++] = (byte)(blockIndex & 0x00FF);
        // The block index is written low byte first explicitly. run() passes indexes counting
        // down, so the last block of a label carries 0.
        sendBytes[currIndex++] = (byte)((blockIndex >> 8) & 0x00FF);
        //数据位
        for (byte blockByte : blockBytes) {
            sendBytes[currIndex++] = blockByte;
        }
        //检验
        sendBytes[sendBytes.length - 1] = operateHelper.getCheckNum(sendBytes);

        // The image frame goes through the same four-argument send as the status poll, and run()
        // parses each reply before sending the next block.
        return operateHelper.sendMessage(sendBytes, 0, true, 5000);
    }

    /**
     * 解析应答字节数组，返回打印机状态
     * @param reByte 打印机返回字节数组
     * @return 解析结果
     */
    private ResponseResult parsingResponseByteArray(byte[] reByte){
        ResponseResult responseResult = new ResponseResult();
        // A missing or empty reply is reported as resnull, which callers treat as the printer not
        // answering.
        if(reByte == null || reByte.length <= 0){
            //无应答
            responseResult.responseType = ResponseType.resnull;
        }else {
            // Replies shorter than 36 bytes carry no status. One of at least six bytes with 0x11
            // at index 3 counts as no reply, and anything else short asks for a resend.
            if(reByte.length < 36){
                if(reByte.length >= 6 && reByte[3] == 0x11){
                    responseResult.responseType = ResponseType.resnull;
                }else {
                    //重发
                    responseResult.responseType = ResponseType.resend;
                }
            }else {
                //打印机状态
                int reError = 0;
                // Only the low six bits of byte 4 hold the status code; bits 6 and 7 are flags
                // read further down. Each status code maps to a fixed error number passed on to
                // the program.
                switch (reByte[4] & 0x3F){
                    case 0x00:
                        break;
                    case 0x01:
                        //ADCERROT 电压检测异常
                        reError = 17;
                        break;
                    case 0x02:
                        //DOTNULL 温度传感器异常
                        reError = 7;
                        break;
                    case 0x03:
                        //JIAOZHUNNON 需要校准打印机
                        reError = 15;
                        break;
                    case 0x04:
                        //CUTTERRRO 切纸操作错误
                        reError = 19;
                        break;
                    case 0x05:
                        //PRINTERROR 需要重启打印机
                        reError = 20;
                        break;
                    case 0x06:
                        //BATTNOTNULL 电池使用超限，需要校准
                        reError = 40;
                        break;
                    case 0x07:
                        //TEMPERROR 温度数值异常
                        reError = 21;
                        break;
                    case 0x08:
                        //NOLABERROR 无标签
                        reError = 29;
                        break;
                    case 0x09:
                        //LABLACKEOP 标签黑标匹配错误
                        reError = 24;
                        break;
                    case 0x0A:
                        //LABPRIDERR 标签剥离传感器故障
                        reError = 22;
                        break;
                    case 0x0B:
                        //LABPRIDSEN 标签未撕
                        reError = 12;
                        break;
                    case 0x0C:
                        //LABUPERROR 检测到抬纸轴
                        reError = 27;
                        break;
                    case 0x0D:
                        //LABTSERROR 标签传感器异常（P18）
                        reError = 37;
                        break;
                    case 0x0E:
                        //LABERRDEC 标签传感器校准不准（P18）
                        reError = 38;
                        break;
                    case 0x0F:
                        //LABWIDCOR 标签宽度检测异常
                        reError = 39;
                        break;
                    case 0x10:
                        //终止打印
                        responseResult.responseType = ResponseType.exit;
                        return responseResult;
                    default:
                        //打印其他故障，打印机暂停打印状态
                        reError = 35;
                        break;
                }
                // The error code is stored even when the chosen type is not error, so
                // operateShakeHandCommand can report it during pause or wait states.
                responseResult.reError = reError;

                // The top three bits of byte 35 give a value from 0 to 7; only 1 and 3 are acted
                // on.
                byte tempState = (byte)((reByte[35] & 0xFF) >> 5);
                // The checks are taken in order, so the first match wins. For example, byte 4 =
                // 0x88 with a byte-35 state of 0 gives reError 29 and the type wait, because the
                // wait bit is checked before the error case. The same byte with state 1 also ends
                // in wait, since pause requires no error.
                if(tempState == 1 && reError == 0){
                    //等待恢复，打印机暂停打印状态
                    responseResult.responseType = ResponseType.pause;
                }else if(tempState == 3){
                    //等待取消，打印机暂停打印状态
                    responseResult.responseType = ResponseType.exit;
                }else if(((reByte[4] & 0x80) >> 7) == 1){
                    //打印机等待中
                    responseResult.responseType = ResponseType.wait;
                }else if(((reByte[4] & 0x40) >> 6) == 1){
                    //重传
                    responseResult.responseType = ResponseType.resend;
                }else if(reError != 0){
                    //其他异常，打印机暂停打印状态
                    responseResult.responseType = ResponseType.error;
                }else {
                    //正常状态
                    responseResult.responseType = ResponseType.success;
                }
            }
        }

        return responseResult;
    }

    @Override
    public void run() {
        // Any exception thrown during the job ends it with the OperateError callback instead of
        // escaping from the thread.
        try {
            //判定通道状态是否已打开
            int checkNums = 0;
            // The connection is checked up to ten times with 100 ms sleeps, so it gets about one
            // second before the connect-error callback.
            while (!operateHelper.isConnected()){
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // checkNums reaches 10 after the tenth sleep, and the eleventh check gives up.
                if(checkNums >= 10){
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //检测当前连接操作是否完成
            while (operateHelper.isCheckingConnection()){
                // The wait for a pending connection check has no time limit; only a stop request
                // ends it early.
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //判定串口操作状态
            if(operateHelper.isSerialWorking()){
                // A busy serial port ends the job before any frame is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //等待生成预处理位图完成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0){
                // The job does not start until at least one prepared bitmap is counted by the
                // dot-array thread. The progress window shows the waiting title meanwhile.
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            byte[] rebyte;
            ResponseResult responseResult;
            //检测打印机准备状态
            while (responseType == ResponseType.resend){
                // responseType starts as resend, so a restore frame is sent until the reply is
                // anything else. An exit or no-reply result here is picked up by the first
                // operateShakeHandCommand() call in the loop.
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //恢复打印机
                rebyte = operateShakeHand(PrintTaskState.restore);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            // The progress button's state follows whether the program is paused at the time the
            // job starts.
            if(!operateHelper.isHiddenPrintButton()){
                //显示进度窗口进度条
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            // The outer index j walks the label entries and the inner k counts copies of each
            // entry from 1. Decrementing k retries the current copy.
            for(int j = 0; j < operateHelper.getPrintListCount(); j++){
                // Every copy starts with a status poll, so pause, resume and error handling take
                // place between labels.
                for(int k = 1; k <= operateHelper.getPrintCounts(); k++){
                    //判断打印机响应状态
                    operateShakeHandCommand();
                    // A no-reply or exit result at this point aborts the job with -1 and sends no
                    // cancel frame.
                    if(responseType == ResponseType.exit || responseType == ResponseType.resnull){
                        if(responseType == ResponseType.resnull){
                            System.out.println("打印机无应答！");
                        }else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    //是否停止标签打印
                    if(operateHelper.isStopPrintThread()){
                        System.out.println("程序请求取消打印操作！");
                        if(operateHelper.getSendPrintNum() > 0){
                            //发送取消命令
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // The poll leaves responseType at success, so it is reset to resend; otherwise
                    // the send loops below would not run.
                    responseType = ResponseType.resend;
                    //设置当前准备打印标签序号
                    operateHelper.setCurrPrintNum((operateHelper.getPrintCounts() * j) + k);

                    // The current number is printCounts × j + k; with 3 copies, j = 1 and k = 2 it
                    // is 5. When it reaches the total and nothing is paused, the pause button is
                    // hidden for the last label.
                    if((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0
                            && (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())){
                        //进度条隐藏按钮
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    // The loop waits until the dot-array thread has both a counted bitmap and a
                    // head entry in its list. It aborts with -1 if that thread has stopped.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                        if(operateHelper.isStopPrintThread()){
                            System.out.println("程序请求取消打印操作！");
                            if(operateHelper.getSendPrintNum() > 0){
                                //发送取消命令
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // A cancel frame is sent only if at least one label has already been
                        // handed to the printer.
                        if(!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if(operateHelper.getSendPrintNum() > 0){
                                //发送取消命令
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        try {
                            Thread.sleep(5);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // An RFID printer counts a pending RFID string as content, so both lists must
                    // be empty before the job stops with No_Printing_Content.
                    boolean blnPrintNext = true;
                    if(operateHelper.isRFIDPrinter()){
                        if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                                && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                            blnPrintNext = false;
                        }
                    }else {
                        if(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                            blnPrintNext = false;
                        }
                    }
                    if(!blnPrintNext){
                        //无打印信息
                        System.out.println("无打印内容！");
                        if(operateHelper.getSendPrintNum() > 0){
                            //发送取消命令
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    if(operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }

                    // The RFID string, storage area and byte type are taken from the head of their
                    // lists, matching the head bitmap. They default to an empty string, epc and
                    // single_byte.
                    String rfidString = "";
                    if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0){
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if(!rfidString.isEmpty()){
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0){
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0){
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            // Double-byte content must be hex only and at most 510 characters,
                            // which is 255 bytes, the most the one-byte length in the 0x1A frame
                            // can hold.
                            if(!rfidString.matches("^[A-Fa-f0-9]+$") || rfidString.length() > 510){
                                System.out.println("RFID内容（" + rfidString + "）" + "，不符合双字节类型存储规则！");
                                if(operateHelper.getSendPrintNum() > 0){
                                    //发送取消命令
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            // An odd-length hex string is padded with a trailing 0, so "ABC"
                            // becomes the bytes AB and C0.
                            if(rfidString.length() % 2 > 0){
                                rfidString = rfidString + "0";
                            }
                        }
                        byte[] rfidBytes = null;
                        // The double-byte path pairs hex characters directly. Every other byte
                        // type converts the text through toHexString, cut to 256 hex characters,
                        // and leaves rfidBytes null if the conversion is empty.
                        switch (rfidStorageByteType){
                            case double_byte:
                                rfidBytes = new byte[rfidString.length() / 2];
                                for(int i = 0; i < rfidString.length(); i = i + 2){
                                    char c1 = rfidString.charAt(i);
                                    char c2 = rfidString.charAt(i+1);
                                    rfidBytes[i/2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(c1,c2);
                                }
                                break;
                            default:
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if(!tempRfidString.isEmpty()){
                                    if(tempRfidString.length() > 256){
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    rfidBytes = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        // RFID data is sent once per copy, ahead of that copy's image blocks.
                        if(rfidBytes != null){
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(rfidBytes);
                            //发送RFID编码信息
                            while (responseType == ResponseType.resend){
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // On no reply or error, k is decremented and the loop continues, so
                            // the same copy is retried from the status poll. Any other result is
                            // reset to resend for the image send.
                            if(responseType == ResponseType.resnull || responseType == ResponseType.error){
                                k--;
                                continue;
                            }else {
                                responseType = ResponseType.resend;
                            }
                        }
                    }

                    // An empty or null block list skips this copy without counting it as sent.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if(blockParamList == null || blockParamList.size() <= 0) {
                        continue;
                    }

                    //传输图像分块
                    float verticalScale = CreateP20DotArray.verticalScale;
                    //计算当前标签长度
                    int labelHeight;
                    // When the print direction is neither 0 nor 2, the label's first rectangle
                    // value is used as its length instead of the second. The value is scaled by
                    // the vertical scale and rounded through MathFloat. The rectangle list is
                    // indexed by j, while the bitmap list is read from its head.
                    if(operateHelper.getPrintDirect() != 0 && operateHelper.getPrintDirect() != 2){
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(j)[0] * verticalScale);
                    }else
                    {
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(j)[1] * verticalScale);
                    }

                    //判定请求取消打印指令，每一张标签都需要发送一条，根据响应指令来终止打印
                    boolean isPrinterRequestStop = false;
                    // Each block is sent until its reply is not resend, then polled while the
                    // printer reports wait. An exit reply only sets a flag, and the remaining
                    // blocks are still sent.
                    for(int n = 0; n < blockParamList.size(); n++){
                        //发送图像分块
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(n);
                        //传输图像分块
                        while (responseType == ResponseType.resend){
                            rebyte = operate1BCommand(blockParam.getByteArray(), (blockParamList.size() - n - 1), blockParam.getHeight(), labelHeight);
                            responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                        }
                        while (responseType == ResponseType.wait){
                            if (operateHelper.isStopPrintThread()) {
                                System.out.println("程序请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            rebyte = operateShakeHand(PrintTaskState.search);
                            responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                            // A short reply while waiting is treated as still waiting, so no block
                            // is resent.
                            if(responseType == ResponseType.resend){
                                responseType = ResponseType.wait;
                            }
                        }
                        if(responseType == ResponseType.exit){
                            isPrinterRequestStop = true;
                        }
                        // On no reply or error, the break skips the remaining blocks and the check
                        // below restarts the whole copy, RFID data included, with k decremented.
                        if(responseType == ResponseType.resnull || responseType == ResponseType.error){
                            k--;
                            break;
                        }else {
                            responseType = ResponseType.resend;
                        }
                    }
                    // When all blocks succeed, responseType is resend here, so only a break from
                    // the block loop reaches this continue.
                    if(responseType == ResponseType.resnull || responseType == ResponseType.error){
                        continue;
                    }
                    //本次标签打印数量
                    operateHelper.setSendPrintNum((operateHelper.getPrintCounts() * j) + k);
                    // The sent count uses the same formula as the current number and is reported
                    // with callback 999 after each label.
                    System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                    operateHelper.callbackPrinterOperateInterface(999);
                    // A printer stop request is acted on only if labels are still left to send;
                    // after the final label the job finishes normally.
                    if(isPrinterRequestStop && (operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts()))){
                        System.out.println("打印机请求取消打印操作！");
                        //发送取消命令
                        operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                // After every copy of an entry is sent, the heads of the bitmap and RFID lists are
                // dropped together and the wait count is lowered by one. This keeps index 0
                // aligned with the next entry.
                if(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Callback 0 is made only after every entry and copy has been sent.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        }
        catch (Exception ex) {
            // The exception's message is printed and the job ends with the generic operate-error
            // callback.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }

    /**
     * 打印任务状态枚举类
     */
    private enum PrintTaskState {
        /**
         * operateShakeHand maps these four states to the sub-codes 0 to 3 in its frame.
         */
        search,//检测状态
        pause,//暂停
        restore,//恢复
        cancel//取消
    }

    /**
     * 应答状态类型
     */
    private enum ResponseType {
        /**
         * parsingResponseByteArray produces each of these types. The loops in run() and
         * operateShakeHandCommand() retry on resend, poll on wait, and stop or abort on exit and
         * resnull.
         */
        wait,//等待
        error,//异常
        pause,//打印机暂停
        resend,//重发
        exit,//取消操作
        success,//正常
        resnull//无应答
    }
    /**
     * Holds one parsed reply. parsingResponseByteArray sets the type on every path, while reError
     * stays 0 unless a full status reply other than termination was read.
     */
    private class ResponseResult{
        private ResponseType responseType = ResponseType.success;
        private int reError = 0;
    }
}
