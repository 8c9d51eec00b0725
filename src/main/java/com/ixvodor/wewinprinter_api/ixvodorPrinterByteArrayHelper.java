/*
 * Holds one printable block: its width and height, its left and top position, and its dot data.
 * All fields start at 0 or null and are set with no checks. OperateCommonPrinterRunnable reads
 * them when it sends a block, dividing left and width into bytes.
 */
package com.ixvodor.wewinprinter_api;

/**
 * -----------------------------------------------
 * 点阵块辅助类：一个打印块的宽、高、位置与点阵数据
 * -----------------------------------------------
 */
public class ixvodorPrinterByteArrayHelper {

    private int width = 0;
    private int height = 0;
    private int left = 0;
    private int top = 0;
    /**
     * The array is stored and returned as the same object, so a change made through either
     * reference is seen by both.
     */
    private byte[] byteArray = null;

    /** 块宽度（点） */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /** 块高度（点） */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** 块左边距（点） */
    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    /** 块上边距（点） */
    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /** 块点阵数据 */
    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }
}
