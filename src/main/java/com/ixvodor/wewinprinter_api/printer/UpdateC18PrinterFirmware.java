/*
 * Runs a printer firmware upgrade on its own thread. It sends a fixed sequence of framed commands
 * through the shared operate helper and reports progress, failure or success to an optional
 * callback. The constructor registers this object as the helper's connection listener and keeps
 * the previous listener, so connection events can be handed back once the helper no longer reports
 * an upgrade in progress. run() switches mode, waits for a reconnect if the printer asks for one,
 * queries the version, announces the file checksum and length, streams the file in fixed-size
 * blocks with retries, then verifies and exits. Every failure path clears the helper's updating
 * and paused-check flags before notifying the callback.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

/**
 * @Description: 升级C18打印机固件对象
 */
public class UpdateC18PrinterFirmware extends Thread implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {

    /**
     * Shared helper that builds checksums, sends frames, waits for replies and opens or closes the
     * connection; this object also reads its printer type and device fields.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * The firmware image; its length sets the block count and is sent, with its checksum, in the
     * 0x53 request.
     */
    private byte[] fileByteArray;
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;
    /**
     * Listener that was registered before this object took over; it is restored and forwarded to
     * when no upgrade is in progress.
     */
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface tempInterface;
    /**
     * Volatile because the connection callback sets it while run() polls it in the wait loop after
     * the mode switch.
     */
    private volatile boolean isContinueUpdate = false;
    /**
     * Used both as the reply timeout for every command and as the pause between closing and
     * reopening the connection.
     */
    private final static int BLUETOOTH_READ_DATA_TIMEOUT = 12000;
    /**
     * Set at the start of run(); until then createByteArray returns an empty array for any
     * non-negative index.
     */
    private int dataBlockNums = 0;
    /**
     * Block size in bytes for each 0x54 data frame.
     */
    private int byteArrayCount = 8192;

    public UpdateC18PrinterFirmware(ixvodorPrinterOperateHelper operateHelper, byte[] fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        this.operateHelper = operateHelper;
        this.fileByteArray = fileByteArray;
        this.iPrinterUpdateFirmwareInterface = iPrinterUpdateFirmwareInterface;
        // The current listener must be saved before it is replaced on the next line, or it could
        // not be restored afterwards.
        tempInterface = operateHelper.getIPrinterConnectionInterface();
        operateHelper.setIPrinterConnectionInterface(UpdateC18PrinterFirmware.this);
    }

