/*
 * Common contract for every printer transport: open, close, raw write and read, and a connected
 * check.
 */
package com.brabevia.kmlib.kmcommon.device;

/**
 * 打印机端口 (蓝牙、USB、串口、WiFi) 的公共接口
 */
public interface BasePrinterPort {
    /** 打开端口，成功返回true */
    boolean open();

    /** 按地址和端口号打开 (WiFi)，其它端口返回false */
    boolean open(String address, int port);

    void close();

    /** 写数据，返回写入长度，出错返回负数 */
    int write(byte[] srcData);

    /** 读当前可用的数据到buffer，返回长度，出错返回-1 */
    int read(byte[] buffer);

    /** 在timeout毫秒内等数据，读到buffer，返回长度 */
    int read(byte[] buffer, int timeout);

    boolean connected();
}
