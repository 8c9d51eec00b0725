package cn.com.ixvodor.extapi.model;

import android.content.Context;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * QR code element, a square of width label units. The logo (an asset or drawable name, or a
 * Bitmap) is drawn in the middle and needs the context when it is a name.
 */
public class QrcodeBlock extends Block
{
    public String content;
    public float width;
    public boolean needResize;
    public boolean needReverseColor;
    // ZXing's QR encoder needs a level; L is the one it uses when none is given.
    public ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    public float logoWidth;
    public float logoHeight;
    public Object logo;
    public Context context;

    public QrcodeBlock() {
        type = WwCommon.BlockType.Qrcode;
    }
}
