/*
 * Supplies the printer API with the next label each time it calls SetLabelParamThread, consuming a
 * shared list from the front. Item 0 is either a Label, rendered into a bitmap at a dot scale
 * derived from the printer's horizontal DPI, or a Bitmap used as is. It becomes one full-size
 * image block and is removed only after success, so the list's size decides how many labels can be
 * supplied. For Label items the cut type, ddf gap, clearance type and RFID data are also pushed to
 * the printer. An empty list or an unrenderable item reports createLabelError and returns without
 * filling labelParam.
 */
package cn.com.ixvodor.extapi.imp;

import android.graphics.Bitmap;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.DotsUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.List;

/**
 * 打印标签创建回调
 */
public final class SetLabelParamThreadClass implements ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface
{
    private ixvodorPrinterOperateAPI operateApi;
    /**
     * Pending items, each a Label or a Bitmap; the list is shared with the caller and shrinks by
     * one on every successful fill.
     */
    private List<Object> printLabelList;
    private IPrintLabelCallback iPrintLabelCallback;

    public SetLabelParamThreadClass(ixvodorPrinterOperateAPI operateApi, List<Object> printLabelList, IPrintLabelCallback iPrintLabelCallback){
        this.operateApi = operateApi;
        this.iPrintLabelCallback = iPrintLabelCallback;
        this.printLabelList = printLabelList;
    }

    @Override
    public void SetLabelParamThread(ixvodorPrinterLabelParamHelper labelParam, int num){

        // Nothing left to supply, so report createLabelError; num is only used in the logged and
        // toasted text.
        if (printLabelList.size() <= 0)
        {
            String msg = "回调===============>" + num;
            System.out.println(msg);
            ToastUtils.show(msg);
            if(iPrintLabelCallback != null)
            {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
            }
            return;
        }
        Bitmap tempPrintBitmap = null;
        boolean isBitmap = false;
        // An item that is neither Label nor Bitmap leaves tempPrintBitmap null, takes the error
        // branch below and stays at the head of the list.
        if(printLabelList.get(0) instanceof Label)
        {
            isBitmap = false;
            Label printLabel = (Label)printLabelList.get(0);
            // The same dot scale sizes the rendered bitmap and converts ddfLength into a gap
            // value.
            WwCommon.DPIDots dpiDots = DotsUtils.dpiConvert2Dots(operateApi.getPrinterHorizontalDPI());
            tempPrintBitmap = BitmapUtils.createLabelBitmap(printLabel, dpiDots.getValue(), false);

            //参数设置
            if(printLabel.cutOption != WwCommon.CutOption.Default){
                // Default leaves the printer's current cut setting unchanged.
                operateApi.setLabelCutType(printLabel.cutOption.getValue());
            }

            //设置ddf的长度
            if(printLabel.ddfLength >= 0.0f){
                // ddfLength defaults to -1, so no gap is sent; a value of 0 or more is scaled and
                // truncated, e.g. 2.5 with a scale value of 8 gives 20.
                operateApi.setDdfGap((int)(printLabel.ddfLength*dpiDots.getValue()));
            }
            ixvodorPrinterOperateAPI.LableClearanceType labelClearanceType;
            // Maps the label type to the API's clearance mode; defualt and any unlisted type both
            // become none, and spaceLabel becomes translucent.
            if(printLabel.labelType == WwCommon.LabelType.defualt)
            {
                labelClearanceType = ixvodorPrinterOperateAPI.LableClearanceType.none;
            }
            else if (printLabel.labelType == WwCommon.LabelType.blackMarkLabel)
            {
                labelClearanceType = ixvodorPrinterOperateAPI.LableClearanceType.blackmark;
            }
            else if (printLabel.labelType == WwCommon.LabelType.ddfLabel)
            {
                labelClearanceType = ixvodorPrinterOperateAPI.LableClearanceType.ddf;

            }
            else if(printLabel.labelType == WwCommon.LabelType.spaceLabel)
            {
                labelClearanceType = ixvodorPrinterOperateAPI.LableClearanceType.translucent;
            }
            else{
                labelClearanceType = ixvodorPrinterOperateAPI.LableClearanceType.none;
            }
            operateApi.setLabelClearanceType(labelClearanceType);

            //设置rfid条码打印

            if(printLabel.rfid != null && !"".equals(printLabel.rfid)) {
                labelParam.setRfidString(printLabel.rfid);
                labelParam.setRFIDStorageLocation(printLabel.rfidStorageLocation);
                labelParam.setRFIDStorageByteType(printLabel.rfidStorageByteType);
            }
        }
        else if(printLabelList.get(0) instanceof Bitmap)
        {
            isBitmap = true;
            tempPrintBitmap = (Bitmap)printLabelList.get(0);
        }

        if(null == tempPrintBitmap)
        {
            String msg = "回调===============>" + num;
            System.out.println(msg);
            ToastUtils.show(msg);
            if(iPrintLabelCallback != null)
            {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
            }
            return;
        }
        else {
            // The whole bitmap becomes one image block at the top-left corner with no rotation,
            // and the label size is set to the bitmap's pixel size.
            ixvodorPrinterBlockParamHelper helper = new ixvodorPrinterBlockParamHelper();
            helper.setLeft(0);
            helper.setTop(0);
            helper.setWidth(tempPrintBitmap.getWidth());
            helper.setHeight(tempPrintBitmap.getHeight());
            helper.setRotation(0.0f);
            helper.setBitmap(tempPrintBitmap);
            helper.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
            labelParam.setBlockParam(helper);
            // A raw Bitmap is always declared as 203 DPI, while a rendered Label uses the
            // printer's horizontal DPI for both axes.
            if (isBitmap) {
                labelParam.setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_203);
                labelParam.setVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_203);
            } else {
                labelParam.setHorizontalDPI(operateApi.getPrinterHorizontalDPI());
                labelParam.setVerticalDPI(operateApi.getPrinterHorizontalDPI());
            }
            labelParam.setLabelWidth(tempPrintBitmap.getWidth());
            labelParam.setLabelHeight(tempPrintBitmap.getHeight());
            // Removal happens only here, after a successful fill; on the error paths the item
            // stays, so the next call sees it again.
            printLabelList.remove(0);
        }
    }
}
