/*
 * Turns a content string into a barcode with ZXing's MultiFormatWriter, first as a BitMatrix and
 * then as an Android Bitmap. Per-instance state (content, format, charset, margin and the QR,
 * PDF417 and Data Matrix options) is read at encode time by setEncodeParam and getDataMatrix.
 * setBarcodeFormat maps an integer type code to a BarcodeFormat and may rewrite the content by
 * padding, truncating or adding check digits, so call it before encoding and read the result back
 * with getContent. The paint and background colours are static, so a setBackgroundColor call on
 * any instance changes the Bitmaps of all instances.
 */
package com.prilania.lpapi.helper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Locale;

/**
 * 生成条码帮助类，续编码规则指定条码以及内容限制
 * 
 * code39 : 43 chars : 0-9A-Z -. $/ %+
 */
public class EncodeHelper {

    private static final String TAG = "EncodeHelper";
    
	/**
	 * Used by setBarcodeFormat case 60 to choose CODE_39 over CODE_128; it holds only upper-case
	 * letters, so lower-case content falls through to CODE_128.
	 */
	public static final String CODE_39_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
	
	public static final String CODE_93_CHARSET = CODE_39_CHARSET + "abcd";
	
	/**
	 * Reference set for checkCharset digit tests in case 60.
	 */
	public static final String NUM_CHARSET = "0123456789";
	
	/**
	 * Case 60 tests content made only of these characters for the Codabar shape before trying
	 * CODE_39_CHARSET.
	 */
	public static final String CODEBAR_CHARSET = "0123456789-$:/.+ABCD";
	
	/**
	 * Read only for DATA_MATRIX: TYPE_MIN adds no MIN_SIZE hint, and TYPE_AUTO adds one derived
	 * from the requested size in setEncodeParam.
	 */
	public enum EMinSizeType {

		/** 最小 */
		TYPE_MIN,

		/** 自适应 */
		TYPE_AUTO 
	}
	
	
	/**
	 * May be null after construction; setBarcodeFormat and an AUTO setEncoding both call methods
	 * on it, so it must be set before either.
	 */
	private String mContent;
	
	/**
	 * Created on the first getDataMatrix call and reused after that.
	 */
	private MultiFormatWriter mWriter;
	
	/**
	 * Sent as ERROR_CORRECTION only when the format is QR_CODE.
	 */
	private ErrorCorrectionLevel mQRcodeErrorLevel = ErrorCorrectionLevel.M;
	
	/**
	 * Sent as the MARGIN hint for every format, in modules.
	 */
	private int mMargin = 0;
	
	/**
	 * Null means the PDF417_COMPACTION hint is left out.
	 */
	private Compaction mPDF417Compaction;
	
	/**
	 * Sent as ERROR_CORRECTION only for PDF_417; it stays 0 unless set.
	 */
	private int mPDF417ErrorLevel;

	/**
	 * Sent as the CHARACTER_SET hint; setEncoding keeps it to one of the three real charset names.
	 */
	private String mEncoding = EncodeConstans.ENCODING_UTF8;

	/**
	 * Stays QR_CODE unless setBarcodeFormat picks another; several setBarcodeFormat branches leave
	 * it unchanged, keeping the previous choice.
	 */
	private BarcodeFormat mBarcodeFormat = BarcodeFormat.QR_CODE;
	
	/**
	 * Sent as DATA_MATRIX_SHAPE only for DATA_MATRIX.
	 */
	private SymbolShapeHint mSymbolShapeHint = SymbolShapeHint.FORCE_NONE;

	/**
	 * getBitmapByBitMatrix uses this colour for set bits and to find the ink bounds to crop to.
	 */
	private static int mPaintColor = Color.BLACK;		//绘制条码是要填充的颜色
	
	private static int mBackgroundColor = Color.WHITE;  //背景颜色
	
