/*
 * Printer connection states; toString returns the Chinese description instead of the constant
 * name, and Connected2 has an empty description, so it prints as blank.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum PrinterConnStatus {
    Connecting("正在联接"),
    Connected("已经连接"),
    Connected2(""),
    ConnectFail("联接失败"),
    Disconnecting("正在断开"),
    DisconnectFail("断开失败"),
    Printing("正在打印"),
    Disconnected("已经断开");

    private String desp;
    private PrinterConnStatus(String desp){
        this.desp = desp;
    }

    @Override
    public String toString() {
        return desp;
    }
}
