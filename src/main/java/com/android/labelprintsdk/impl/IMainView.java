package com.android.labelprintsdk.impl;

import com.android.labelprintsdk.model.LabelModel;

import java.util.List;

/**
 * 解析并绘制内容之后的回调接口
 */
public interface IMainView {
    /**
     * 预览成功的回调
     */
    void showPreView(List<LabelModel> mLabels);
    /**
     * 打印成功的回调
     */
    void showPrintSuccess();
    /**
     * 打印或预览时发生错误的回调
     * @param message 错误消息
     */
    void showErrorMessage(String message);
}