	/**
	 * Defaults to TYPE_MIN, so no MIN_SIZE hint is sent unless TYPE_AUTO is chosen.
	 */
	private EMinSizeType mMinSizeType = EMinSizeType.TYPE_MIN;

	/**
	 * Names accepted by setEncoding; AUTO is not a charset but asks setEncoding to guess one from
	 * the content.
	 */
	public static interface EncodeConstans {
		
	    /** 使用UTF-8编码 */
        public static final String ENCODING_UTF8 = "UTF-8";
        
        /** 使用GBK编码 */
        public static final String ENCODING_GBK = "GBK";

        /** 使用ISO8859-1编码 */
        public static final String ENCODING_ISO8859 = "ISO-8859-1";

        public static final String ENCODING_AUTO = "AUTO";

	}

	/**
	 * Only stores the content; the format stays QR_CODE until setBarcodeFormat runs.
	 */
	public EncodeHelper(String content) {
		mContent = content;
	}

	/**
	 * Null is ignored and the current content kept; the new content gets no padding or check digit
	 * until setBarcodeFormat runs again, and an AUTO encoding is not guessed again.
	 */
	public void setContent(String content){
        if (content != null) {
            if (mContent == null) {
                mContent = content;
            }
            else if (!mContent.equals(content)) {
                mContent = content;
            }
        }
	}
	   
	/**
	 * Returns the content as rewritten by setBarcodeFormat, e.g. with padding or a check digit
	 * added.
	 */
	public String getContent() {
	    return mContent;
	}
	
	/** 设置编码类型 */
    public void setEncoding(String encodeType) {
            // encodeType must not be null, because checkEncoding calls equals on it.
            checkEncoding(encodeType);
            // mEncoding always holds a real charset name, so AUTO never matches it and always
            // triggers a new guess.
            if(!mEncoding.equals(encodeType)) {
                if(encodeType.equals(EncodeConstans.ENCODING_AUTO)) {
                   // The guess uses the current content, which must be non-null; later content
                   // changes do not update it.
                   mEncoding = guessEncodingByText(mContent);
                }else {
                   // Unknown names fall back to UTF-8, e.g. "Shift_JIS" gives "UTF-8".
                   mEncoding = checkEncoding(encodeType);
                } 
                Log.i(TAG, "Func : setEncoding() ------ mEncoding = " + mEncoding);
            }
    }
	
	/**
	 * Returns encode only when it exactly matches GBK, ISO-8859-1 or UTF-8, else UTF-8; the match
	 * is case-sensitive, so "gbk" gives "UTF-8".
	 */
	private String checkEncoding(String encode) {
	    String result = EncodeConstans.ENCODING_UTF8;
	    if(encode.equals(EncodeConstans.ENCODING_GBK) ||
	       encode.equals(EncodeConstans.ENCODING_GBK) ||
           encode.equals(EncodeConstans.ENCODING_ISO8859) ||
           encode.equals(EncodeConstans.ENCODING_UTF8)) {
	      
	        result = encode;
	    }else {  //otherwise, use default encode type
	        result = EncodeConstans.ENCODING_UTF8;
	    }
	    
	    return result;
	}
	
	public void setBackgroundColor(boolean isTransparent) {
	    if(isTransparent) {
	        // 16777215 is 0x00FFFFFF: white with zero alpha, which an ARGB_8888 Bitmap shows as
	        // transparent. The field is static, so every instance is affected.
	        mBackgroundColor = 16777215; //0xFFFFFF
	    }else {
	        mBackgroundColor = Color.WHITE;
	    }
	}

	public ErrorCorrectionLevel getmQRcodeErrorLevel() {
        return mQRcodeErrorLevel;
    }

    public void setmQRcodeErrorLevel(ErrorCorrectionLevel mQRcodeErrorLevel) {
        this.mQRcodeErrorLevel = mQRcodeErrorLevel;
    }

    /**
     * Reads the PDF417 compaction field; null means the hint is left out.
     */
    public Compaction getmPDF471Compaction() {
        return mPDF417Compaction;
    }

