/*
 * Runs on a print thread and drives one job through an ixvodorPrinterOperateHelper shared with the
 * dot-array thread. It waits for the connection and for that producer, then sends framed commands
 * and checks each reply. Every label is taken from the head of the producer's list, which is
 * removed and its wait count lowered only after the label's end frame is acknowledged. The outcome
 * reaches the helper's callback: 999 after each label, 0 when the job finishes, 777 on a stop
 * while connecting, and -1 or a named error code on failure. Most frames start with 0x66, their
 * length and a command byte, and end with getCheckNum.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 操作打印机打印数据——旧协议打印机（p30/p50/p1200/h50及未匹配型号）
 * 流程：A1查询状态，A0握手（p30检查标签），A7标签间隙，每张标签AE查询忙碌、AA/AB发送点阵块、AD结束
 */
class OperateCommonPrinterRunnable implements Runnable {

    private ixvodorPrinterOperateHelper operateHelper;

    public OperateCommonPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        this.operateHelper = _operateHelper;
    }

    //两字节字段低位在前
    private int putShort(byte[] sendByte, int index, int value) {
        // Values above 255 have the two bytes from the hex conversion swapped so the low byte
        // comes first; smaller values give the single byte followed by 0. The returned index lets
        // calls chain.
        byte[] tempByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(value));
        if (value > 255) {
            sendByte[index] = tempByteArray[1];
            sendByte[index + 1] = tempByteArray[0];
        } else {
            sendByte[index] = tempByteArray[0];
            sendByte[index + 1] = 0;
        }
        return index + 2;
    }

    //将A1返回的打印机状态码转换为错误消息码
    private int getA1Error(byte tempByte) {
        // Names starting with the P30 prefix use their own table, and every other model uses the
        // second one; a status not listed maps to 5 in both.
        if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P30_PRINTER)) {
            switch (tempByte) {
                case 1: return 17;
                case 2: return 18;
                case 3: return 15;
                case 4: return 19;
                case 5: return 20;
                case 6: return 6;
                case 7: return 21;
                default: return 5;
            }
        }
        switch (tempByte) {
            case 1: return 6;
            case 2: return 7;
            case 3: return 8;
            case 4: return 9;
            case 5: return 10;
            case 8: return 22;
            default: return 5;
        }
    }

    //检查打印机状态及标签（p30），返回错误码，0为正常
    private int checkPrinter() {
        // P1200 printers skip the status check altogether.
        if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P1200_PRINTER)) {
            return 0;
        }
        byte[] rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
        if (rebyte == null) {
            return -1;
        }
        // Only an A1 reply of at least 4 bytes with a non-zero byte 3 counts as a fault; a shorter
        // reply or one for another command passes as normal.
        if (rebyte.length >= 4 && rebyte[2] == (byte) 0xA1 && rebyte[3] != 0) {
            System.out.println("打印机异常，请检查打印机！");
            return getA1Error(rebyte[3]);
        }
        if (!operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P30_PRINTER)) {
            return 0;
        }
        //检查电子标签名称与剩余数量
        rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand);
        // The label name is checked only for a 26-byte reply whose byte 5, its length, is not
        // 0xFF; for any other reply the check passes. The name starts at byte 6.
        if (rebyte != null && rebyte.length == 26 && rebyte[5] != -1) {
            byte[] tempByteArray = new byte[(rebyte[5] & 0xff)];
            System.arraycopy(rebyte, 6, tempByteArray, 0, tempByteArray.length);
            String printerLabelName = ixvodorPrinterByteHelper.decode(ixvodorPrinterByteHelper.Bytes2HexString(tempByteArray)).toLowerCase(Locale.US).replace(" ", "");
            String modelName = operateHelper.getLabelName().toLowerCase(Locale.US);
            // For a printer label name starting with "vd", the template name is cut at its first
            // '-', so "abc-2" is matched as "abc".
            if (printerLabelName.startsWith("vd") && modelName.indexOf("-") >= 0) {
                modelName = modelName.substring(0, modelName.indexOf("-"));
            }
            if (!printerLabelName.contains(modelName)) {
                System.out.println("标签名与模板名不符！");
                return ixvodorPrinterOperateHelper.Label_Template_Error;
            }
            // The remaining count is read low byte first from bytes 20 and 21, so 0x10 and 0x02
            // give 16 | 512 = 528.
            int paperCount = (rebyte[20] & 0xff) | ((rebyte[21] << 8) & 0xff00);
            if (paperCount == 0) {
                System.out.println("标签已用完！");
                return ixvodorPrinterOperateHelper.Label_Over_Error;
            }
        }
        return 0;
    }

    //发送标签间隔值（A7）
    private boolean sendDdfGap() {
        // A negative gap means A7 is not sent, and this counts as success.
        if (operateHelper.getDdfGap() < 0) {
            return true;
        }
        int[] labelRectangle = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(0);
        // The first label's rectangle is used for the whole job. Directions 0 and 2 take element 1
        // as the height, and other directions take element 0, because the label is turned.
        int modelHeight = (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) ? labelRectangle[1] : labelRectangle[0];
        byte[] sendDDFGapByte = new byte[8];
        sendDDFGapByte[0] = (byte) 0x66;
        sendDDFGapByte[1] = (byte) 8;
        sendDDFGapByte[2] = (byte) 0xA7;
        int index = putShort(sendDDFGapByte, 3, modelHeight);
        index = putShort(sendDDFGapByte, index, operateHelper.getDdfGap());
        sendDDFGapByte[index] = operateHelper.getCheckNum(sendDDFGapByte);
        return operateHelper.sendMessage(sendDDFGapByte) != null;
    }

    //打印前查询（AE），打印机繁忙时等待；返回AE状态，null为无应答
    private byte[] waitPrinterReady() {
        byte[] sendAEByte = new byte[4];
        sendAEByte[0] = (byte) 0x66;
        sendAEByte[1] = (byte) 4;
        sendAEByte[2] = (byte) 0xAE;
        sendAEByte[3] = operateHelper.getCheckNum(sendAEByte);
        // Polls AE until the printer reports status 0 or 2. Each round tries up to 6 sends before
        // giving up, and after 2 seconds only the progress text changes, with no timeout.
        long startDateLong = new Date().getTime();
        while (true) {
            if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                // An empty array means a pause or stop was requested, which the caller keeps apart
                // from null, no reply.
                return new byte[0];
            }
            byte[] rebyte = operateHelper.sendMessage(sendAEByte);
            int reSendAETimes = 5;
            while (rebyte == null && reSendAETimes > 0) {
                rebyte = operateHelper.sendMessage(sendAEByte);
                reSendAETimes -= 1;
            }
            if (rebyte == null) {
                return null;
            }
            if (rebyte.length >= 4 && rebyte[2] == (byte) 0xAE && (rebyte[3] == 0 || rebyte[3] == 2)) {//查询打印机状态AE，返回02（取消）或00时继续
                return rebyte;
            }
            if (new Date().getTime() - startDateLong > (2 * 1000)) {
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
            }
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
    }

    //回复第2字节为命令、第3字节为0时成功
    private boolean isReplyOk(byte[] rebyte, byte command) {
        return rebyte != null && rebyte.length > 3 && rebyte[2] == command && rebyte[3] == 0;
    }

    //发送一个点阵块：AA坐标与尺寸，AB点阵数据，失败时重发最多5次
    private boolean sendBlock(ixvodorPrinterByteArrayHelper blockParam) {
        byte[] sendAAByte = new byte[10];
        sendAAByte[0] = (byte) 0x66;
        sendAAByte[1] = (byte) 10;
        sendAAByte[2] = (byte) 0xAA;
        // Left is sent in byte columns, so 20 dots becomes 2 and the remainder is dropped.
        sendAAByte[3] = (byte) (blockParam.getLeft() / 8 & 0xff);
        int index = putShort(sendAAByte, 4, blockParam.getTop());
        // Width is rounded up to whole bytes, so 20 dots takes 3 bytes.
        int byteWidth = blockParam.getWidth() / 8;
        if (blockParam.getWidth() % 8 > 0) {
            byteWidth += 1;
        }
        sendAAByte[index++] = (byte) (byteWidth & 0xff);
        index = putShort(sendAAByte, index, blockParam.getHeight());
        sendAAByte[index] = operateHelper.getCheckNum(sendAAByte);

        byte[] currDotByte = blockParam.getByteArray();
        // The AB frame has no checksum: 0x66, AB, a two-byte total length that counts these 4
        // header bytes, and then the dot data.
        byte[] sendABByte = new byte[currDotByte.length + 4];
        sendABByte[0] = (byte) 0x66;
        sendABByte[1] = (byte) 0xAB;
        putShort(sendABByte, 2, currDotByte.length + 4);
        System.arraycopy(currDotByte, 0, sendABByte, 4, currDotByte.length);

        // Makes up to 6 attempts, always resending AA before AB because AB follows AA. It stops at
        // once if the connection drops.
        for (int reSendTimes = 0; reSendTimes <= 5; reSendTimes++) {
            if (isReplyOk(operateHelper.sendMessage(sendAAByte), (byte) 0xAA)
                    && isReplyOk(operateHelper.sendMessage(sendABByte), (byte) 0xAB)) {
                return true;
            }
            if (!operateHelper.isConnected()) {
                return false;
            }
        }
        return false;
    }

    //发送标签数量、打印份数及结束标记（AD）
    private byte[] sendEnd() {
        byte[] sendADByte = new byte[9];
        sendADByte[0] = (byte) 0x66;
        sendADByte[1] = (byte) 9;
        sendADByte[2] = (byte) 0xAD;
        int index = putShort(sendADByte, 3, operateHelper.getPrintListCount());
        index = putShort(sendADByte, index, operateHelper.getPrintCounts());
        // Byte 7 is 1 only on the last label of the list.
        sendADByte[index++] = (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount()) ? (byte) 1 : (byte) 0;
        sendADByte[index] = operateHelper.getCheckNum(sendADByte);
        byte[] rebyte = operateHelper.sendMessage(sendADByte);
        // A missing, short or non-zero reply gets one resend before the end frame counts as
        // failed.
        if (rebyte == null || rebyte.length < 4 || rebyte[3] != 0) {
            rebyte = operateHelper.sendMessage(sendADByte);
        }
        if (rebyte == null || rebyte.length < 4 || rebyte[3] != 0) {
            return null;
        }
        return rebyte;
    }

    @Override
    public void run() {
        try {
            //等待连接
            int checkNums = 0;
            // Waits up to about ten 100 ms rounds for a connection; a stop request during the wait
            // is reported as 777.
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
                } catch (Exception ex) {
                }
            }
            //等待其它线程完成连接检查
            while (operateHelper.isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }
            //判断串口是否被占用
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            //检查打印机状况，是否存在异常
            int reError = checkPrinter();
            if (reError != 0) {
                operateHelper.callbackPrinterOperateInterface(reError);
                return;
            }
            //等待第一张点阵生成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                }
            }
            //发送标签间隔值
            if (!sendDdfGap()) {
                operateHelper.callbackPrinterOperateInterface(-1);
                return;
            }
            //打印操作判断（循环）
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                System.out.println("======打印第" + (listIndex + 1) + "张，开始======");
                operateHelper.setCurrPrintNum(listIndex + 1);
                //等待点阵数据准备好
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
                    try {
                        Thread.sleep(5);
                    } catch (Exception ex) {
                    }
                }
                // On the last label, unless paused, the progress button is hidden; otherwise it is
                // refreshed to show the pause state.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() && !operateHelper.isPausePrintThread()) {//异步进度提示框
                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                } else {
                    ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
                }
                //在打印前，先查询，若打印机繁忙，则等待再打印
                byte[] rebyte = waitPrinterReady();
                if (rebyte == null) {
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                if (rebyte.length == 0) {//已请求停止
                    return;
                }
                if (rebyte[3] == 2) {//AE，04，02（取消）
                    System.out.println("打印机执行了取消！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Cancel_Printing_Error);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                //发送点阵块
                ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                if (blockParamList == null || blockParamList.size() <= 0) {
                    System.out.println("点阵缺失，异常退出！");
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                for (ixvodorPrinterByteArrayHelper blockParam : blockParamList) {
                    if (!sendBlock(blockParam)) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                //发送结束标记
                if (sendEnd() == null) {
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                // The order matters: the sent count is recorded, then the head is dropped and the
                // wait count lowered, which gives the wait loop the next label.
                operateHelper.setSendPrintNum(listIndex + 1);
                operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
                System.out.println("======打印第" + (listIndex + 1) + "张，结束======");
                operateHelper.callbackPrinterOperateInterface(999);
            }
            //发送模板ID
            operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId, operateHelper.getModelId());

            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
