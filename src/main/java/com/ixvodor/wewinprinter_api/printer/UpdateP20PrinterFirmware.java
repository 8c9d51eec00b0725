/*
 * Streams a firmware image to a printer on its own thread, over the connection held by an operate
 * helper. The constructor registers this object as the helper's connection listener and keeps the
 * previous listener, so the callback can hand it back once the helper no longer reports an update
 * in progress. run sends commands 0x51 to 0x56 in order, each framed by a private builder method
 * and answered by a blocking sendMessage; the 0x54 step repeats once per block cut by
 * createByteArray. When the printer must reconnect, run polls a volatile flag that the connection
 * callback sets. Every exit clears the helper's updating and paused-check states and reports
 * progress, failure or success through the optional callback.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

/**
 * P20打印机升级固件类
 */

public class UpdateP20PrinterFirmware extends Thread implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface{

    /**
     * Serves both as the reply timeout passed to every command and as the pause in run between
     * closing and reopening the connection, which Thread.sleep takes as 12 seconds.
     */
    private static final int BLUETOOTH_READ_DATA_TIMEOUT = 12000;//读取串口回复数据的超时时间

    private ixvodorPrinterOperateHelper operateHelper;
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;
    private byte[] fileByteArray;//固件文件的字节数组
    /**
     * Set by the connection callback on another thread and polled by run, so it is volatile; run
     * stays in its wait loop until this is true.
     */
    private volatile boolean isContinueUpdate = false;
    /**
     * Computed at the start of run; createByteArray depends on it, so it is only valid after run
     * begins.
     */
    private int dataBlockNums = 0;//需要发送的数据块的个数
    /**
     * Block payload size; a 0x54 packet is 7 bytes larger, so 8199 bytes still fits the two length
     * bytes.
     */
    private int byteArrayCount = 8192;//每次发送数据包中的数据字节数的个数
    /**
     * Handed back to the helper, and given later events, by the callback once the helper stops
     * reporting an update.
     */
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface tempInterface;//升级前保存的打印机连接状态接口

    /**
     * 升级固件类的构造函数
     * @param operateHelper 打印机操作类
     * @param fileByteArray 固件文件的字节数组
     * @param iPrinterUpdateFirmwareInterface 升级固件进度回调接口
     */
    public UpdateP20PrinterFirmware(ixvodorPrinterOperateHelper operateHelper, byte[] fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        this.operateHelper = operateHelper;
        this.fileByteArray = fileByteArray;
        this.iPrinterUpdateFirmwareInterface = iPrinterUpdateFirmwareInterface;
        // The old listener must be read before the next call replaces it, or this object would
        // save itself and the outside listener would never be restored.
        this.tempInterface = operateHelper.getIPrinterConnectionInterface();//自己更改之前，保存打印机连接状态接口
        operateHelper.setIPrinterConnectionInterface(this);//修改为升级固件过程中使用的打印机连接状态接口
    }

