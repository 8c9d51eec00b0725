/*
 * Describes one label to print: its DPI on each axis, its width and height, the RFID text with its
 * storage location and byte type, an optional background bitmap, and its layers. Layers are
 * appended one at a time through setBlockParam, and getBlockParamList hands back that same live
 * list in insertion order. The background is transient, so it is not serialized. setBackground
 * recycles the previous background and keeps a mutable ARGB_8888 copy of the new one.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * -----------------------------------------------
 * 标签辅助类
 * -----------------------------------------------
 */
public class ixvodorPrinterLabelParamHelper implements Serializable {

    /**
     * 序列化
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both horizontalDPI and verticalDPI start at DPI_203 and can be set independently.
     */
    private ixvodorPrinterOperateAPI.PrinterDPI horizontalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
    /**
     * 横向DPI
     */
    public ixvodorPrinterOperateAPI.PrinterDPI getHorizontalDPI() {
        return horizontalDPI;
    }
    /**
     * 横向DPI
     */
    public void setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI horizontalDPI) {
        this.horizontalDPI = horizontalDPI;
    }

    private ixvodorPrinterOperateAPI.PrinterDPI verticalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
    /**
     * 纵向DPI
     */
    public ixvodorPrinterOperateAPI.PrinterDPI getVerticalDPI() {
        return verticalDPI;
    }
    /**
     * 纵向DPI
     */
    public void setVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI verticalDPI) {
        this.verticalDPI = verticalDPI;
    }

    /**
     * Width and height start at 0 and are stored as given, with no range check.
     */
    private int labelWidth = 0;
    /**
     * 标签的宽度
     */
    public int getLabelWidth() {
        return labelWidth;
    }
    /**
     * 标签的宽度
     */
    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    private int labelHeight = 0;
    /**
     * 标签的高度
     */
    public int getLabelHeight() {
        return labelHeight;
    }
    /**
     * 标签的高度
     */
    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    /**
     * The RFID text defaults to empty, with storage location epc and byte type single_byte.
     */
    private String rfidString = "";
    /**
     * RFID识别码
     */
    public String getRfidString() {
        return rfidString;
    }
    /**
     * RFID识别码
     */
    public void setRfidString(String _rfidString) {
        this.rfidString = _rfidString;
    }

    private ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
    /**
     * RFID存储位置
     */
    public ixvodorPrinterOperateAPI.RFIDStorageLocation getRFIDStorageLocation() {
        return rfidStorageLocation;
    }
    /**
     * RFID存储位置
     */
    public void setRFIDStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        this.rfidStorageLocation = rfidStorageLocation;
    }

    private ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
    /**
     * RFID存储类型
     */
    public ixvodorPrinterOperateAPI.RFIDStorageByteType getRFIDStorageByteType() {
        return rfidStorageByteType;
    }
    /**
     * RFID存储类型
     */
    public void setRFIDStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType) {
        this.rfidStorageByteType = rfidStorageByteType;
    }

    /**
     * Being transient, this field is left out of serialization, so a deserialized label has a null
     * background until setBackground is called again.
     */
    private transient Bitmap background = null;
    /**
     * 背景
     */
    public Bitmap getBackground() {
        return background;
    }
    /**
     * 背景(回收旧背景，保存传入图片的副本)
     *
     */
    public void setBackground(Bitmap _background) {
        // The old background is recycled before it is replaced, so a bitmap obtained earlier from
        // getBackground becomes unusable after this call.
        if( background != null && background.isRecycled() == false)
            background.recycle();
        // The stored copy is independent of the argument, so the caller may recycle or draw on its
        // own bitmap afterwards. Passing null clears the background.
        background = ((_background != null) ? _background.copy(Bitmap.Config.ARGB_8888, true) : null);
    }

    /**
     * Holds references to the layer objects, not copies, in the order they were added.
     */
    private ArrayList<ixvodorPrinterBlockParamHelper> blockParamList = new ArrayList<ixvodorPrinterBlockParamHelper>();
    /**
     * 图层列表(按加入顺序排列)
     */
    public ArrayList<ixvodorPrinterBlockParamHelper> getBlockParamList() {
        // This returns the live list, so adding, removing or reordering through it changes the
        // label directly.
        return this.blockParamList;
    }
    /**
     * 向图层列表末尾加入图层
     */
    public void setBlockParam(ixvodorPrinterBlockParamHelper blockParam) {
        // There is no null or duplicate check, so the same layer added twice appears twice in the
        // list.
        this.blockParamList.add(blockParam);
    }

}
