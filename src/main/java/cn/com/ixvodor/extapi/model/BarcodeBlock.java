package cn.com.ixvodor.extapi.model;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * Code 128 barcode element, drawn at width by height label units.
 */
public class BarcodeBlock extends Block
{
    public String content;
    public float width;
    public float height;
    public boolean needResize;
    public boolean needReverseColor;
    public ErrorCorrectionLevel errorCorrectionLevel;

    public BarcodeBlock() {
        type = WwCommon.BlockType.Barcode;
    }
}