    /**
     * 请求打印机切换为BootLoader模式
     * @return 操作结果Packet数据包字节数组
     */
    private byte[] operate51Command() {
        byte[] send51ByteArray = new byte[6];
        send51ByteArray[0] = (byte) 0x66;
        // Every packet uses the same frame: a header byte, a little-endian two-byte total length,
        // the command code, any payload, and a trailing checksum byte.
        send51ByteArray[1] = (byte) send51ByteArray.length;
        send51ByteArray[2] = 0x00;
        send51ByteArray[3] = (byte) 0x51;
        send51ByteArray[4] = 0x00;
        // The checksum is taken over the whole packet while its last slot is still zero.
        send51ByteArray[5] = operateHelper.getCheckNum(send51ByteArray);
        // The reply, or null, is returned unparsed; run decides from its length and fixed byte
        // offsets whether the step succeeded.
        return operateHelper.sendMessage(send51ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 获取打印机的BootLoader版本号
     * @return 操作结果Packet数据包字节数组
     */
    private byte[] operate52Command() {
        byte[] send52ByteArray = new byte[5];
        send52ByteArray[0] = (byte) 0x66;
        send52ByteArray[1] = (byte) send52ByteArray.length;
        send52ByteArray[2] = 0x00;
        send52ByteArray[3] = (byte) 0x52;
        // Built like the other short packets, with no payload between the command code and the
        // checksum.
        send52ByteArray[4] = operateHelper.getCheckNum(send52ByteArray);
        return operateHelper.sendMessage(send52ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 准备升级打印机固件
     * @return 操作结果Packet数据包字节数组
     */
    private byte[] operate53Command() {
        byte[] send53ByteArray = new byte[12];

        send53ByteArray[0] = (byte) 0x66;//packet头
        send53ByteArray[1] = (byte) send53ByteArray.length;//packet总长度的低八位
        send53ByteArray[2] = 0x00;//packet总长度的高八位
        send53ByteArray[3] = (byte) 0x53;//指令代码

        send53ByteArray[4] = 0x01;//升级版本号
        // This checksum covers the firmware bytes themselves, not the packet.
        send53ByteArray[5] = operateHelper.getCheckNum(fileByteArray);//固件校验和
        send53ByteArray[6] = 0x00;
        // Bytes 7 to 10 hold the firmware length little-endian; for 20000 bytes (0x4E20) they are
        // 0x20, 0x4E, 0x00, 0x00.
        send53ByteArray[7] = (byte) (fileByteArray.length & 0xFF);
        send53ByteArray[8] = (byte) ((fileByteArray.length >> 8) & 0xFF);
        send53ByteArray[9] = (byte) ((fileByteArray.length >> 16) & 0xFF);
        send53ByteArray[10] = (byte) ((fileByteArray.length >> 24) & 0xFF);

        send53ByteArray[11] = operateHelper.getCheckNum(send53ByteArray);
        return operateHelper.sendMessage(send53ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 写入要更新的固件数据
     * @param dataBlockIndex 数据块下标
     * @param sendDataByteArray 要发送的数据块字节数组
     * @return 操作结果Packet数据包字节数组
     */
    private byte[] operate54Command(int dataBlockIndex, byte[] sendDataByteArray) {
        // Four header bytes, a two-byte block index, the payload and one checksum byte; a full
        // 8192-byte block gives 8199, sent as low byte 0x07 and high byte 0x20.
        byte[] send54ByteArray = new byte[7 + sendDataByteArray.length];

        send54ByteArray[0] = (byte) 0x66;//packet头
        send54ByteArray[1] = (byte) (send54ByteArray.length & 0xFF);//packet总长度的低八位
        send54ByteArray[2] = (byte) ((send54ByteArray.length >> 8)& 0xFF);//packet总长度的高八位
        send54ByteArray[3] = (byte) 0x54;//指令代码

        // Only the low 16 bits of the block index are sent.
        send54ByteArray[4] = (byte) (dataBlockIndex & 0xFF);//数据块下标的低八位
        send54ByteArray[5] = (byte) ((dataBlockIndex >> 8)& 0xFF);//数据块下标的高八位
        // An empty block, as sent after a last block that exactly fills 8192 bytes, yields a
        // 7-byte packet with no payload.
        if(sendDataByteArray != null && sendDataByteArray.length > 0){//将要发送的字节数组复制到send54ByteArray中
            System.arraycopy(sendDataByteArray, 0, send54ByteArray, 6, sendDataByteArray.length);
        }
        // As in the other builders, the checksum slot is still zero when the packet's checksum is
        // computed.
        send54ByteArray[send54ByteArray.length - 1] = operateHelper.getCheckNum(send54ByteArray);
        return operateHelper.sendMessage(send54ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 让打印机退出更新模式
     * @return 操作结果Packet数据包字节数组
     */
    private byte[] operate55Command() {
        byte[] send55ByteArray = new byte[5];
        send55ByteArray[0] = (byte) 0x66;//packet头
        send55ByteArray[1] = (byte) send55ByteArray.length;//packet总长度的低八位
        send55ByteArray[2] = 0x00;//packet总长度的高八位
        send55ByteArray[3] = (byte) 0x55;//指令代码
        send55ByteArray[4] = operateHelper.getCheckNum(send55ByteArray);
        // Sent after all blocks; run treats a reply with byte 4 equal to zero as failure.
        return operateHelper.sendMessage(send55ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 重启打印机
     * @return 操作结果Packet数据包字节数组
     */
    private byte[] operate56Command() {
        byte[] send56ByteArray = new byte[5];
        send56ByteArray[0] = (byte) 0x66;//packet头
        send56ByteArray[1] = (byte) send56ByteArray.length;//packet总长度的低八位
        send56ByteArray[2] = 0x00;//packet总长度的高八位
        send56ByteArray[3] = (byte) 0x56;//指令代码
        send56ByteArray[4] = operateHelper.getCheckNum(send56ByteArray);
        // run sends this as the final command and ignores its reply.
        return operateHelper.sendMessage(send56ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 创建想要复制的字节数组
     * @param dataBlockIndex 要复制的字节数组对应的下标
     * @return 要复制出来并保存的字节数组
     */
    private byte[] createByteArray(int dataBlockIndex) {
        byte[] sendByteArray = new byte[0];//创建要复制出来并保存的字节数组，默认长度为0

        // An index past the last block yields an empty array; run relies on this for the extra
        // empty block.
        if(dataBlockIndex > (dataBlockNums - 1)){//如果要复制的数据块下标超过了数据块的总数
            return sendByteArray;//返回长度为0的字节数组
        }else if(dataBlockIndex == (dataBlockNums - 1)){//如果是要复制最后一个数据块
            // For a 20000-byte file there are 3 blocks, and block 2 gets 20000 - 16384 = 3616
            // bytes.
            sendByteArray = new byte[fileByteArray.length - (byteArrayCount * dataBlockIndex)];//要复制出来并保存的字节数组的长度减小至文件长度剩余的字节数
        }else {//不是要复制最后一个数据块
            sendByteArray = new byte[byteArrayCount];//使要复制出来并保存的字节数组的长度保持为byteArrayCount
        }

        // Block i starts at offset i * 8192 in the firmware image.
        System.arraycopy(fileByteArray, byteArrayCount * dataBlockIndex, sendByteArray, 0, sendByteArray.length);//从要fileByteArray中复制指定数据块到sendByteArray
        return sendByteArray;
    }

    /**
     * 线程方法
     */
    @Override
    public void run() {
        super.run();

        // 20000 / 8192 = 2 with remainder 3616, so one more block makes 3; an empty file also gets
        // 1 block, with zero length.
        dataBlockNums = fileByteArray.length / byteArrayCount;
        if (dataBlockNums == 0 || (fileByteArray.length % byteArrayCount) > 0) {
            dataBlockNums = dataBlockNums + 1;
        }

        // For 3 blocks this gives 8 steps; block i reports step i + 3, after 0x55 step 7 is
        // reported, and step 8 at the end.
        int totalSteps = dataBlockNums + 4 + 1;//总步骤（升级固件写入数据前的4个步骤 + 写入数据步骤 + 退出程序前的1个步骤）
        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(0L, totalSteps);//升级开始，当前步骤为0
        }

        byte[] reByte;
        reByte = operate51Command();//请求切换为BootLoader模式
        // Byte 4 of the reply carries the printer's mode, so anything shorter fails.
        if(reByte == null || reByte.length < 5){
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机无应答！");
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
            }
            return;
        }

        // Mode 2 forces a reconnect: the connection is closed, the thread sleeps 12 seconds and
        // reopens it, then waits for the callback to set the flag.
        if(reByte[4] == 2){//打印机处于应用模式
            isContinueUpdate = false;//设置标志为false，以便OnPrinterConnectionChangeListener方法进行操作
            operateHelper.doCloseConnection();//主动断开打印机连接
            try {
                Thread.sleep(BLUETOOTH_READ_DATA_TIMEOUT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            operateHelper.doOpenConnection(operateHelper.operatePrinterType, operateHelper.deviceObject);
            // The connection checker is paused and waited out so it does not interfere while the
            // printer reconnects.
            operateHelper.setPausedCheckConnection(true);//暂停检测连接状态
            //等待检查连接状态的线程真正暂停
            while(operateHelper.isCheckingConnection()){
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(reByte[4] == 1){//打印机处于BootLoader模式
            isContinueUpdate = true;//设置标志为true，跳过等待直接升级
        }else{//打印机不存在其它模式
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机切换模式失败！");
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
            }
            return;
        }

        // In the mode 1 path the flag is already true, so this loop ends at once.
        while (!isContinueUpdate) {//标志变为true才会继续下去，否则阻塞
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(1L, totalSteps);//当前步骤为1
        }

        reByte = operate52Command();//获取打印机的BootLoader版本号
        // Only a missing reply fails here; the reply's content is not read.
        if(reByte == null){
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
            }
            return;
        }
        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2L, totalSteps);//当前步骤为2
        }

        reByte = operate53Command();//准备升级打印机固件
        // The printer must answer with a non-zero byte 4 to accept the upcoming block stream.
        if(reByte == null || reByte.length < 5 || reByte[4] == 0){
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，请求升级失败！");
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
            }
            return;
        }

        byte[] sendDataByteArray;//数据块字节数组，保存每个要发送的数据
        boolean isSuccess;//声明成功标志
        // Each block may be resent up to 3 more times, so up to 4 sends in all; the count resets
        // after each accepted block.
        int sendTimes = 3;//规定发送数据包的次数，失败的话最多尝试3次
        for (int i = 0; i < dataBlockNums; i++) {//dataBlockNums为本次数据块的总数
            sendDataByteArray = createByteArray(i);
            reByte = operate54Command(i, sendDataByteArray);
            if(reByte == null || reByte.length < 7 || reByte[6] == 0){
                if(sendTimes > 0){//如果还能再尝试
                    sendTimes -= 1;//尝试次数减1
                    // Decrementing i before continue makes the loop resend the same block.
                    i -= 1;//使当前的数据块下标减1
                    continue;
                }else{
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                    if(iPrinterUpdateFirmwareInterface != null){
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
                    }
                    return;
                }
            }

            sendTimes = 3;//使尝试次数重新为3次

            //最后一个数据块正好装满时，再发送一个空数据块
            if (i == (dataBlockNums - 1) && sendDataByteArray.length == byteArrayCount) {
                sendDataByteArray = createByteArray(i + 1);

                isSuccess = false;
                while (sendTimes > 0) {
                    sendTimes -= 1;
                    reByte = operate54Command(i + 1, sendDataByteArray);
                    // This extra block counts only if byte 6 equals 1, a stricter test than the
                    // non-zero test for normal blocks.
                    if(reByte != null && reByte.length >= 7 && reByte[6] == 1){//成功发送数据块
                        isSuccess = true;
                        break;
                    }
                }

                if(!isSuccess){
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，发送数据块" + (i + 1) + "失败！");
                    if(iPrinterUpdateFirmwareInterface != null){
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
                    }
                    return;
                }
            }

            if(iPrinterUpdateFirmwareInterface != null){
                // Steps 0 to 2 precede the blocks, so block i reports step i + 3.
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(i + 2 + 1, totalSteps);//更新固件过程中
            }
        }

        reByte = operate55Command();//让打印机退出更新模式
        // A zero byte 4 in the reply to 0x55 fails the update even though every block was
        // accepted.
        if(reByte == null || reByte.length < 5 || reByte[4] == 0){
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，写入数据包失败！");
            if(iPrinterUpdateFirmwareInterface != null){
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();//升级固件失败
            }
            return;
        }

        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps - 1, totalSteps);//当前步骤为倒数第二步
        }
        // Success is reported whatever the printer answers to this command.
        operate56Command();//重启打印机

        // Clearing the updating state here means the next connection change goes to the callback's
        // restore path.
        operateHelper.setUpdatingFirmware(false);
        operateHelper.setPausedCheckConnection(false);

        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps, totalSteps);//当前步骤为全部完成
        }
        if(iPrinterUpdateFirmwareInterface != null){
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();//升级固件成功
        }
    }


    /**
     * 打印机连接状态接口方法-打印机连接状态出现变化事件
     * @param isConnected 是否连接
     * @param deviceObject 连接设备对象
     */
    @Override
    public void OnPrinterConnectionChangeListener(boolean isConnected, Object deviceObject) {
        // Once the helper stops reporting an update, the saved listener is put back and given this
        // event, so later events bypass this object.
        if (!operateHelper.isUpdatingFirmware()) {//如果未在升级状态，则将打印机连接状态回调传递给外部使用
            operateHelper.setIPrinterConnectionInterface(tempInterface);
            if (tempInterface != null) {
                tempInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
            }
        } else {
            // A disconnect during the update triggers a reopen with the device object carried by
            // the event.
            if (!isConnected) {//如果未连接，进行连接及吊起升级命令
                operateHelper.doOpenConnection(operateHelper.operatePrinterType, deviceObject);
            } else {//如果已连接，表示连接成功，则isContinueUpdate设为true，让升级命令继续执行后续操作
                // Setting the flag releases run from its wait loop.
                isContinueUpdate = true;
            }
        }
    }

    /**
     * 打印机连接状态接口方法-打印机连接意外断开事件
     * @param printerDisconnectReason 打印机连接意外断开的原因
     */
    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {

    }
}