    public void setmPDF471Compaction(Compaction mPDF417Compaction) {
        this.mPDF417Compaction = mPDF417Compaction;
    }

    public int getmPDF417ErrorLevel() {
        return mPDF417ErrorLevel;
    }

    /**
     * The value is passed unchecked as the PDF_417 ERROR_CORRECTION hint.
     */
    public void setmPDF417ErrorLevel(int mPDF417ErrorLevel) {
        this.mPDF417ErrorLevel = mPDF417ErrorLevel;
    }

	public int getMargin() {
        return mMargin;
    }

    /**
     * getDataMatrix later crops blank rows, so the margin stays only on the left and right of the
     * BitMatrix, and getBitmapByBitMatrix crops those as well.
     */
    public void setMargin(int mQRcodeMargin) {
        this.mMargin = mQRcodeMargin;
    }

    /**
     * Used only when the format is DATA_MATRIX.
     */
    public void setSymbolShapeHint(SymbolShapeHint symbolShapeHint) {
		mSymbolShapeHint = symbolShapeHint;
	}

	/**
	 * Only DATA_MATRIX reads this, in setEncodeParam.
	 */
	public void setMinSizeType(EMinSizeType minSizeType) {
		mMinSizeType = minSizeType;
	}
	
	public BitMatrix getMinDataMatrix() {
	    // A 0 by 0 request lets the writer return its own smallest size; with TYPE_AUTO the
	    // MIN_SIZE hint then becomes 0 by 0.
	    BitMatrix result = getDataMatrix(0, 0);
	    return result;
	}
	
