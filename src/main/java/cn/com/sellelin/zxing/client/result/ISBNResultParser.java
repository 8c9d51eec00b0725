/*
 * Recognizes ISBN codes in decoded barcodes. Only EAN-13 results are checked, and any other input
 * returns null instead of a parsed result.
 */
package cn.com.sellelin.zxing.client.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * 单纯的从Result中解析出ISBN结果
 */
public final class ISBNResultParser extends ResultParser {

  @Override
  public ISBNParsedResult parse(Result result) {
    ISBNParsedResult parsedResult = null;
    BarcodeFormat format = result.getBarcodeFormat();
    if (format == BarcodeFormat.EAN_13) {
      String rawText = getMassagedText(result);
      // Only a 13-character text starting with the ISBN prefixes 978 or 979 is accepted.
      if (rawText.length() == 13 && (rawText.startsWith("978") || rawText.startsWith("979"))) {
        parsedResult = new ISBNParsedResult(rawText);
      }
    }
    return parsedResult;
  }
  

}
