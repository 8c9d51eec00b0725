package cn.com.ixvodor.extapi.imp;

/**
 * 逐张标签打印回调: id is the printer's number for the label just printed.
 */
public interface IPrintPieceLabelCallback
{
    void OnPrintPieceSuccessEvent(int id);
}