	/**
	 * Returns null for a negative size or a null format, and null if ZXing's encode throws. If
	 * encoding works but no bit is set, the corner lookups give null, the cropping step throws,
	 * and the uncropped matrix is returned.
	 */
	public BitMatrix getDataMatrix(int desiredWidth , int desiredHeight) {
	    if(desiredWidth < 0 || desiredHeight < 0 || mBarcodeFormat == null) {
            return null;
        }
	    
	    // Hints are rebuilt on every call, so option setters take effect on the next encode.
	    HashMap<EncodeHintType, Object> hintsMap = setEncodeParam(desiredWidth, desiredHeight);

        BitMatrix result = null;
        
        if (mWriter == null) {
            mWriter = new MultiFormatWriter();
        }
        
        try {
            
            Log.i("123", "mContent:" + mContent);
            result = mWriter.encode(mContent, mBarcodeFormat, desiredWidth, desiredHeight, hintsMap);

            // remove the blank rows above and below the code
            int[] br = result.getBottomRightOnBit();
            int[] tl = result.getTopLeftOnBit();
            
            Log.i(TAG, String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s", br[0],br[1],tl[0],tl[1]));
            
            // Only rows are trimmed and the full width is kept; ink on rows 4 to 35 gives a height
            // of 35 - 4 + 1 = 32.
            BitMatrix newMatrix = new BitMatrix(result.getWidth(), br[1]-tl[1]+1);
            newMatrix.clear();
            
            for(int y=0; y<newMatrix.getHeight(); y++) {
                for(int x =0; x<newMatrix.getWidth();x++) {
                    // Row y of the new matrix is source row tl[1] + y, so the first inked row
                    // becomes row 0.
                    if(result.get(x, tl[1]+y)) {
                        newMatrix.set(x, y);
                    }
                }
            }
            
            result = newMatrix;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
	}
	
    /**
     * Every format gets the charset and margin hints; the other hints depend on the current
     * mBarcodeFormat, so setBarcodeFormat must run first.
     */
    private HashMap<EncodeHintType, Object> setEncodeParam(int desiredWidth, int desiredHeight) {
        HashMap<EncodeHintType, Object> hintsMap = new HashMap<EncodeHintType, Object>();
        
        hintsMap.put(EncodeHintType.CHARACTER_SET, mEncoding);//设置编码
        
        hintsMap.put(EncodeHintType.MARGIN, mMargin);//矩阵内边框(quiet zone)
        
        
        if (mBarcodeFormat == BarcodeFormat.QR_CODE) {
            hintsMap.put(EncodeHintType.ERROR_CORRECTION, mQRcodeErrorLevel);
        }
        else if (mBarcodeFormat == BarcodeFormat.PDF_417) {
            hintsMap.put(EncodeHintType.ERROR_CORRECTION, mPDF417ErrorLevel);
            // zxing core reads this hint with toString(); left unset it means automatic compaction.
            if (mPDF417Compaction != null)
                hintsMap.put(EncodeHintType.PDF417_COMPACTION, mPDF417Compaction);
        }
        else if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {
            hintsMap.put(EncodeHintType.DATA_MATRIX_SHAPE, mSymbolShapeHint);
            
            if (mMinSizeType == EMinSizeType.TYPE_AUTO) {
                // The smaller side, capped at 144 (the largest square Data Matrix symbol), becomes
                // a square minimum: 200x100 gives 100, 300x400 gives 144.
                int minSize = desiredWidth >= desiredHeight ? desiredHeight : desiredWidth;
                minSize = minSize > 144 ? 144 : minSize;
                hintsMap.put(EncodeHintType.MIN_SIZE, new Dimension(minSize, minSize));
                
            }
        }
        
        return hintsMap;
    }
	
	/**
	 * Unlike encodeAsBitmap, no Data Matrix scaling happens here; the Bitmap is the cropped matrix
	 * at one pixel per bit.
	 */
	public Bitmap encode(int desiredWidth , int desiredHeight) {
        BitMatrix result = getDataMatrix(desiredWidth, desiredHeight);
        
        Bitmap bmpResult = null;
        if(result != null) {
           bmpResult = getBitmapByBitMatrix(result);
        }
        
        return bmpResult;
	}
	
	public Bitmap encodeAsBitmap(int desiredWidth , int desiredHeight) {
	    
	    BitMatrix result = getDataMatrix(desiredWidth, desiredHeight);
	    
	    if(result == null) {
	        return null;
	    }
	    
        if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {
            
            // Scales come from integer division by the row-cropped matrix, e.g. 100x100 over 22x22
            // gives 4 and 4, an 88x88 result.
            int xScale = desiredWidth / result.getWidth();
            int yScale = desiredHeight / result.getHeight();
            
            // The matrix is enlarged only when both scales are at least 2, and then by the smaller
            // of the two so modules stay square; other formats keep ZXing's size.
            if (xScale > 1 && yScale > 1) {
                xScale = xScale >= yScale ? yScale : xScale;
                yScale = xScale;
                result = enLargeBitmatrix(result, xScale, yScale, mBarcodeFormat);
            }
            
        }
	    
	    Bitmap bmResult = getBitmapByBitMatrix(result);
	    
	    return bmResult;
	}
	
	/**
	 * bitmatrix --> bitmap, cropped to the area containing ink
	 */
	public static Bitmap getBitmapByBitMatrix(BitMatrix matrix) {
		
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        
        // Set by the first ink pixel in row order; x1 and y1 come from that pixel, while x2 and y2
        // grow to the largest column and row seen with ink.
        boolean getBlack = false;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
            	//设置位图的区域，初始背景为白色
                pixels[offset + x] = matrix.get(x, y) ? mPaintColor : mBackgroundColor;
                
                // Ink is found by comparing colours, so the bounds follow mPaintColor and not the
                // bit itself.
                if (pixels[offset + x] == mPaintColor) {
                    if (!getBlack) {
                        getBlack = true;
                        x1 = x;
                        y1 = y;
                    }

                    if ( x > x2) {
                        x2 = x;
                    }

                    if ( y > y2) {
                        y2 = y;
                    }
                }
            }
        }
        
        // An all-background matrix has no ink box to crop, so null is returned.
        if (!getBlack) {
            return null;
        }
        
        Bitmap bmResult = null;
        try {
            //建立位图
            Bitmap bmp = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(),
                    Bitmap.Config.ARGB_8888);
            //将pixels中的数据填充到bmp中，从位图的（0,0）位置开始，每行读取width个像素
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            //截取包含墨点的矩形区域
            bmResult = Bitmap.createBitmap(bmp, x1, y1, x2 - x1 +1, y2 - y1 + 1);
        }catch(Exception e) {}
        
