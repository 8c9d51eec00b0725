/*
 * Runs a printer firmware update on its own thread. It sends a fixed sequence of framed commands
 * through the helper and reports progress, failure or success to an optional listener. The
 * constructor makes this object the helper's connection listener and keeps the previous listener,
 * which is restored and forwarded to once the helper no longer reports an update in progress. run
 * asks for a mode switch, then either continues at once or reconnects and waits for the callback
 * to set isContinueUpdate. It then sends the remaining commands and streams the image in blocks,
 * and every return path clears the helper's updating and paused-check flags.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

public class UpdateCS18PrinterFirmware extends Thread implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {

    /**
     * Passed as the reply timeout to every sendMessage call, and also used as a 12-second
     * Thread.sleep after the connection is closed during the mode switch.
     */
    private static final int BLUETOOTH_READ_DATA_TIMEOUT = 12000;
    /**
     * Written by the connection callback and polled by run in a 10 ms loop; volatile makes the
     * callback's write visible to the polling thread.
     */
    private volatile boolean isContinueUpdate = false;

    private ixvodorPrinterOperateHelper operateHelper;
    private byte[] fileByteArray;
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface tempInterface;

    /**
     * Zero until run computes it, so createByteArray only gives correct blocks once run has
     * started.
     */
    private int dataBlockNums = 0;
    /**
     * Block size in bytes. The block count, the size of the last block and the check for an extra
     * empty block all depend on it.
     */
    private int byteArrayCount = 8192;

    public UpdateCS18PrinterFirmware(ixvodorPrinterOperateHelper helper, byte[] fileByteArrays, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface progressInterface){
        operateHelper = helper;
        fileByteArray = fileByteArrays;
        iPrinterUpdateFirmwareInterface = progressInterface;

        // The current listener must be read before this object replaces it, otherwise the saved
        // listener would be this object itself.
        tempInterface = operateHelper.getIPrinterConnectionInterface();
        operateHelper.setIPrinterConnectionInterface(this);
    }

    //请求切换模式
    private byte[] operate51Command(){
        // Frame layout shared by the commands: a fixed header byte, then the total frame length in
        // bytes 1–2 with the low byte first (6 here), the command code in byte 3, the payload, and
        // a checksum in the last byte. getCheckNum reads the array while that last byte is still
        // 0.
        byte[] send51ByteArray = new byte[6];
        send51ByteArray[0] = (byte) 0x66;
        send51ByteArray[1] = (byte) 0x06;
        send51ByteArray[2] = (byte) 0x00;
        send51ByteArray[3] = (byte) 0x51;
        send51ByteArray[4] = (byte) 0x00;
        send51ByteArray[5] = operateHelper.getCheckNum(send51ByteArray);
        return operateHelper.sendMessage(send51ByteArray, 0, false, UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
    }

    //查询BOOTLOADER版本号
    private byte[] operate52Command(){
        byte[] send52ByteArray = new byte[5];
        send52ByteArray[0] = (byte) 0x66;
        send52ByteArray[1] = (byte) 0x05;
        send52ByteArray[2] = (byte) 0x00;
        send52ByteArray[3] = (byte) 0x52;
        send52ByteArray[4] = operateHelper.getCheckNum(send52ByteArray);
        return operateHelper.sendMessage(send52ByteArray, 0, false, UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
    }

    //请求升级
    private byte[] operate53Command(){
        // Payload: byte 5 holds the checksum of the whole image and bytes 7–10 hold the image
        // length, low byte first. For example, 20000 bytes (0x4E20) is sent as 0x20, 0x4E, 0x00,
        // 0x00.
        byte[] send53ByteArray = new byte[12];
        send53ByteArray[0] = (byte) 0x66;
        send53ByteArray[1] = (byte) 0x0C;
        send53ByteArray[2] = (byte) 0x00;
        send53ByteArray[3] = (byte) 0x53;
        send53ByteArray[4] = (byte) 0x01;
        send53ByteArray[5] = operateHelper.getCheckNum(fileByteArray);
        send53ByteArray[6] = (byte) 0x00;
        send53ByteArray[7] = (byte) (fileByteArray.length & 0xFF);
        send53ByteArray[8] = (byte) ((fileByteArray.length >> 8) & 0xFF);
        send53ByteArray[9] = (byte) ((fileByteArray.length >> 16) & 0xFF);
        send53ByteArray[10] = (byte) ((fileByteArray.length >> 24) & 0xFF);
        send53ByteArray[11] = operateHelper.getCheckNum(send53ByteArray);
        return operateHelper.sendMessage(send53ByteArray, 0, false, UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
    }

    //发送固件数据
    private byte[] operate54Command(int dataBlockIndex, byte[] sendDataByteArray){
        // Seven bytes of framing surround the data: header, two length bytes, code, two index
        // bytes and checksum. An 8192-byte block makes an 8199-byte (0x2007) frame, so byte 1 is
        // 0x07 and byte 2 is 0x20.
        byte[] send54ByteArray = new byte[sendDataByteArray.length + 7];
        send54ByteArray[0] = (byte) 0x66;
        send54ByteArray[1] = (byte) (send54ByteArray.length & 0xFF);
        send54ByteArray[2] = (byte) ((send54ByteArray.length >> 8) & 0xFF);
        send54ByteArray[3] = (byte) 0x54;
        // Only the low 16 bits of the block index are sent, low byte first.
        send54ByteArray[4] = (byte) (dataBlockIndex & 0xFF);
        send54ByteArray[5] = (byte) ((dataBlockIndex >> 8) & 0xFF);
        if (sendDataByteArray != null && sendDataByteArray.length > 0) {
            System.arraycopy(sendDataByteArray, 0, send54ByteArray, 6, sendDataByteArray.length);
        }
        send54ByteArray[send54ByteArray.length - 1] = operateHelper.getCheckNum(send54ByteArray);	//校验码
        return operateHelper.sendMessage(send54ByteArray, 0, false, UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
    }

    //写入数据包
    private byte[] operate55Command(){
        byte[] send55ByteArray = new byte[5];
        send55ByteArray[0] = (byte) 0x66;
        send55ByteArray[1] = (byte) 0x05;
        send55ByteArray[2] = (byte) 0x00;
        send55ByteArray[3] = (byte) 0x55;
        send55ByteArray[4] = operateHelper.getCheckNum(send55ByteArray);
        return operateHelper.sendMessage(send55ByteArray, 0, false, UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * Uses the same five-byte frame as the query and write commands. run sends it last and does
     * not inspect its reply.
     */
    private byte[] operate56Command(){
        byte[] send56ByteArray = new byte[5];
        send56ByteArray[0] = (byte) 0x66;
        send56ByteArray[1] = (byte) 0x05;
        send56ByteArray[2] = (byte) 0x00;
        send56ByteArray[3] = (byte) 0x56;
        send56ByteArray[4] = operateHelper.getCheckNum(send56ByteArray);
        return operateHelper.sendMessage(send56ByteArray, 0, false, UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * Returns block dataBlockIndex of the image. Any index past the last block yields an empty array, which
     * becomes a 7-byte frame with no data.
     */
    private byte[] createByteArray(int dataBlockIndex){
        byte[] sendByteArray = new byte[0];
        // Every block starts at byteArrayCount * index. Only the last block can be shorter than
        // byteArrayCount. With a 20000-byte image there are 3 blocks: 8192, 8192, and 20000 -
        // 16384 = 3616.
        if(dataBlockIndex <= (dataBlockNums - 1)) {
            if (dataBlockIndex == dataBlockNums - 1) {
                sendByteArray = new byte[fileByteArray.length - byteArrayCount * dataBlockIndex];
            } else {
                sendByteArray = new byte[byteArrayCount];
            }
            System.arraycopy(fileByteArray, byteArrayCount * dataBlockIndex, sendByteArray, 0, sendByteArray.length);
        }
        return sendByteArray;
    }

    @Override
    public void run() {
        // super.run() does nothing useful here because the thread is created without a Runnable;
        // all the work follows.
        super.run();

        /*****************************初始化参数*******************/
        dataBlockNums = fileByteArray.length / byteArrayCount; //升级固件时，需要发送的数据包数量
        if ((dataBlockNums == 0) || (fileByteArray.length % byteArrayCount > 0)) {
            dataBlockNums += 1;
        }
        // The five extra steps cover the mode switch, the query, the request and the two final
        // commands. Step N+3 is never reported, because block i reports i+3 and the next report is
        // totalSteps - 1.
        int totalSteps = dataBlockNums + 5;
        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(0, totalSteps);
        }

        byte[] reByte = operate51Command();
        if ((reByte != null) && (reByte.length >= 5)) {
            // Only byte 4 of the reply is examined. 0x02 leads to a reconnect, 0x01 continues at
            // once, and any other value ends the update as failed.
            if (reByte[4] == 0x02) { //需要重新连接打印机
                isContinueUpdate = false;
                // The flag is cleared first, so the wait loop below blocks until the callback sees
                // the reopened connection and sets it again.
                operateHelper.doCloseConnection();
                try {
                    Thread.sleep(UpdateCS18PrinterFirmware.BLUETOOTH_READ_DATA_TIMEOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                operateHelper.doOpenConnection(operateHelper.operatePrinterType, operateHelper.deviceObject);
                operateHelper.setPausedCheckConnection(true);
                // Polls every 10 ms until the helper no longer reports a connection check in
                // progress.
                while (operateHelper.isCheckingConnection()){
                    try {
                        Thread.sleep(10);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else if(reByte[4] == 0x01) { //可直接继续升级
                isContinueUpdate = true;
            }else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，打印机切换模式失败！");
                if(iPrinterUpdateFirmwareInterface != null){
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            }

            // On the 0x01 path this loop ends at once. On the 0x02 path it waits for
            // OnPrinterConnectionChangeListener to report a connection while the update is still
            // in progress.
            while (!isContinueUpdate) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //打印机已切换bootLoader模式
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(1, totalSteps);
            }

            reByte = operate52Command();
            // Only a missing reply counts as failure here; the reply's contents are not checked.
            if ((reByte == null)){
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
                if(iPrinterUpdateFirmwareInterface != null){
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            }

            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2, totalSteps);
            }

            reByte = operate53Command();
            // Fails if there is no reply, the reply is shorter than 5 bytes, or byte 4 is zero.
            // The same test is applied after the write command.
            if ((reByte == null) || (reByte.length < 5) || (reByte[4] == 0x00)) {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，请求升级失败！");
                if(iPrinterUpdateFirmwareInterface != null){
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            }

            // A block that fails is resent by decrementing i, so it gets one first try plus up to
            // 3 retries, 4 attempts in all. The counter resets to 3 after each success, so each
            // block has its own retry budget.
            int sendTimes = 3;
            byte[] sendDataByteArray = null;
            for (int i = 0; i < dataBlockNums; i++) {
                sendDataByteArray = createByteArray(i);
                reByte = operate54Command(i, sendDataByteArray);
                // In this loop any nonzero byte 6 counts as success. The extra empty block below
                // requires byte 6 to equal 1.
                if ((reByte == null) || (reByte.length < 7) || (reByte[6] == 0)) { //发送数据失败
                    if(sendTimes <= 0){
                        operateHelper.setUpdatingFirmware(false);
                        operateHelper.setPausedCheckConnection(false);
                        System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                        if(iPrinterUpdateFirmwareInterface != null){
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                        }
                        return;
                    }else {
                        --sendTimes;
                        --i;
                    }
                }else {
                    sendTimes = 3;
                    // When the image length is an exact multiple of the block size, one more block
                    // is sent. For 16384 bytes, N is 2, block 1 is full, and block 2 is sent;
                    // createByteArray returns an empty array for it, so the frame is 7 bytes with
                    // no data. An empty image skips this because its only block has length 0.
                    if(i == dataBlockNums - 1 && (sendDataByteArray.length == byteArrayCount)){ //文件长度刚好是byteArrayCount的整数倍时，再发送一个空数据块
                        int lastBlockIndex = i + 1;
                        sendDataByteArray = createByteArray(lastBlockIndex);

                        boolean isSuccess = false;
                        // sendTimes was just reset to 3, so this loop makes at most 3 attempts,
                        // one fewer than a regular block gets.
                        while 	(sendTimes-- > 0){
                            reByte = operate54Command(lastBlockIndex, sendDataByteArray);
                            if ((reByte != null) && (reByte.length >= 7) && (reByte[6] == 1)) { //发送数据成功
                                isSuccess = true;
                                break;
                            }
                        }
                        if(!isSuccess){
                            operateHelper.setUpdatingFirmware(false);
                            operateHelper.setPausedCheckConnection(false);
                            System.out.println("升级打印机固件失败，发送数据块" + lastBlockIndex + "失败！");
                            if(iPrinterUpdateFirmwareInterface != null){
                                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                            }
                            return;
                        }
                    }
                    if(iPrinterUpdateFirmwareInterface != null){
                        // Block i reports step i + 3, after steps 0 to 2 used for setup.
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(i + 2 + 1, totalSteps);
                    }
                }
            }

            reByte = operate55Command();
            if ((reByte == null) || (reByte.length < 5) || (reByte[4] == 0x00)) {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，写入数据包失败！");
                if(iPrinterUpdateFirmwareInterface != null){
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            }

            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps - 1, totalSteps);
            }

            operate56Command();
            // Success is reported whatever the last command returns, once both flags are cleared.
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps, totalSteps);
            }

            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();
            }
        }else {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机无应答！");
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
        }
    }

    @Override
    public void OnPrinterConnectionChangeListener(boolean isConnected, Object deviceObject) {
        // The updating flag decides the routing. While an update is in progress, connection events
        // stay here; after that, the first event restores the saved listener and forwards the
        // event to it.
        if(!operateHelper.isUpdatingFirmware()){
            operateHelper.setIPrinterConnectionInterface(tempInterface);
            if(tempInterface != null){
                tempInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
            }
        }else {
            if(!isConnected){ //连接断开，重新连接
                // A disconnect during the update triggers another open with the device from the
                // event, so the update waits through repeated drops instead of failing.
                operateHelper.doOpenConnection(operateHelper.operatePrinterType, deviceObject);
            }else {  //已重新连接，继续升级
                isContinueUpdate = true;
            }
        }
    }

    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {

    }
}
