/*
 * Mutable description of one label to print: its blocks, size, RFID payload and printer settings
 * such as clearance type, ddf length and cut option. Every field is public and also reachable
 * through getters and setters that do no checking. SetLabelParamThreadClass reads labelType,
 * cutOption, ddfLength and the rfid fields when it fills the printer parameters.
 */
package cn.com.ixvodor.extapi.model;

import android.content.Context;

import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.HashMap;
import java.util.Map;

public class Label
{
    /**
     * Stays null until set; the constructor gives it no default.
     */
    public Block[] blocks;
    public float labelWidth;// 标签宽度
    public float labelHeight;// 标签高度
    public String previewGraphicName;
    /**
     * Null or empty means no RFID data is written for this label.
     */
    public String rfid;// rfid条码打印
    /**
     * Used only when rfid is non-empty, together with rfidStorageByteType.
     */
    public ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;// epc
    public ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;// 字节类型（单、双字节）
    /**
     * Any negative value skips setting the ddf gap; 0 or more is multiplied by the printer's dot
     * scale and truncated to an int.
     */
    public float ddfLength = -1;// 默认不设置
    /**
     * defualt and any type without its own mapping give the printer clearance type none.
     */
    public WwCommon.LabelType labelType = WwCommon.LabelType.defualt;// 标签类型
    /**
     * Default leaves the printer's cut type untouched; any other value is sent through getValue().
     */
    public WwCommon.CutOption cutOption = WwCommon.CutOption.Default;// 是否设置切
    public WwCommon.Oritention oritention = WwCommon.Oritention.Oritention0;// 是否旋转
    /**
     * A boxed Boolean: setBackground accepts null, and unboxing a null getBackground() result
     * throws NullPointerException.
     */
    public Boolean isBackground = false;
    public Context context;
    /**
     * Starts as an empty HashMap; setLabelExtInfoMap replaces the reference outright, so null can
     * be stored.
     */
    public Map<String,Object> labelExtInfoMap = new HashMap<>();

    /**
     * Leaves blocks, rfid, previewGraphicName and context null and both sizes at 0.
     */
    public Label() {
    }

    public float getLabelWidth() { return labelWidth; }

    public void setLabelWidth(float labelWidth) { this.labelWidth = labelWidth; }

    public float getLabelHeight() { return labelHeight; }

    public void setLabelHeight(float labelHeight) { this.labelHeight = labelHeight; }

    public String getPreviewGraphicName() {
        return previewGraphicName;
    }

    public void setPreviewGraphicName(String previewGraphicName) { this.previewGraphicName = previewGraphicName; }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public ixvodorPrinterOperateAPI.RFIDStorageLocation getRfidStorageLocation() {
        return rfidStorageLocation;
    }

    public void setRfidStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        this.rfidStorageLocation = rfidStorageLocation;
    }

    public ixvodorPrinterOperateAPI.RFIDStorageByteType getRfidStorageByteType() {
        return rfidStorageByteType;
    }

    public void setRfidStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType) {
        this.rfidStorageByteType = rfidStorageByteType;
    }

    public WwCommon.LabelType getLabelType() {
        return labelType;
    }

    public void setLabelType(WwCommon.LabelType labelType) {
        this.labelType = labelType;
    }

    public float getDdfLength() {
        return ddfLength;
    }

    public void setDdfLength(float length) {
        ddfLength = length;
    }

    public WwCommon.CutOption getCutOption() {
        return cutOption;
    }

    public void setCutOption(WwCommon.CutOption cutOption) {
        this.cutOption = cutOption;
    }

    public WwCommon.Oritention getOritention() {
        return oritention;
    }

    public void setOritention(WwCommon.Oritention oritention) {
        this.oritention = oritention;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Boolean getBackground() {
        return isBackground;
    }

    public void setBackground(Boolean background) {
        isBackground = background;
    }

    public Map<String, Object> getLabelExtInfoMap() {
        return labelExtInfoMap;
    }

    public void setLabelExtInfoMap(Map<String, Object> labelExtInfoMap) {
        this.labelExtInfoMap = labelExtInfoMap;
    }

    public Block[] getBlocks() { return blocks; }

    /**
     * Stores the array reference as given, so later changes to the caller's array show up in this
     * label.
     */
    public void setBlocks(Block[] blocks) { this.blocks = blocks; }
}
