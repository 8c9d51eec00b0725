package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * 打印结果回调
 */
public interface IPrintLabelCallback
{
    void OnPrintSuccessEvent();

    void OnPrintErrorEvent(WwCommon.PrintResult printResult);
}
