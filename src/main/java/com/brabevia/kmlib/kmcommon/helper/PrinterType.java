package com.brabevia.kmlib.kmcommon.helper;

/**
 * 打印机型号，及选择打印机的结果。
 * 真实的打印机型号都在 NOPRINTER 之前 (SupportedPrinters.isPrinter 依赖这个顺序)。
 */
public enum PrinterType {
    T10,
    T20,
    D10,
    D20,
    NOPRINTER,  // 没有打印机
    NOSUPPORT,  // 不支持的打印机
    CANCEL,     // 取消选择
    ERROR       // 出错
}
