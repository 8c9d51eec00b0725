/*
 * Relays printer-operation results from the printer API to two optional callbacks. A failure shows
 * a toast and reports printError to the label callback. Each per-piece success forwards its id to
 * the piece callback. The end of the whole operation reports success to the label callback. A null
 * callback simply drops its events.
 */
package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

/**
 * 打印execute命令监听回调
 */
public class OperatePrinterThreadClass implements ixvodorPrinterOperateAPI.IPrinterOperationInterface
{
    private IPrintLabelCallback iPrintLabelCallback;
    private IPrintPieceLabelCallback iPrintPieceLabelCallback;

    public OperatePrinterThreadClass(IPrintLabelCallback iPrintLabelCallback,IPrintPieceLabelCallback iPrintPieceLabelCallback)
    {
        this.iPrintLabelCallback = iPrintLabelCallback;
        this.iPrintPieceLabelCallback = iPrintPieceLabelCallback;
    }

    @Override
    public void OnPrinterOperateFailedEvent(int id){
        // The failing id is not passed on; the label callback only receives the generic printError
        // result.
        String msg = "打印异常";
        ToastUtils.show(msg);
        if(iPrintLabelCallback != null)
        {
            iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printError);
        }
    }

    @Override
    public void OnPrinterOperateSuccessEvent(int id){
        // Per-piece success goes only to the piece callback, never to the label callback.
        if(iPrintPieceLabelCallback != null)
        {
            iPrintPieceLabelCallback.OnPrintPieceSuccessEvent(id);
        }
    }

    @Override
    public void OnPrinterOperateOverEvent()
    {
        if(iPrintLabelCallback != null)
        {
            iPrintLabelCallback.OnPrintSuccessEvent();
        }
    }

}
