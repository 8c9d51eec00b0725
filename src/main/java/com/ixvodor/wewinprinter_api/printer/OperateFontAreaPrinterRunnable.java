/*
 * Runs one print job on its own thread. It sends each queued label to a connected printer as
 * framed byte commands and reports every outcome as a message code on the helper's handler. It
 * waits for the connection and for a companion dot-array thread to render label data, checks the
 * printer status and loaded label stock, then, for each label, queries readiness and sends the
 * label as font-store text blocks or as full dot-array blocks, closing it with an AD frame. This
 * runnable and the dot-array thread share a queue of rendered labels and a wait count. This side
 * reads the queue head, then removes it and lowers the count after each label. Failures post a
 * code and return; 999 marks one label sent and 0 the whole job.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 操作打印机打印数据——启动线程
 */
class OperateFontAreaPrinterRunnable implements Runnable {

    /**
     * Source of the connection, the job lists, the printer and label names, the dot-array thread
     * and the handler that receives result codes. It is set once in the constructor and is never
     * replaced.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * The helper must already hold the job (print list, label parameters, dot-array thread) before
     * run starts, because run only reads these and never creates them.
     */
    public OperateFontAreaPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        this.operateHelper = _operateHelper;
    }

    /**
     * The steps run in a fixed order: connection wait, dot thread wait, empty-job check, status
     * and label checks, optional gap frame, pre-fill wait, then one pass per label and a final
     * model ID send.
     */
    @Override
    public void run() {
        // The single outer try means an index or null error from a short printer reply anywhere
        // below ends the job with OperateError, not an uncaught exception on this thread.
        try {
            //等待连接
            int checkNums = 0;
            // Waits about 1 s for the connection, sleeping 100 ms between 10 retries, then ends
            // the job with Check_Connect_Error.
            while (!operateHelper.isConnected()) {
                if (checkNums >= 10) {
                    // The check comes before the increment, so the code is posted after ten 100 ms
                    // sleeps, when the connection is still down on the eleventh test.
                    operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                // Interrupts are swallowed here and in every sleep below. An interrupt therefore
                // never stops the run; only the pause/stop check, a failure code or an exception
                // does.
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            // Without a dot-array thread there is no rendered data to send, so the job ends with
            // the generic code -1.
            if (operateHelper.getDotArrayThreadClass() == null) {
                operateHelper.getMyHandler().sendEmptyMessage(-1);
                return;
            }
            //等待DotArrayThread线程启动
            long longWaitDotArrayTimeStart = new Date().getTime();
            while (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                // Unlike the connection wait, this one cannot fail. After 5 s it falls through and
                // the run goes on even if the thread never reported that it was running.
                if (new Date().getTime() - longWaitDotArrayTimeStart > 5 * 1000) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            //若无打印内容，直接返回
            if (operateHelper.getPrintListCount() == 0) {
                // With nothing to print, the No_Printing_Content result is held back until the
                // label-parameter thread ends or 5 s pass.
                Thread labelParamThread = operateHelper.getDotArrayThreadClass().getPreviousThread();
                long startDateLong = new Date().getTime();
                // A null previous thread skips the wait at once, and the empty-job code is posted
                // immediately.
                while (labelParamThread!=null && labelParamThread.isAlive()) {
                    if ((new Date().getTime() - startDateLong) > (5 * 1000)) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
                operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.No_Printing_Content);
                System.out.println("无打印内容！");
                return;
            }
            //等待其它线程完成连接检查
            while (operateHelper.isCheckingConnection()) {
                // There is no time limit here. The run stays put for as long as another thread
                // reports that it is checking the connection, polling every 10 ms.
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }
            //检查打印机状况，是否存在异常
            byte[] rebyte = null;
            // Printers whose lowercased name starts with the P1200 prefix skip the status query
            // and the label-stock checks, and go straight to the gap frame. Lowercasing with
            // Locale.US keeps the prefix test independent of the device language.
            if (!operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P1200_PRINTER)) {
                rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck, 0);
                // A null reply to the status command ends the job with -1 before anything is sent.
                if (rebyte == null) {
                    operateHelper.getMyHandler().sendEmptyMessage(-1);
                    return;
                }
                // -95 is 0xA1 read as a signed byte. Only a reply of at least 4 bytes with that
                // marker is treated as status. Any other reply skips both the status and the
                // label-stock checks, and printing continues.
                if (rebyte.length >= 4 && rebyte[2] == -95) {//返回打印机状态
                    byte tempByte = rebyte[3];
                    // A zero status lets printing go on. Any nonzero value is turned into a
                    // handler code, with a separate table for P30 models. For example, status 3
                    // posts 15 on a P30 and 8 on other models, and unlisted values post 5.
                    if (tempByte != 0) {
                        //将打印机状态码转换为错误消息码
                        int reError;
                        if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P30_PRINTER)) {
                            switch (tempByte) {
                                case 1:
                                    reError = 17;
                                    break;
                                case 2:
                                    reError = 18;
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
                                default:
                                    reError = 5;
                                    break;
                            }
                        } else {
                            switch (tempByte) {
                                case 1:
                                    reError = 6;
                                    break;
                                case 2:
                                    reError = 7;
                                    break;
                                case 3:
                                    reError = 8;
                                    break;
                                case 4:
                                    reError = 9;
                                    break;
                                case 5:
                                    reError = 10;
                                    break;
                                case 8:
                                    reError = 22;
                                    break;
                                default:
                                    reError = 5;
                                    break;
                            }
                        }
                        // Each nonzero status ends the job here, so no frames are sent to a
                        // printer that reported a problem.
                        operateHelper.getMyHandler().sendEmptyMessage(reError);
                        System.out.println("打印机异常，请检查打印机！");
                        return;
                    }
                    //检查电子标签名称与剩余数量
                    rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand, 0);
                    // A null reply or one of any length other than 26 skips the name and count
                    // checks without an error.
                    if (rebyte != null && rebyte.length == 26) {//读取到标签电子内容
                        // Byte 5 is the name length read unsigned, and -1 (0xFF) means no name.
                        // The name starts at byte 6. Lengths up to 20 stay inside the 26-byte
                        // reply; a larger one throws and ends in the outer catch with OperateError.
                        if (rebyte[5] != -1) {//标签内容非空
                            // The array size comes from the masked length byte. A stored 5 copies
                            // bytes 6 through 10 into a 5-byte array.
                            byte[] tempByteArray = new byte[(rebyte[5] & 0xff)];
                            for (int x = 0; x < tempByteArray.length; x++) {
                                tempByteArray[x] = rebyte[(x + 6)];
                            }
                            String hexString = ixvodorPrinterByteHelper.Bytes2HexString(tempByteArray);
                            // The name bytes are turned into hex text and decoded back to a
                            // string, then lowercased with spaces removed. A decoded name "AB 12"
                            // therefore compares as "ab12".
                            String printerLabelName = ixvodorPrinterByteHelper.decode(hexString).toLowerCase(Locale.US).replace(" ", "");
                            String modelName = operateHelper.getLabelName().toLowerCase(Locale.US);
                            if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P30_PRINTER)) {
                                // On P30 models, when the printer's label name starts with "vd",
                                // the template name is cut at its first dash before matching. A
                                // template "abc-40" is matched as "abc".
                                if (printerLabelName.startsWith("vd") && modelName.indexOf("-") >= 0) {
                                    modelName = modelName.substring(0, modelName.indexOf("-"));
                                }
                            }
                            // Matching is a substring test, so the template name only has to
                            // appear somewhere inside the printer's label name.
                            if (!printerLabelName.contains(modelName)) {
                                // A mismatch ends the job before the gap frame, so no label is
                                // sent for the wrong stock.
                                operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Label_Template_Error);
                                System.out.println("标签名与模板名不符！");
                                return;
                            }
                            // Remaining label count, with byte 20 low and byte 21 high: 0x2C and
                            // 0x01 give 300. The masks stop sign extension, so a byte of -1 reads
                            // as 255. Zero ends the job with Label_Over_Error before anything is
                            // printed.
                            int paperCount = (rebyte[20] & 0xff) | ((rebyte[21] << 8) & 0xff00);
                            if (paperCount == 0) {
                                operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Label_Over_Error);
                                System.out.println("标签已用完！");
                                return;
                            }
                        }
                    }
                }
                rebyte = null;
            }
            //发送标签间隔值
            if (operateHelper.getDdfGap() >= 0) {
                // The gap frame is 8 bytes: three header bytes, two bytes of label length, two
                // bytes of gap, and a last byte from getCheckNum. getCheckNum gets the whole array
                // while that last slot is still 0.
                byte[] sendDDFGapByte = new byte[8];
                sendDDFGapByte[0] = (byte) 102;
                sendDDFGapByte[1] = (byte) 8;
                sendDDFGapByte[2] = (byte) 167;
                int tempByteNum = 3;
                int modelHeight;
                // Print directions 0 and 2 take the first label's height, and any other direction
                // takes its width. The first label's size is sent once for the whole job.
                if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                    modelHeight = operateHelper.getLabelParamList().get(0).getLabelHeight();
                } else {
                    modelHeight = operateHelper.getLabelParamList().get(0).getLabelWidth();
                }
                byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(modelHeight));
                // Above 255, bytes [1] and then [0] of the converted value are written. Otherwise
                // byte [0] is written, then a zero. Either way the field takes two bytes, which
                // keeps the check byte at index 7.
                if (modelHeight > 255) {
                    sendDDFGapByte[tempByteNum] = tempModelHeightByteArray[1];
                    tempByteNum += 1;
                    sendDDFGapByte[tempByteNum] = tempModelHeightByteArray[0];
                    tempByteNum += 1;
                } else {
                    sendDDFGapByte[tempByteNum] = tempModelHeightByteArray[0];
                    tempByteNum += 1;
                    sendDDFGapByte[tempByteNum] = 0;
                    tempByteNum += 1;
                }
                // The gap value is written the same way, in the same two-byte field layout as the
                // length.
                byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getDdfGap()));
                if (operateHelper.getDdfGap() > 255) {
                    sendDDFGapByte[tempByteNum] = tempDDFGapHeightByteArray[1];
                    tempByteNum += 1;
                    sendDDFGapByte[tempByteNum] = tempDDFGapHeightByteArray[0];
                    tempByteNum += 1;
                } else {
                    sendDDFGapByte[tempByteNum] = tempDDFGapHeightByteArray[0];
                    tempByteNum += 1;
                    sendDDFGapByte[tempByteNum] = 0;
                    tempByteNum += 1;
                }
                // tempByteNum has reached 7 here, the last slot of the 8-byte frame.
                sendDDFGapByte[tempByteNum] = operateHelper.getCheckNum(sendDDFGapByte);
                rebyte = operateHelper.sendMessage(sendDDFGapByte);
                // Only a null reply is treated as failure; the content of the gap reply is not
                // inspected.
                if (rebyte == null) {
                    operateHelper.getMyHandler().sendEmptyMessage(-1);
                    return;
                }
                rebyte = null;
            }
            //等待第一个数据准备好
            while (operateHelper.getDotArrayThreadClass() != null && operateHelper.getDotArrayThreadClass().getPrintWaitCount() < 5) {
                //异步显示提示信息
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                // A true result from the pause/stop check ends the run without posting any code
                // from here. The same check guards the waits and the AE and AF query loops below.
                if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                    return;
                }
                // Normally the run waits until 5 labels are rendered ahead. When fewer than 5
                // remain, one ready label is enough. With 3 labels and currPrintNum at 0, the
                // difference is 3, so the wait ends once the wait count reaches 1.
                if (operateHelper.getPrintListCount() - operateHelper.getCurrPrintNum() < 5) {
                    if (operateHelper.getDotArrayThreadClass().getPrintWaitCount() > 0) {
                        break;
                    }
                }
                try {
                    // The 5 ms poll also refreshes the waiting message each round.
                    Thread.sleep(5);
                } catch (Exception ex) {
                }
            }
            // This is checked again because the wait can also end when the dot-array thread
            // reference becomes null.
            if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                return;
            }
            //打印操作判断（循环）
            for (int listIndex = 0; listIndex < operateHelper.getPrintListCount(); listIndex++) {
                System.out.println("======打印第" + (listIndex + 1) + "张，开始======");
                // currPrintNum is 1-based and is set before any frame goes out, so the progress
                // display and the last-label flag in the AD frame refer to the label being sent.
                operateHelper.setCurrPrintNum(listIndex + 1);
                if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                    return;
                }
                //等待点阵数据准备好
                while (operateHelper.getDotArrayThreadClass() != null && operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0) {
                    //异步显示提示信息
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                    // This loop waits with no time limit for the dot-array thread to have at least
                    // one label ready, polling every 5 ms. Only the pause/stop check or a null
                    // thread reference leaves it early.
                    if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                        return;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (Exception ex) {
                    }
                }
                if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                    return;
                }
                // The queue is re-checked after the wait because it can still be empty, or the
                // thread gone. Either case ends the job with -1.
                if (operateHelper.getDotArrayThreadClass() == null || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList() == null || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() <= 0) {
                    System.out.println("点阵缺失，异常退出！");
                    operateHelper.getMyHandler().sendEmptyMessage(-1);
                    return;
                }
                // On the last label, and only when printing is not paused, the progress button is
                // hidden. Otherwise it is refreshed with the current pause state.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() && !operateHelper.isPausePrintThread()) {//异步进度提示框
                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                } else {
                    ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
                }
                //在打印前，先查询，若打印机繁忙，则等待再打印
                byte[] sendAEByte = new byte[4];
                // The AE query frame is four bytes. 174 is 0xAE, and the reply test below compares
                // byte 2 with -82, the same value read as a signed byte.
                sendAEByte[0] = (byte) 102;
                sendAEByte[1] = (byte) 4;
                sendAEByte[2] = (byte) 174;
                sendAEByte[3] = operateHelper.getCheckNum(sendAEByte);
                // The start time only drives the switch to a waiting message after 2 s; it does
                // not end the loop.
                long startDateLong = new Date().getTime();
                boolean isGoNext = false;
                while (!isGoNext) {
                    if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                        return;
                    }
                    // Each round sends the query and, on a null reply, resends up to 5 more times
                    // at once. Only when all 6 replies are null does the loop break, and the job
                    // ends with -1 below.
                    rebyte = operateHelper.sendMessage(sendAEByte);
                    int reSendAETimes = 5;
                    while (rebyte == null && reSendAETimes > 0) {
                        rebyte = operateHelper.sendMessage(sendAEByte);
                        reSendAETimes -= 1;
                    }
                    if (rebyte == null) {
                        break;
                    }
                    // Status 0 or 2 leaves the loop. Any other reply repeats the query every 10 ms
                    // with no time limit. After 2 s the progress text switches to a waiting
                    // message, but polling continues.
                    if (rebyte.length < 4 || rebyte[2] != -82 || (rebyte[3] != 0 && rebyte[3] != 2)) {//查询打印机状态AE，返回02（取消）或00时继续
                        if (new Date().getTime() - startDateLong > (2 * 1000)) {
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                        }
                    } else {
                        isGoNext = true;
                        break;
                    }
                }
                if (rebyte == null) {
                    operateHelper.getMyHandler().sendEmptyMessage(-1);
                    return;
                }
                // Status 2 ends the whole job with Cancel_Printing_Error instead of skipping
                // this label.
                if (rebyte.length >= 4 && (rebyte[2] == -82 && rebyte[3] == 2)) {//AE，04，02（取消）
                    operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Cancel_Printing_Error);
                    System.out.println("打印机执行了取消！");
                    return;
                }
                if (!isGoNext) {
                    operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Printer_Busy_Error);
                    System.out.println("打印机繁忙！");
                    return;
                }

                //打印工作开始
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                // The type starts as full dot printing. It only changes when the AE reply is at
                // least 6 bytes long: byte 4 equal to 4 selects the 200 store, and 3 selects the
                // 300 store.
                ixvodorPrinterOperateAPI.CheckPrinterStoreType chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;//区分200/300字库
                if (rebyte != null && rebyte.length >= 6) {//读取打印机查询返回的AE数据
                    if (rebyte[2] == -82) {
                        if (rebyte[4] == (byte) 4) {
                            chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store200FontArea;
                        }
                        if (rebyte[4] == (byte) 3) {
                            chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea;
                        }
                    }
                }
                rebyte = null;
                // The store size is recorded before the type can be switched back to dot printing
                // below.
                int fontAreaPrinterDTNum = 200;
                if (chkPrinterStoreType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea) {
                    fontAreaPrinterDTNum = 300;
                }
                //判断字体块状的字体在打印机中存在否
                ixvodorPrinterLabelParamHelper labelParam = operateHelper.getLabelParamList().get(listIndex);
                if (chkPrinterStoreType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store200FontArea || chkPrinterStoreType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea) {
                    boolean checkError = false;
                    // Full dot printing is forced for the whole label by any of these: an image
                    // block, a block whose view type name ends in "line", a text block whose font
                    // path contains either named font, or a text size missing from the table.
                    // Other view types pass unchecked.
                    for (ixvodorPrinterBlockParamHelper blockParam : labelParam.getBlockParamList()) {
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image || blockParam.getViewType().toString().endsWith("line")) {
                            checkError = true;
                            break;
                        } else if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                            if (blockParam.getPaintFontPath().indexOf("fzxh") >= 0 || blockParam.getPaintFontPath().indexOf("huakangshaonv") >= 0) {
                                checkError = true;
                                break;
                            } else {
                                float currTextSize = blockParam.getPaintTextSize();
                                byte currTextSizeByte = 0;
                                // The sizes are compared with exact float equality, so a size must
                                // be exactly one of these literals. 21.126f is code 0 and
                                // 203.1552f is code 13.
                                if (currTextSize == 21.126f) {
                                    currTextSizeByte = 0;
                                }
                                if (currTextSize == 25.3944f) {
                                    currTextSizeByte = 1;
                                }
                                if (currTextSize == 29.6268f) {
                                    currTextSizeByte = 2;
                                }
                                if (currTextSize == 33.8592f) {
                                    currTextSizeByte = 3;
                                }
                                if (currTextSize == 39.5024f) {
                                    currTextSizeByte = 4;
                                }
                                if (currTextSize == 42.324f) {
                                    currTextSizeByte = 5;
                                }
                                if (currTextSize == 50.7888f) {
                                    currTextSizeByte = 6;
                                }
                                if (currTextSize == 62.0752f) {
                                    currTextSizeByte = 7;
                                }
                                if (currTextSize == 67.7184f) {
                                    currTextSizeByte = 8;
                                }
                                if (currTextSize == 73.3616f) {
                                    currTextSizeByte = 9;
                                }
                                if (currTextSize == 101.5776f) {
                                    currTextSizeByte = 10;
                                }
                                if (currTextSize == 118.5072f) {
                                    currTextSizeByte = 11;
                                }
                                if (currTextSize == 135.4368f) {
                                    currTextSizeByte = 12;
                                }
                                if (currTextSize == 203.1552f) {
                                    currTextSizeByte = 13;
                                }
                                // Code 0 also means that nothing matched, so the extra test on
                                // 21.126f tells that size apart from an unlisted one.
                                if (currTextSizeByte == 0 && currTextSize != 21.126f) {
                                    checkError = true;
                                    break;
                                }
                            }
                        }
                    }
                    // The switch to dot printing here does not set the rebuild flag, so the queued
                    // dot data is sent as already rendered.
                    if (checkError) {
                        chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;//更换到点阵完整打印（不存储）
                    }
                }
                //======字库======
                boolean dotAreaReset = false;//在字库指令失败时，用来标记重置一下点阵操作
                // On the font-store path, an AF query must first return status 0. Then each block
                // gets a D1 position frame, a D2 text description frame and an AB data frame.
                if (chkPrinterStoreType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store200FontArea || chkPrinterStoreType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea) {
                    // The AF frame is a header, a parameter byte of 1 and the check byte. Reply
                    // byte 2 is compared with -81, which is 0xAF read as a signed byte.
                    byte[] sendAFByte = new byte[5];
                    sendAFByte[0] = (byte) 102;
                    sendAFByte[1] = (byte) 5;
                    sendAFByte[2] = (byte) 175;
                    sendAFByte[3] = (byte) 1;
                    sendAFByte[4] = operateHelper.getCheckNum(sendAFByte);
                    startDateLong = new Date().getTime();
                    isGoNext = false;
                    while (!isGoNext) {
                        if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                            return;
                        }
                        // This uses the same retry shape as the AE query: up to 6 sends per round,
                        // and a round with all null replies ends the job with -1.
                        rebyte = operateHelper.sendMessage(sendAFByte);
                        int reSendAFTimes = 5;
                        while (rebyte == null && reSendAFTimes > 0) {
                            rebyte = operateHelper.sendMessage(sendAFByte);
                            reSendAFTimes -= 1;
                        }
                        if (rebyte == null) {
                            break;
                        }
                        // Only status 0 leaves this loop; there is no cancel code here. Other
                        // replies are queried again every 10 ms with no time limit, and the
                        // waiting message appears after 2 s.
                        if (rebyte.length < 4 || rebyte[2] != -81 || rebyte[3] != 0) {//查询字库状态AF，返回00时继续
                            if (new Date().getTime() - startDateLong > (2 * 1000)) {
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                            }
                            try {
                                Thread.sleep(10);
                            } catch (Exception ex) {
                            }
                        } else {
                            isGoNext = true;
                            break;
                        }
                    }
                    if (rebyte == null) {
                        operateHelper.getMyHandler().sendEmptyMessage(-1);
                        return;
                    }
                    rebyte = null;
                    if (!isGoNext) {
                        operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Printer_Busy_Error);
                        System.out.println("打印机繁忙！");
                        return;
                    }

                    //打印工作开始
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    // The queue is checked again because the dot-array thread may have changed it
                    // while the AF query was polling.
                    if (operateHelper.getDotArrayThreadClass() == null || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList() == null || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() <= 0) {
                        System.out.println("点阵缺失，异常退出！");
                        operateHelper.getMyHandler().sendEmptyMessage(-1);
                        return;
                    }
                    // Blocks come from the head queue entry, one byte-array helper per label
                    // block, and are matched to label parameters by index.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size() > 0) {
                        //发送图片数据（标签块状），发送块状内容
                        for (int i = 0; i < blockParamList.size(); i++) {
                            // The loop stops when the rendered list has more entries than the
                            // label has block parameters, because rotation, size and font come
                            // from the parameter at the same index.
                            if (labelParam.getBlockParamList().size() <= i) {
                                break;
                            }
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            //处理旋转
                            int currRotation = Math.round(labelParam.getBlockParamList().get(i).getRotation());
                            // The block rotation is rounded and then turned by the print direction
                            // in quarter turns. A rotation of 90 with direction 3 gives (90 + 270)
                            // % 360 = 0.
                            currRotation = (currRotation + operateHelper.getPrintDirect() * 90) % 360;
                            //发送D1坐标数据
                            byte[] sendD1Byte = new byte[9];
                            sendD1Byte[0] = (byte) 102;
                            sendD1Byte[1] = (byte) 9;
                            sendD1Byte[2] = (byte) 209;
                            int tempD1ByteNum = 3;
                            int currX = blockParam.getLeft();
                            byte[] currXByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currX));
                            // Here byte [0] of the converted value is written before [1], and
                            // small values get a leading zero. This is the opposite order to the
                            // gap, AA and AB frames.
                            if (currX > 255) {
                                sendD1Byte[tempD1ByteNum] = currXByteArray[0];
                                tempD1ByteNum += 1;
                                sendD1Byte[tempD1ByteNum] = currXByteArray[1];
                                tempD1ByteNum += 1;
                            } else {
                                sendD1Byte[tempD1ByteNum] = (byte) (0);
                                tempD1ByteNum += 1;
                                sendD1Byte[tempD1ByteNum] = currXByteArray[0];
                                tempD1ByteNum += 1;
                            }
                            // Y uses the same two-byte order as X in this frame.
                            int currY = blockParam.getTop();
                            byte[] currYByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currY));
                            if (currY > 255) {
                                sendD1Byte[tempD1ByteNum] = currYByteArray[0];
                                tempD1ByteNum += 1;
                                sendD1Byte[tempD1ByteNum] = currYByteArray[1];
                                tempD1ByteNum += 1;
                            } else {
                                sendD1Byte[tempD1ByteNum] = (byte) (0);
                                tempD1ByteNum += 1;
                                sendD1Byte[tempD1ByteNum] = currYByteArray[0];
                                tempD1ByteNum += 1;
                            }
                            sendD1Byte[tempD1ByteNum] = (byte) 1;
                            tempD1ByteNum += 1;
                            sendD1Byte[tempD1ByteNum] = operateHelper.getCheckNum(sendD1Byte);
                            rebyte = operateHelper.sendMessage(sendD1Byte);
                            // A null reply ends the job; the content of the D1 reply is not
                            // checked.
                            if (rebyte == null) {
                                operateHelper.getMyHandler().sendEmptyMessage(-1);
                                return;
                            }
                            //发送D2文字描述数据
                            byte[] sendD2Byte = new byte[7];
                            sendD2Byte[0] = (byte) 102;
                            sendD2Byte[1] = (byte) 7;
                            sendD2Byte[2] = (byte) 210;
                            //字体大小
                            byte currTextSizeByte = 0;
                            // This is the same size table as the check above. A text block with an
                            // unlisted size cannot get here, because that check switched the whole
                            // label to dot printing.
                            float currTextSize = labelParam.getBlockParamList().get(i).getPaintTextSize();
                            if (currTextSize == 21.126f) {
                                currTextSizeByte = 0;
                            }
                            if (currTextSize == 25.3944f) {
                                currTextSizeByte = 1;
                            }
                            if (currTextSize == 29.6268f) {
                                currTextSizeByte = 2;
                            }
                            if (currTextSize == 33.8592f) {
                                currTextSizeByte = 3;
                            }
                            if (currTextSize == 39.5024f) {
                                currTextSizeByte = 4;
                            }
                            if (currTextSize == 42.324f) {
                                currTextSizeByte = 5;
                            }
                            if (currTextSize == 50.7888f) {
                                currTextSizeByte = 6;
                            }
                            if (currTextSize == 62.0752f) {
                                currTextSizeByte = 7;
                            }
                            if (currTextSize == 67.7184f) {
                                currTextSizeByte = 8;
                            }
                            if (currTextSize == 73.3616f) {
                                currTextSizeByte = 9;
                            }
                            if (currTextSize == 101.5776f) {
                                currTextSizeByte = 10;
                            }
                            if (currTextSize == 118.5072f) {
                                currTextSizeByte = 11;
                            }
                            if (currTextSize == 135.4368f) {
                                currTextSizeByte = 12;
                            }
                            if (currTextSize == 203.1552f) {
                                currTextSizeByte = 13;
                            }
                            sendD2Byte[3] = currTextSizeByte;
                            //字体样式
                            byte currFontTypeByte = 1;//黑体
                            if (labelParam.getBlockParamList().get(i).getPaintFontPath().indexOf("songti") >= 0) {
                                currFontTypeByte = 0;//宋体
                            }
                            sendD2Byte[4] = currFontTypeByte;
                            //字体旋转角度
                            byte currRotationByte = 0;
                            if (currRotation == 90) {
                                currRotationByte = 1;
                            }
                            if (currRotation == 180) {
                                currRotationByte = 2;
                            }
                            if (currRotation == 270) {
                                currRotationByte = 3;
                            }
                            sendD2Byte[5] = currRotationByte;
                            sendD2Byte[6] = operateHelper.getCheckNum(sendD2Byte);
                            rebyte = operateHelper.sendMessage(sendD2Byte);
                            if (rebyte == null) {
                                operateHelper.getMyHandler().sendEmptyMessage(-1);
                                return;
                            }

                            rebyte = null;
                            byte[] currDotByte = blockParam.getByteArray();
                            //发送点阵数据
                            int getDotByteLen = currDotByte.length;
                            // The AB frame is header bytes 102 and 171, two length bytes, then the
                            // dot data. The length includes the 4 header bytes, so 200 data bytes
                            // give 204. That is under 256, so it goes in as one converted byte
                            // followed by 0.
                            byte[] sendABByte = new byte[(getDotByteLen + 4)];
                            sendABByte[0] = (byte) 102;
                            sendABByte[1] = (byte) 171;
                            byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                            if ((getDotByteLen + 4) > 255) {
                                sendABByte[2] = sendByteCount_Temp[1];
                                sendABByte[3] = sendByteCount_Temp[0];
                            } else {
                                sendABByte[2] = sendByteCount_Temp[0];
                                sendABByte[3] = 0;
                            }
                            //======失败时，重新发送数据
                            int reSendTimes = 5;
                            // The frame is sent up to 5 times. The data copy is repeated each
                            // round, although the source array does not change between rounds.
                            while (reSendTimes > 0) {
                                int x = 4;
                                for (int ii = 0; ii < getDotByteLen; ii++) {
                                    sendABByte[x] = currDotByte[ii];
                                    x += 1;
                                }
                                rebyte = operateHelper.sendMessage(sendABByte);
                                // A null reply ends the job at once, without using the remaining
                                // tries.
                                if (rebyte == null) {
                                    operateHelper.getMyHandler().sendEmptyMessage(-1);
                                    return;
                                }
                                boolean reSendAB = false;
                                Byte tempByteStart = null;
                                if (rebyte.length > 2) {
                                    tempByteStart = rebyte[2];
                                }
                                // 171 cast to a byte is -85, and the boxed Byte is unboxed for the
                                // comparison. A reply with status 1, no status byte or no AB
                                // marker uses up a try. Status 2 marks the label for a dot
                                // rebuild. Any other status ends the tries.
                                if (tempByteStart != null && tempByteStart == (byte) 171) {//AB命令返回
                                    Byte tempByte = null;
                                    if (rebyte.length > 3) {
                                        tempByte = rebyte[3];
                                    }
                                    if (tempByte == null || tempByte == 1) {
                                        reSendAB = true;
                                    }
                                    if (tempByte != null && tempByte == 2) {
                                        // Status 2 does not stop the loop over blocks. The
                                        // remaining blocks are still sent as font-store frames,
                                        // and the switch to dot printing takes effect in the
                                        // section below.
                                        dotAreaReset = true;
                                        chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;
                                    }
                                } else {
                                    reSendAB = true;
                                }
                                if (reSendAB) {
                                    reSendTimes -= 1;
                                    try {
                                        // nextInt(5) gives 0 to 4, so the pause before the next
                                        // try is 0, 10, 20, 30 or 40 ms.
                                        Thread.sleep((new Random()).nextInt(5) * 10);
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    // A reply that is not marked for a resend ends the tries for
                                    // this block, including status 2.
                                    reSendTimes = 0;
                                }
                                rebyte = null;
                            }
                        }
                    } else {
                        // An empty rendered block list also falls back to full dot printing, with
                        // a rebuild of the label's dot data.
                        dotAreaReset = true;
                        chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;//无块状数据，换为点阵完整打印
                    }
                }
                //======点阵数据（不存储）
                if (chkPrinterStoreType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty) {
                    // The full dot path is reached when the printer reported no font store, when
                    // the label content cannot use the store, or when the font-store send asked
                    // for a rebuild.
                    if (operateHelper.getDotArrayThreadClass() == null || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList() == null || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() <= 0) {
                        System.out.println("点阵缺失，异常退出！");
                        operateHelper.getMyHandler().sendEmptyMessage(-1);
                        return;
                    }
                    int reSendTimes;
                    // After a font-store fallback, the head entry is rebuilt for this label at the
                    // printer's horizontal DPI. The printer is then queried again with AE before
                    // any dot data is sent.
                    if (dotAreaReset) {
                        if (fontAreaPrinterDTNum == 300) {
                            chkPrinterStoreType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point;
                        }
                        operateHelper.getDotArrayThreadClass().DotArrayReSetThreadStart(labelParam, operateHelper.getPrinterHorizontalDPI());//当字库存储失败时，重置一下点阵...
                        // This waits with no time limit while the rebuild runs, polling every 50
                        // ms.
                        while (operateHelper.getDotArrayThreadClass().isDotArrayReseting()) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception ex) {
                            }
                        }
                        // The same AE query, retry and status rules apply as before the label. A
                        // cancel reply here also ends the whole job.
                        byte[] sendTempAEByte = new byte[4];
                        sendTempAEByte[0] = (byte) 102;
                        sendTempAEByte[1] = (byte) 4;
                        sendTempAEByte[2] = (byte) 174;
                        sendTempAEByte[3] = operateHelper.getCheckNum(sendTempAEByte);
                        startDateLong = new Date().getTime();
                        boolean isGoNextTemp = false;
                        while (!isGoNextTemp) {
                            if (operateHelper.checkIsPausedAndStoppedPrintThread()) {
                                return;
                            }
                            rebyte = operateHelper.sendMessage(sendTempAEByte);
                            int reSendAETimes = 5;
                            while (rebyte == null && reSendAETimes > 0) {
                                rebyte = operateHelper.sendMessage(sendTempAEByte);
                                reSendAETimes -= 1;
                            }
                            if (rebyte == null) {
                                break;
                            }
                            if (rebyte.length < 4 || rebyte[2] != -82 || (rebyte[3] != 0 && rebyte[3] != 2)) {//查询打印机状态AE，返回02（取消）或00时继续
                                if (new Date().getTime() - startDateLong > (2 * 1000)) {
                                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (Exception ex) {
                                }
                            } else {
                                isGoNextTemp = true;
                                break;
                            }
                        }
                        if (rebyte == null) {
                            operateHelper.getMyHandler().sendEmptyMessage(-1);
                            return;
                        }
                        if (rebyte.length >= 4 && (rebyte[2] == -82 && rebyte[3] == 2)) {//AE，04，02（取消）
                            operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Cancel_Printing_Error);
                            System.out.println("打印机执行了取消！");
                            return;
                        }
                        rebyte = null;
                        if (!isGoNextTemp) {
                            operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.Printer_Busy_Error);
                            System.out.println("打印机繁忙！");
                            return;
                        }

                        //打印工作开始
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    //发送图片数据（标签块状），发送块状内容
                    //======失败时，重新发送数据
                    reSendTimes = 5;
                    // Read again because the rebuild may have replaced it. An empty list passes
                    // this label over with no end frame and no send count; its queue heads are
                    // dropped and the wait count lowered, so the next label reads its own entry.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList == null || blockParamList.size() <= 0) {
                        // Dropping the RFID head only when that list is non-empty keeps the call
                        // safe when the job carries no RFID data.
                        operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                            operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                        }
                        operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
                        continue;
                    }
                    // Each block is sent as an AA header frame followed by an AB data frame. A
                    // failed reply steps i back so the same block is tried again.
                    for (int i = 0; i < blockParamList.size(); i++) {
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                        // The AA frame is 10 bytes: one X byte, two Y bytes, one width byte, two
                        // height bytes, then the check byte.
                        byte[] sendAAByte = new byte[10];
                        sendAAByte[0] = (byte) 102;
                        sendAAByte[1] = (byte) 10;
                        sendAAByte[2] = (byte) 170;
                        int tempByteNum = 3;
                        // X is sent as one byte in units of 8. A left of 100 gives 12, and the
                        // 0xff mask keeps only the low 8 bits, so 2048 or more wraps.
                        sendAAByte[tempByteNum] = (byte) (blockParam.getLeft() / 8 & 0xff);
                        tempByteNum += 1;
                        // Y uses the same two-byte order as the gap frame: [1] then [0] above 255,
                        // otherwise [0] then zero.
                        int currY = blockParam.getTop();
                        byte[] tempByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currY));
                        if (currY > 255) {
                            sendAAByte[tempByteNum] = tempByteArray[1];
                            tempByteNum += 1;
                            sendAAByte[tempByteNum] = tempByteArray[0];
                            tempByteNum += 1;
                        } else {
                            sendAAByte[tempByteNum] = tempByteArray[0];
                            tempByteNum += 1;
                            sendAAByte[tempByteNum] = 0;
                            tempByteNum += 1;
                        }
                        // The width is rounded up to whole units of 8. A width of 100 gives 12
                        // with remainder 4, so 13 is sent.
                        int tempTxtByteWidth = blockParam.getWidth() / 8;
                        if (blockParam.getWidth() % 8 > 0) {
                            tempTxtByteWidth += 1;
                        }
                        sendAAByte[tempByteNum] = (byte) (tempTxtByteWidth & 255);
                        tempByteNum += 1;
                        // The height is sent unscaled in two bytes, in the same order as Y.
                        int tempTxtByteHeght = blockParam.getHeight();
                        byte[] tempByteArray2 = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempTxtByteHeght));
                        if (tempTxtByteHeght > 255) {
                            sendAAByte[tempByteNum] = tempByteArray2[1];
                            tempByteNum += 1;
                            sendAAByte[tempByteNum] = tempByteArray2[0];
                            tempByteNum += 1;
                        } else {
                            sendAAByte[tempByteNum] = tempByteArray2[0];
                            tempByteNum += 1;
                            sendAAByte[tempByteNum] = 0;
                            tempByteNum += 1;
                        }
                        sendAAByte[tempByteNum] = operateHelper.getCheckNum(sendAAByte);
                        rebyte = operateHelper.sendMessage(sendAAByte);
                        if (rebyte == null) {
                            operateHelper.getMyHandler().sendEmptyMessage(-1);
                            return;
                        }
                        boolean reSendAA = false;
                        Byte tempByteStart = null;
                        if (rebyte.length > 2) {
                            tempByteStart = rebyte[2];
                        }
                        if (tempByteStart != null && tempByteStart == (byte) 170) {//AA命令返回
                            Byte tempByte = null;
                            if (rebyte.length > 3) {
                                tempByte = rebyte[3];
                            }
                            // Success requires the AA marker (170, which is -86 as a byte)
                            // together with status 0. A missing status byte counts as failure.
                            if (tempByte == null || tempByte != 0) {
                                reSendAA = true;
                            }
                        } else {
                            reSendAA = true;
                        }
                        // An AA failure uses one of 5 tries and retries after 0 to 40 ms. Once the
                        // tries are used up, the counter is refilled and the block is passed over
                        // with no AB frame.
                        if (reSendAA) {
                            if (reSendTimes > 0) {
                                i -= 1;
                                reSendTimes -= 1;
                                try {
                                    Thread.sleep((new Random()).nextInt(5) * 10);
                                } catch (Exception ex) {
                                }
                                continue;
                            }
                            reSendTimes = 5;
                            continue;
                        } else {
                            // A good AA reply refills the tries before the data frame goes out.
                            reSendTimes = 5;
                        }
                        byte[] currDotByte = blockParam.getByteArray();
                        //发送点阵数据
                        int getDotByteLen = currDotByte.length;
                        byte[] sendABByte = new byte[(getDotByteLen + 4)];
                        sendABByte[0] = (byte) 102;
                        sendABByte[1] = (byte) 171;
                        byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                        // The length field includes the 4 header bytes and uses the same byte
                        // order as the AA fields.
                        if ((getDotByteLen + 4) > 255) {
                            sendABByte[2] = sendByteCount_Temp[1];
                            sendABByte[3] = sendByteCount_Temp[0];
                        } else {
                            sendABByte[2] = sendByteCount_Temp[0];
                            sendABByte[3] = 0;
                        }
                        int x = 4;
                        for (int ii = 0; ii < getDotByteLen; ii++) {
                            sendABByte[x] = currDotByte[ii];
                            x += 1;
                        }
                        rebyte = operateHelper.sendMessage(sendABByte);
                        boolean reSendAB = false;
                        // A null AB reply is retried while the connection still holds. If it has
                        // dropped, the job ends with -1.
                        if (rebyte == null) {
                            if (operateHelper.isConnected()) {
                                reSendAB = true;
                            } else {
                                operateHelper.getMyHandler().sendEmptyMessage(-1);
                                return;
                            }
                        } else {
                            tempByteStart = null;
                            if (rebyte.length > 2) {
                                tempByteStart = rebyte[2];
                            }
                            if (tempByteStart != null && tempByteStart == (byte) 171) {//AB命令返回
                                Byte tempByte = null;
                                if (rebyte.length > 3) {
                                    tempByte = rebyte[3];
                                }
                                if (tempByte == null || tempByte != 0) {
                                    reSendAB = true;
                                }
                            } else {
                                reSendAB = true;
                            }
                        }
                        // A failed AB also steps i back, so the retry sends the block's AA header
                        // again before its data.
                        if (reSendAB) {
                            if (reSendTimes > 0) {
                                i -= 1;
                                reSendTimes -= 1;
                                try {
                                    Thread.sleep((new Random()).nextInt(5) * 10);
                                } catch (Exception ex) {
                                }
                                continue;
                            }
                            reSendTimes = 5;
                        } else {
                            reSendTimes = 5;
                        }
                    }
                }
                //======完成接口调用

                //发送标签数量、打印份数及结束标记
                int labelSize = operateHelper.getPrintListCount();
                byte[] sendADByte = new byte[9];
                sendADByte[0] = (byte) 102;
                sendADByte[1] = (byte) 9;
                sendADByte[2] = (byte) 173;
                // Both counts use the same two-byte layout as the gap frame: [1] then [0] above
                // 255, otherwise [0] then zero.
                byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelSize));
                if (labelSize > 255) {
                    sendADByte[3] = seqNumTemp[1];
                    sendADByte[4] = seqNumTemp[0];
                } else {
                    sendADByte[3] = seqNumTemp[0];
                    sendADByte[4] = 0;
                }
                byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintCounts()));
                if (operateHelper.getPrintCounts() > 255) {
                    sendADByte[5] = printCountTemp[1];
                    sendADByte[6] = printCountTemp[0];
                } else {
                    sendADByte[5] = printCountTemp[0];
                    sendADByte[6] = 0;
                }
                // The flag is 1 only when the label just sent is the last in the list, such as
                // label 3 of 3.
                sendADByte[7] = (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount()) ? (byte) 1 : (byte) 0;
                sendADByte[8] = operateHelper.getCheckNum(sendADByte);
                rebyte = operateHelper.sendMessage(sendADByte);
                // The frame is sent once more if the reply is null, shorter than 4 bytes or has a
                // nonzero status. Only a null second reply fails the job; any other second reply
                // is accepted.
                if (rebyte == null || rebyte.length < 4 || rebyte[3] != 0) {
                    rebyte = operateHelper.sendMessage(sendADByte);
                }
                if (rebyte == null) {
                    operateHelper.getMyHandler().sendEmptyMessage(-1);
                    return;
                }
                rebyte = null;
                // sendPrintNum counts labels fully framed so far, also 1-based.
                operateHelper.setSendPrintNum(listIndex + 1);

                // Removing the head entry and the matching RFID entry and lowering the wait count
                // makes the next pass read the next rendered label.
                if (operateHelper.getDotArrayThreadClass() != null) {
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList() != null && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                        operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                    }
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList() != null && operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                    }
                    operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
                }

                System.out.println("======打印第" + (listIndex + 1) + "张，结束======");
                //发送消息，更新打印进度
                operateHelper.getMyHandler().sendEmptyMessage(999);
            }

            //发送模板ID
            operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId, operateHelper.getModelId());

            // Code 0 is posted only after every label's AD frame has been sent.
            operateHelper.getMyHandler().sendEmptyMessage(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any exception in the run, including array indexing on a short reply, is printed and
            // reported as OperateError.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.getMyHandler().sendEmptyMessage(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
