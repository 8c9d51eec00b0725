/*
 * Mutable name/value string pair with public fields and no checks.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

/**
 * 传入打印机的一个参数：名称和值。
 */
public class PrinterParamEntry {
    public String name;
    public String value;
}