        return bmResult;
    }
	
	/**
	 * Each set bit becomes an xScale by yScale block; negative scales become 1, and 1 by 1 returns
	 * the same matrix object.
	 */
	public static BitMatrix enLargeBitmatrix(BitMatrix matrix ,int xScale,int yScale,BarcodeFormat format) {
	    if(xScale < 0) {
	        xScale = 1;
	    }
	    
	    if(yScale<0) {
	        yScale = 1;
	    }
	    
	    BitMatrix result = matrix;
	    if(xScale != 1 || yScale != 1) {
            // QR codes get one uniform scale: a 21x21 matrix with scales 3 and 5 uses 3 and
            // becomes 63x63.
            if (format == BarcodeFormat.QR_CODE) {
                int minScale = xScale <= yScale ? xScale : yScale;
                xScale = minScale;
                yScale = minScale;
            }
	        
	        int desiredWidth = xScale * matrix.getWidth();
	        int desiredHeight = yScale * matrix.getHeight();
	        
	        BitMatrix newMatrix = new BitMatrix(desiredWidth, desiredHeight);
	        newMatrix.clear();
	        
            for(int y=0; y<matrix.getHeight(); y++) {
                for(int x =0; x<matrix.getWidth();x++) {
                    if(matrix.get(x, y)) {
                        newMatrix.setRegion(xScale*x,yScale*y,xScale,yScale);
                    }
                }
            }
            
            result = newMatrix;
	    }
	    
	    return result;
	}
	
	/**
	 * Each new bit samples the top-left bit of its block; the division drops remainders, so 100x50
	 * with scales 3 and 2 gives 33x25 and bit (x,y) reads source (3x,2y).
	 */
	public static BitMatrix shrinkBitMatrix(BitMatrix source,int xScale,int yScale) {

        if(xScale < 0) {
            xScale = 1;
        }
        
        if(yScale<0) {
            yScale = 1;
        }
        
        BitMatrix result = source;
        if(xScale != 1 || yScale != 1) {
            
            int desiredWidth = source.getWidth()/xScale;
            int desiredHeight = source.getHeight()/yScale;
            
            BitMatrix newMatrix = new BitMatrix(desiredWidth, desiredHeight);
            newMatrix.clear();
            
            for(int y=0;y<newMatrix.getHeight();y++) {
                for(int x=0;x<newMatrix.getWidth();x++) {
                    if(source.get(x*xScale, y*yScale)) {
                        newMatrix.set(x,y);
                    }
                }
            }
            
            result = newMatrix;
        }
        
        return result;
    }
    
	/**
	 * Maps a type code to a format, may rewrite mContent for that format, and returns the new
	 * content. Unknown codes change nothing.
	 */
	public String setBarcodeFormat(int barcodeType) {

        // The length is taken before any rewrite; cases 22, 23, 25 and 29 use this original
        // length.
        int cLength = mContent.length();
		
		switch (barcodeType) {
			
			case 41 :
				mBarcodeFormat = BarcodeFormat.QR_CODE;
				break;
			case 42 :
				mBarcodeFormat = BarcodeFormat.DATA_MATRIX;
				break;
			case 43 :
				mBarcodeFormat = BarcodeFormat.PDF_417;
				break;
			case 28 :
				mBarcodeFormat = BarcodeFormat.CODE_128;
				break;
            case 27 :
                mBarcodeFormat = BarcodeFormat.CODE_39;
                break;
            case 20 :
                mBarcodeFormat = BarcodeFormat.UPC_A;
                
                //截取前12位。若小于12位，前面补零
                if (mContent.length() >= 12) {
                    mContent = mContent.substring(0, 12);
                }else if (mContent.length() < 12){
                    // Pads on the left to 11 digits, leaving the check digit to the writer:
                    // "12345" becomes "00000012345"; 12 or more characters are cut to the first
                    // 12.
                    mContent = "000000000000".substring(0, 11-mContent.length()) + mContent;
                }
                
                break;
            case 21 :
                mBarcodeFormat = BarcodeFormat.UPC_E;
                
                //UPC-E码只能为6、7、8位数字：截取前8位；为7位时，若第一位不为0或1则替换成0；为6时，在前面加一个0补足7位；若小于6位，前面补零
                
                if (mContent.length() >= 8) {
                    mContent = mContent.substring(0, 8);
                }
                else if (mContent.length() == 7) {
                    // A 7-character code must start with 0 or 1, so "5123456" becomes "0123456".
                    char cFirst = mContent.charAt(0);
                    if(cFirst != '0' && cFirst != '1') {
                        mContent = "0" + mContent.substring(1);
                    }
                }
                else if (mContent.length() == 6) {
                    mContent = "0" + mContent;
                }
                else if (mContent.length() < 6){
                    // 0 to 5 digits are left-padded to 7, e.g. "123" becomes "0000123".
                    mContent = "0000000".substring(0, 7-mContent.length()) + mContent;
                }
                
                break;
            case 22 :
            case 23 : {
                     // Content that is not all ASCII digits leaves both format and content
                     // unchanged in this case.
                     if (isPureDigit(mContent)) {
                    
                    //大于等于13位，直接使用EAN-13
                    if (cLength >= 13) {
                        // 13 or more digits are used as-is, with no truncation.
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    }
                    else {
                        //9~12位及5位以下补齐12位并计算校验码；6~8位时类型22补齐为EAN-13，否则使用EAN-8
                        if (cLength <= 12 && cLength > 8) {
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                            // Pads to 12 digits and appends the computed check digit: "12345"
                            // becomes "000000012345", then "0000000123457".
                            mContent = "000000000000".substring(0, 12-cLength) + mContent;
                            mContent = modifyEAN_13CheckCode(mContent);
                        }
                        else if (cLength <= 5) {
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                            mContent = "000000000000".substring(0, 12-cLength) + mContent;
                            mContent = modifyEAN_13CheckCode(mContent);
                        }
                        else {
                            // For 6 to 8 digits, type 22 still pads to EAN-13, while type 23 keeps
                            // EAN-8.
                            if (barcodeType == 22) {
                                mBarcodeFormat = BarcodeFormat.EAN_13;
                                mContent = "000000000000".substring(0, 12-cLength) + mContent;
                                mContent = modifyEAN_13CheckCode(mContent);
                            }
                            else {
                                mBarcodeFormat = BarcodeFormat.EAN_8;
                                // 7 digits get a check digit ("1234567" becomes "12345670"), 6
                                // digits get a leading zero first, and 8 digits are used as they
                                // are.
                                if (cLength == 7) {
                                    mContent = modifyEAN_8CheckCode(mContent);
                                }
                                else if (cLength == 6) {
                                    mContent = "0" + mContent;
                                    mContent = modifyEAN_8CheckCode(mContent);
                                }                            
                            }
                        }
                    }
                }
            }
            break;
			case 24 :
			case 30 :
			    // The content stays upper-cased even when CODE_128 is chosen.
			    mContent = mContent.toUpperCase(Locale.ROOT);
			    
			    // Space and '*' are not in this pattern, and empty content fails it, so "ab-12"
			    // becomes "AB-12" with CODE_39 while "AB C" goes to CODE_128.
			    if (mContent.matches("[0-9A-Z-.$/+%]+")) {
			        mBarcodeFormat = BarcodeFormat.CODE_39;
                }
			    else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
				break;
            case 25 :
            {
                if (mContent.matches("[0-9]+")) {
                    mBarcodeFormat = BarcodeFormat.ITF;
                    
                    // Odd digit counts get a leading zero, so "12345" becomes "012345" and ITF
                    // gets its even count of digits.
                    if ((cLength&0x01) == 1) {
                        mContent = "0" + mContent;
                    }
                    
                }
                else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
            }
                break;
            case 26 :
                //以A、B、C、D开头和结束，否则补齐
                if (mContent.matches("[0-9-$:/.+ABCD]+")) {

                    // "1234" becomes "A1234A", and "B12" becomes "B12A".
                    mBarcodeFormat = BarcodeFormat.CODABAR;
                    
                    char cFirst = mContent.charAt(0);
                    // The pattern above requires at least one character, so charAt(0) cannot fail
                    // here. It also excludes T, N, * and E, so the stop check below appends "A"
                    // unless the content already ends with a guard letter A to D.
                    char cLast = mContent.charAt(mContent.length()-1);
                    if (cFirst != 'A' && cFirst != 'B' && cFirst != 'C' && cFirst != 'D') {
                        mContent = "A" + mContent;
                    }
                    if (cLast != 'A' && cLast != 'B' && cLast != 'C' && cLast != 'D') {
                        mContent = mContent + "A";
                    }  
                                   
                }
                else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                
                break;
            case 29 :
                //纯数字：13位且以978或979开头时使用EAN-13；不超过10位时前面补零并加978
                if (mContent.matches("[0-9]+")) {
                    // Thirteen digits with another prefix, and 11, 12 or 14 or more digits, leave
                    // both format and content unchanged.
                    if (cLength == 13) {
                        String pStart = mContent.substring(0, 3);
                        if (pStart.equals("978") || pStart.equals("979")) {
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                        }
                    }
                    else if (cLength <= 10) {
                        // Up to 10 digits are padded to 10 and prefixed with 978; the last digit gives
                        // way to a recomputed EAN-13 check digit: "123" becomes "9780000000125".
                        mContent = "0000000000".substring(0, 10-cLength) + mContent;
                        mContent = modifyEAN_13CheckCode("978" + mContent.substring(0, 9));
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    }
                }
                else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
                case 60: {
                    /* choose the barcode type by the content */
                    if (checkCharset(mContent, NUM_CHARSET)) {
                        // Digit-only rules: 8 gives EAN_8, 13 gives EAN_13, other even lengths up
                        // to 80 give ITF, odd ones CODE_39, and longer ones CODE_128. checkCharset
                        // accepts an empty string, so empty content gets ITF.
                        if (mContent.length() == 8) {
                            // EAN-8
                            mBarcodeFormat = BarcodeFormat.EAN_8;
                        } else if (mContent.length() == 13) {
                            // EAN-13
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                        } else if (mContent.length() <= 80) {
                            // ITF for even lengths up to 80
                            if (mContent.length() % 2 == 0) {
                                mBarcodeFormat = BarcodeFormat.ITF;
                            } else {
                                mBarcodeFormat = BarcodeFormat.CODE_39; // CODE_39
                            }
                        } else {
                            // code-128
                            mBarcodeFormat = BarcodeFormat.CODE_128;
                        }
                    } else if (checkCharset(mContent, CODEBAR_CHARSET)) {
                            /* check codebar */
                            if (mContent.length() >= 2 && checkCharset(mContent.substring(1, mContent.length() - 1), NUM_CHARSET)
                                    && (mContent.startsWith("A") || mContent.startsWith("B")
                                        || mContent.startsWith("C") || mContent.startsWith("D"))
                                        && (mContent.endsWith("T") || mContent.endsWith("N")
                                        || mContent.endsWith("*") || mContent.endsWith("E"))) {
                                mBarcodeFormat = BarcodeFormat.CODABAR;
                            } else {  /* CODE 39 */
                                // Nothing is upper-cased here, so lower-case content fails
                                // CODE_39_CHARSET and gets CODE_128.
                                if (checkCharset(mContent, CODE_39_CHARSET)) {
                                    mBarcodeFormat = BarcodeFormat.CODE_39;
                                } else {
                                    mBarcodeFormat = BarcodeFormat.CODE_128;
                                }
                            }
                        } else {
                            // CODE-39
                            if (checkCharset(mContent,CODE_39_CHARSET)) {
                                mBarcodeFormat = BarcodeFormat.CODE_39;
                            } else {
                                mBarcodeFormat = BarcodeFormat.CODE_128;
                            }
                        }
                    }
                    break;
			default :
			    break;
		}
		
		return mContent;
	}
	
	public BarcodeFormat getmBarcodeFormat() {
        return mBarcodeFormat;
    }
	
	/**
     * Guess the encoding: UTF-8 if any char is above 0xFF, otherwise ISO-8859-1
     */
    public static String guessEncodingByText(CharSequence contents) {
        String utf8Candiate = EncodeConstans.ENCODING_UTF8;
        int length = contents.length();

        for (int i = 0; i < length; ++i) {
            char c = contents.charAt(i);

            if(c > 255) {
                return utf8Candiate;
            }
        }
        
        return EncodeConstans.ENCODING_ISO8859;

    }
    
    /**
     * Null or empty gives false; only ASCII 0 to 9 count, so full-width digits fail. The loop
     * breaks at the first non-digit, leaving i below the length.
     */
    private static boolean isPureDigit(String s){
        
        boolean res = false;
        if (s == null || s.equals("")) {
            return res;
        }
        
        char c;
        int i = 0;
        for (i = 0; i < s.length(); i++) {
            c = s.charAt(i);

            //判断该字符的范围即可
            if (!(c >= '0' && c <= '9')) {
                break;
            }
        }
        // 由数字的总量和位数之间的关系，可以作为是否为纯数字
        if (i == s.length()) {
            res = true;
        }

        return res;
    }
    
    /**
     * Expects at least 12 digits when shorter than 13. Even indices count once and odd indices
     * three times: for "000000012345" that is 6 + 3*9 = 33, check (10 - 3) % 10 = 7. Content of 13
     * or more characters is returned unchanged.
     */
    private static String modifyEAN_13CheckCode(String data){
        int sum = 0;
        int temp = 0;

        if (data.length() < 13) {
            
            for (int i = 0; i < 12; i+=2) {
                sum = sum + data.charAt(i) - '0';
            }

            for (int i = 1; i < 12; i+=2) {
                temp = temp + data.charAt(i) - '0';
            }

            sum = sum + 3*temp;
            temp = 10 -sum%10;
            // The extra modulo maps a sum ending in 0 to check digit 0 instead of 10.
            temp = temp%10;
            
            data = data.substring(0,12);
            data = data + String.valueOf(temp);
        }
        
        return data;
    }

    /**
     * Only 7-character input is changed; the weights here are 3 on even indices and 1 on odd ones:
     * "1234567" gives 12 + 16*3 = 60, check 0.
     */
    private static String modifyEAN_8CheckCode(String data){
        int sum = 0;
        int temp = 0;

        if (data.length() == 7) {
            for (int i = 0; i < 7; i+=2) {
                sum = sum + data.charAt(i) - '0';
            }

            for (int i = 1; i < 7; i+=2) {
                temp = temp + data.charAt(i) - '0';
            }
            sum = temp + sum*3;
            temp = 10 - sum%10;
            temp = temp%10;
            
            data = data + String.valueOf(temp);
        }
        
        return data;
    }
    
    /**
     *  check that every char of dest is contained in ref
     */
    public static boolean checkCharset(String dest, String ref) {
        boolean result = false;
        if (dest != null) {
            for (int i = 0; i < dest.length(); i++) {
                if (ref.indexOf(dest.charAt(i)) == -1) 
                    return false;
            }
            result = true;
        }
        return result;
    }

}
