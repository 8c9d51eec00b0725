package cn.com.ixvodor.extapi.template;

import java.util.List;

/**
 * 类说明: 一个Print节点: its LabelType, and its Text and Code values in document order.
 */
public class PrintInfo {
    private String labelType;
    private List<String> textlist;
    private List<String> code;

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public List<String> getTextlist() {
        return textlist;
    }

    public void setTextlist(List<String> textlist) {
        this.textlist = textlist;
    }

    public List<String> getCode() {
        return code;
    }

    public void setCode(List<String> code) {
        this.code = code;
    }
}
