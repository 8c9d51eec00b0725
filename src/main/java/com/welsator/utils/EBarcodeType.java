package com.welsator.utils;

/**
 * EncodeHelper.setBarcodeFormat maps each requested type to a writer format and may switch to
 * CODE_128 when the content does not fit.
 */
public enum EBarcodeType {
  AZTEC,
  CODABAR,
  CODE_39,

  /**
   * 93码，同code39，也是分为扩展码和非扩展码，是对code39的改进，密度比code39高，强制其使用两个校验字符。
   * code93的起始码和结束码是同一个字符，但是其表达的译码却相反.
   */
  CODE_93,

  /**
   *  code128码也能表示数字和字母，具有双向扫描、条码自校式，以自检校验和判别码，高密度，可变长度等特点。
   *  可表示ASCLL0~127共128个字符以及其它功能码。因此是一种能适合于商品流通、仓储管理、邮电、审计、资料管理的
   *  一种比较理想的自动识别方式.
   *  code128b为标准的数字字母：其编码是将每个字符转化为成一个6比特代码。小写字符转为ASCII码减去20、
   *  大写字母转为ASCII码减去32。即128B的最大字符为数字、字母和一些符号
   *  code128c仅支持表示00~99的数字。码长必为偶数。他是数字字母,控制字符,功能码等128个字符的完整字符集
   
   */
  CODE_128,

  DATA_MATRIX,
  EAN_8,
  EAN_13,

  /**
   *  ITF码是出现较早的一种条码码制，原意是交叉二五条形码（Interleaved 2 of 5 Bar Code），
   *  主要用于包装、运输以及批发交易中的其它层次，而不是最终的销售包装上。
   *  
   */
  ITF,

  ISBN,
  MAXICODE,
  PDF_417,
  QR_CODE,
  RSS_14,
  RSS_EXPANDED,
  UPC_A,
  UPC_E,
  UPC_EAN_EXTENSION,
  BARCODE_1D_AUTO,   // pick the 1D barcode type from the content
  NONE,             // do not draw barcodes, it is empty barcode
  ECODE39           // full-ASCII (extended) Code 39
};
