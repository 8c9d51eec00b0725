package cn.com.ixvodor.extapi.imp;

/**
 * 预览对话框按钮回调
 */
public interface IPrintPreviewCallback
{
    void OnPrintAction();

    void OnCancelAction();
}
