/*
 * Declares what a protocol offers its callers: a UI Handler for status messages, a state-mask
 * test, message posting, parameter updates, connection abort and shutdown.
 */
package com.brabevia.kmlib.kmwifi.iprint;

import android.os.Bundle;
import android.os.Handler;

/**
 * 打印协议接口
 */
public interface IProtocol {

    /** 打印机协议：T10 数据包，其余为 T20 光栅指令 */
    enum ProtocolType {
        T10, T20
    }

    /** 连接方式 */
    enum ConnectType {
        WIFI, BLUETOOTH
    }

    void setMessageHandler(Handler handler);

    boolean checkIncludeState(int state);

    void sendMessage(int what, Object obj);

    void setPrinterParam(Bundle param);

    void abortConnect();

    void quit();
}