    /**
     * 发送切换模式指令
     */
    private byte[] operate51Command() {
        // Frames share one layout: 0x66, a two-byte little-endian total length, the command code,
        // any payload, then a checksum byte computed over the frame while that last byte is still
        // zero.
        byte[] send51ByteArray = new byte[6];
        send51ByteArray[0] = 0x66;
        send51ByteArray[1] = 0x06;
        send51ByteArray[2] = 0;
        send51ByteArray[3] = 0x51;
        send51ByteArray[4] = 0;
        send51ByteArray[5] = operateHelper.getCheckNum(send51ByteArray);
        // run() treats a null reply, or one too short to hold the status byte, as a failure.
        return operateHelper.sendMessage(send51ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 查询升级程序的版本号
     */
    private byte[] operate52Command() {
        byte[] send52ByteArray = new byte[5];
        send52ByteArray[0] = 0x66;
        send52ByteArray[1] = 0x05;
        send52ByteArray[2] = 0;
        send52ByteArray[3] = 0x52;
        send52ByteArray[4] = operateHelper.getCheckNum(send52ByteArray);
        return operateHelper.sendMessage(send52ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 发送升级指令
     */
    private byte[] operate53Command() {
        byte[] send53ByteArray = new byte[12];
        send53ByteArray[0] = 0x66;
        send53ByteArray[1] = 0x0C;
        send53ByteArray[2] = 0;
        send53ByteArray[3] = 0x53;
        send53ByteArray[4] = 0x01;
        // Byte 5 is the checksum of the whole file, and bytes 7 to 10 hold the file length
        // little-endian; for example, 20000 bytes (0x4E20) is sent as 0x20, 0x4E, 0x00, 0x00.
        send53ByteArray[5] = operateHelper.getCheckNum(fileByteArray);
        send53ByteArray[6] = 0x00;
        send53ByteArray[7] = (byte) (fileByteArray.length & 0xFF);
        send53ByteArray[8] = (byte) ((fileByteArray.length >> 8) & 0xFF);
        send53ByteArray[9] = (byte) ((fileByteArray.length >> 16) & 0xFF);
        send53ByteArray[10] = (byte) ((fileByteArray.length >> 24) & 0xFF);
        send53ByteArray[11] = operateHelper.getCheckNum(send53ByteArray);
        return operateHelper.sendMessage(send53ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 发送文件数据块
     * @param dataBlockIndex 数据块索引
     * @param sendDataByteArray 数据块字节数组
     */
    private byte[] operate54Command(int dataBlockIndex, byte[] sendDataByteArray) {
        // Seven bytes of framing wrap the data: header, two length bytes, code, two index bytes
        // and checksum; a full 8192-byte block gives 8199 (0x2007), written as 0x07, 0x20.
        byte[] send54ByteArray = new byte[sendDataByteArray.length + 7];
        send54ByteArray[0] = 0x66;
        send54ByteArray[1] = (byte) (send54ByteArray.length & 0xFF);
        send54ByteArray[2] = (byte) ((send54ByteArray.length >> 8) & 0xFF);
        send54ByteArray[3] = 0x54;
        // The block index is sent as 16 bits little-endian, so indices above 65535 wrap.
        send54ByteArray[4] = (byte) (dataBlockIndex & 0xFF);
        send54ByteArray[5] = (byte) ((dataBlockIndex >> 8) & 0xFF);
        if (sendDataByteArray != null && sendDataByteArray.length > 0) {
            System.arraycopy(sendDataByteArray, 0, send54ByteArray, 6, sendDataByteArray.length);
        }
        send54ByteArray[send54ByteArray.length - 1] = operateHelper.getCheckNum(send54ByteArray);
        return operateHelper.sendMessage(send54ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 发送验证程序指令
     */
    private byte[] operate55Command() {
        byte[] send55ByteArray = new byte[5];
        send55ByteArray[0] = 0x66;
        send55ByteArray[1] = 0x05;
        send55ByteArray[2] = 0;
        send55ByteArray[3] = 0x55;
        send55ByteArray[4] = operateHelper.getCheckNum(send55ByteArray);
        return operateHelper.sendMessage(send55ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 发送退出升级指令
     */
    private byte[] operate56Command() {
        byte[] send56ByteArray = new byte[5];
        send56ByteArray[0] = 0x66;
        send56ByteArray[1] = 0x05;
        send56ByteArray[2] = 0;
        send56ByteArray[3] = 0x56;
        send56ByteArray[4] = operateHelper.getCheckNum(send56ByteArray);
        return operateHelper.sendMessage(send56ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * Slices block dataBlockIndex out of the file: the last block takes the remainder, and any
     * index past the end gives an empty array. For a 20000-byte file there are three blocks: 0 and
     * 1 hold 8192 bytes, block 2 holds 20000 - 16384 = 3616, and index 3 is empty.
     */
    private byte[] createByteArray(int dataBlockIndex) {
        byte[] sendByteArray = new byte[0];
        if (dataBlockIndex <= dataBlockNums - 1) {
            if (dataBlockIndex == dataBlockNums - 1) {
                sendByteArray = new byte[fileByteArray.length - byteArrayCount * dataBlockIndex];
            } else {
                sendByteArray = new byte[byteArrayCount];
            }
            System.arraycopy(fileByteArray, byteArrayCount * dataBlockIndex, sendByteArray, 0, sendByteArray.length);
        }
        return sendByteArray;
    }

    public void run() {
        // The thread was built with no Runnable target, so this call does nothing.
        super.run();
        // Ceiling division with a minimum of one block: 16384 bytes gives 2, 16385 gives 3, and an
        // empty file gives one zero-length block.
        dataBlockNums = fileByteArray.length / byteArrayCount;
        if (dataBlockNums == 0 || (fileByteArray.length % byteArrayCount >0)) dataBlockNums++;
        // Progress runs 0 at the start, 1 after the mode switch, 2 after the version query, i + 3
        // after block i, totalSteps - 1 after verification and totalSteps at the end.
        int totalSteps = dataBlockNums + 5;
        if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(0, totalSteps);
        //1.发送切换模式指令
        byte[] reByte = operate51Command();
        // Reply byte 4 selects the path: 0x02 forces a reconnect, 0x01 continues at once, and any
        // other value fails.
        if (reByte != null && reByte.length >= 5) {
            if (reByte[4] == 0x02) {
                // Cleared so the wait loop below blocks until the connection callback reports that
                // the printer is connected again.
                isContinueUpdate = false;
                //关闭连接
                operateHelper.doCloseConnection();
                try {
                    Thread.sleep(BLUETOOTH_READ_DATA_TIMEOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //重新打开连接
                operateHelper.doOpenConnection(operateHelper.operatePrinterType, operateHelper.deviceObject);
                // Connection checks are paused for the rest of the upgrade, and the loop waits
                // until any check already running has finished.
                operateHelper.setPausedCheckConnection(true);
                //等待完成
                while (operateHelper.isCheckingConnection()) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (reByte[4] == 0x01) {
                isContinueUpdate = true;
            } else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，打印机切换模式失败！");
                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                return;
            }
            // Polls every 10 ms with no timeout; only the connection callback, or the 0x01 branch
            // above, releases it.
            while (!isContinueUpdate) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(1, totalSteps);
            //2.查询升级程序的版本号
            reByte = operate52Command();
            // Only a missing reply counts as failure here; the reply's content is not inspected.
            if (reByte == null) {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                return;
            }
            if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2, totalSteps);
            //3.发送升级指令
            reByte = operate53Command();
            if (reByte != null && reByte.length >= 5) {
                // A status of 0x00 means the printer refused the upgrade request.
                if (reByte[4] == 0x00) {
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，请求升级失败！");
                    if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                    return;
                }
                //4.依次发送数据块
                byte[] sendDataByteArray;
                final int SEND_RETRY_NUM = 3;
                // sendTimes is reset to three after each accepted block, so each block gets one
                // attempt plus up to three retries; i-- makes the loop resend the same index.
                int sendTimes = SEND_RETRY_NUM;
                for (int i = 0; i < dataBlockNums; i++) {
                    sendDataByteArray = createByteArray(i);
                    reByte = operate54Command(i, sendDataByteArray);
                    if (reByte != null && reByte.length >= 7) {
                        // Reply byte 6 is the block status; 0x00 is a rejection and any other
                        // value counts as accepted.
                        if (reByte[6] == 0x00) {
                            if (sendTimes <= 0) {
                                operateHelper.setUpdatingFirmware(false);
                                operateHelper.setPausedCheckConnection(false);
                                System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                                return;
                            } else {
                                sendTimes--;
                                i--;
                            }
                        } else {
                            sendTimes = SEND_RETRY_NUM;
                            if (i == dataBlockNums - 1) {
                                // When the file length is an exact multiple of the block size, an
                                // extra empty block is sent after the last one. For example, 16384
                                // bytes sends full blocks 0 and 1, then block 2 with no data; an
                                // empty file skips this because its only block has length 0.
                                if (sendDataByteArray.length == byteArrayCount) {
                                    // 最后一块正好填满时，再补发一个空数据块
                                    boolean isSuccess = false;
                                    int lastBlockIndex = i + 1;
                                    sendDataByteArray = createByteArray(lastBlockIndex);
                                    // Up to three attempts, since sendTimes was just reset; unlike
                                    // the normal blocks, this one succeeds only on a status of
                                    // exactly 0x01.
                                    for (int j = sendTimes; j > 0; j--) {
                                        reByte = operate54Command(lastBlockIndex, sendDataByteArray);
                                        if (reByte != null && reByte.length >= 7) {
                                            if (reByte[6] == 0x01) {
                                                isSuccess = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!isSuccess) {
                                        operateHelper.setUpdatingFirmware(false);
                                        operateHelper.setPausedCheckConnection(false);
                                        System.out.println("升级打印机固件失败，发送数据块" + lastBlockIndex + "失败！");
                                        if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                                        return;
                                    }
                                }
                            }
                            if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(i + 3, totalSteps);
                        }
                    } else {
                        if (sendTimes <= 0) {
                            operateHelper.setUpdatingFirmware(false);
                            operateHelper.setPausedCheckConnection(false);
                            System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                            if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                            return;
                        } else {
                            sendTimes--;
                            i--;
                        }
                    }
                }
                //5.发送验证程序任务
                reByte = operate55Command();
                // Verification fails on a missing or short reply, or on a status of 0x00 in byte
                // 4.
                if (reByte == null || reByte.length < 5 || reByte[4] == 0x00) {
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，写入数据包失败！");
                    if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                    return;
                }
                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps - 1, totalSteps);
                //6.退出升级模式
                operate56Command();
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps, totalSteps);
                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();
            } else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，请求升级失败！");
                if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
        } else {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机无应答！");
            if (iPrinterUpdateFirmwareInterface != null) iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
        }
    }

    /**
     * With no upgrade in progress, this restores the saved listener and forwards the event to it.
     * During an upgrade, a disconnect triggers a reopen on the reported device, and a connect
     * releases run()'s wait loop.
     */
    @Override
    public void OnPrinterConnectionChangeListener(boolean isConnected, Object deviceObject) {
        if (!operateHelper.isUpdatingFirmware()) {
            operateHelper.setIPrinterConnectionInterface(tempInterface);
            if (tempInterface != null) tempInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
        } else {
            if (!isConnected) {
                operateHelper.doOpenConnection(operateHelper.operatePrinterType, deviceObject);
            } else {
                isContinueUpdate = true;
            }
        }
    }

    /**
     * Disconnect reasons are ignored, both during and after the upgrade.
     */
    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {

    }
}
