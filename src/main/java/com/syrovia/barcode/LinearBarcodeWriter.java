/*
 * Turns barcode text into a one-pixel-high bar pattern. The chosen BarcodeFormat selects a
 * LinearEncoder; its prepare result supplies the content, and its encode step yields one boolean
 * per column. encode copies that pattern into a BitMatrix that is code.length wide and 1 high. It
 * falls back to Code 128 when the selected encoder throws, and returns an empty EncodedBarcode
 * when nothing can be encoded.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.common.EncodeResult;
import com.syrovia.encoding.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.syrovia.encoding.linear.CodabarEncoder;
import com.syrovia.encoding.linear.Code128Encoder;
import com.syrovia.encoding.linear.Code39Encoder;
import com.syrovia.encoding.linear.Ean13Encoder;
import com.syrovia.encoding.linear.Ean8Encoder;
import com.syrovia.encoding.linear.ItfEncoder;
import com.syrovia.encoding.linear.LinearEncoder;
import com.syrovia.encoding.linear.UpcAEncoder;
import com.syrovia.encoding.linear.UpcE;

import java.util.Map;

/**
 * Renders a linear barcode and returns the result as an {@link EncodedBarcode}.
 */
public final class LinearBarcodeWriter extends BaseBarcodeWriter {

	/**
	 * 条码格式；
	 */
	private BarcodeFormat format;
	
    public LinearBarcodeWriter() {
        this(null, null);
    }

    /**
     * A null format is read from the hints under the FORMAT key, whose value must be a
     * BarcodeFormat or the cast throws; with neither present CODE_128 is used, so format is never
     * null afterwards and the switch in createEncoder always has a value.
     */
    public LinearBarcodeWriter(BarcodeFormat format, Map<String,Object> hints) {
    	super(hints);
    	if (format == null && hints != null) {
	        format = (BarcodeFormat) hints.get("FORMAT");
    	}
    	if (format == null) {
    		format = BarcodeFormat.CODE_128;
    	}
    	this.format = format;
    }

    /**
     * Returns a new encoder on each call; any format without its own case gets Code128Encoder
     * through the default branch.
     */
    private LinearEncoder createEncoder() {
    	LinearEncoder aEncoder;
    	switch (format) {
    	case CODE_39:
    		aEncoder = new Code39Encoder();
    		break;
    		
    	case ITF:
    		aEncoder = new ItfEncoder();
    		break;
    		
    	case EAN_13:
    		aEncoder = new Ean13Encoder();
    		break;
    		
    	case EAN_8:
    		aEncoder = new Ean8Encoder();
    		break;
    		
    	case UPC_A:
    		aEncoder = new UpcAEncoder();
    		break;
    		
    	case UPC_E:
    		aEncoder = new UpcE.Encoder();
    		break;

    	case ISBN:
    		aEncoder = new Ean13Encoder.IsbnEncoder();
    		break;

    	case CODABAR:
    		aEncoder = new CodabarEncoder();
    		break;
    		
    	case CODE_93:
    		aEncoder = new Code39Encoder.Code93Encoder();
    		break;
    		
    	case ECODE_39:
    		aEncoder = new Code39Encoder.ExtendedCode39Encoder();
    		break;
    		
    	case ITF_14:
    		aEncoder = new ItfEncoder.Itf14Encoder();
    		break;
    		
    	case CHINA_POST:
    		aEncoder = new ItfEncoder.ChinaPostEncoder();
    		break;
    		
    	case MATRIX_25:
    		aEncoder = new ItfEncoder.Matrix25Encoder();
    		break;
    		
    	case INDUSTRIAL_25:
    		aEncoder = new ItfEncoder.Industrial25Encoder();
    		break;
    		
    	case CODE_128:
        default:
        	aEncoder = new Code128Encoder();
    	}
    	return (aEncoder);
    }

	@Override
	protected final String sanitize(String contents) {
		// Null and empty input both become the empty string, so prepare never receives null.
		return (TextUtils.isEmpty(contents) ? "" : contents);
	}

    @Override
    public final EncodedBarcode encode(String contents, int width, int height) {
    	// Only encode is guarded, so an exception from prepare reaches the caller; the Code 128
    	// fallback encodes the content prepared by the original format's encoder, not the raw
    	// input.
    	EncodeResult encData = createEncoder().prepare(sanitize(contents));
    	boolean[] code = null;
    	try {
    		// 首次尝试按照当前的条码格式生成条码信息
    		code = createEncoder().encode(encData.content);
    	} catch (Throwable e) {
    		try {
    			// 如果首次尝试失败，尝试按照 CODE_128 生成条码信息
    			code = new Code128Encoder().encode(encData.content);
    		} catch (Throwable t) {
    			// 两次尝试都失败，打印异常信息
    			t.printStackTrace();
    		}
    	}
    	
    	EncodedBarcode bmpData;
    	// code stays null only when both attempts threw, and the zero-size result still carries
    	// encData.
    	if (code == null) {
    		// 如果条码信息是空的，则返回一个空的条码
    		bmpData = new EncodedBarcode(encData, 0, 0, 0, 0, null);
    		
    	} else {
    		try {
    			// 数组的长度代表条码的宽度
				int codeWidth = code.length;
				// 条码高度为 1 像素
				int codeHeight = 1;
				// 根据条码信息生成一个高度为 1 像素的单色条码位图数据
				BitMatrix bmpBits = new BitMatrix(codeWidth, codeHeight);
				// Each true entry sets one pixel in row 0; for example {true, false, true} gives a
				// 3-by-1 matrix with columns 0 and 2 set.
				for (int x = 0; x < codeWidth; x++) {
					// 条码的默认值为白色，这里只需要处理黑色的部分
					if (code[x]) {
						bmpBits.setRegion(x, 0, 1, 1);
					}
				}
				bmpData = new EncodedBarcode(encData, 0, 0, codeWidth, codeHeight, bmpBits);
    		} catch (Exception e) {
    			e.printStackTrace();
        		bmpData = new EncodedBarcode(encData, 0, 0, 0, 0, null);
			}
    	}
        return (bmpData);
    }
    
}
