/*
 * Parses "urlto:" texts, in all lowercase or all uppercase only, into a URI result with an
 * optional title. It returns null when the prefix or the separating colon is missing.
 */
package cn.com.sellelin.zxing.client.result;

import com.google.zxing.Result;

/**
 * 专门解析的URLTO；
 * 
 */
public final class URLTOResultParser extends ResultParser {

  @Override
  public URIParsedResult parse(Result result) {
    // Format: "urlto:" or "URLTO:", optional title, ':' and the URI
    URIParsedResult parsedResult = null;
    String title = null;
    String rawText = getMassagedText(result);
    if (rawText.startsWith("urlto:") || rawText.startsWith("URLTO:")) {
      // The search starts after the 6-character prefix. For example, "urlto:Docs:page" gives the
      // title "Docs" and the URI "page", while "urlto::page" gives no title.
      int titleEnd = rawText.indexOf(':', 6);
      if (titleEnd >= 0) {
        if (titleEnd > 6) {
          title = rawText.substring(6, titleEnd);
        }
        String uri = rawText.substring(titleEnd + 1);
        parsedResult = new URIParsedResult(uri, title);
      }
    }

    return parsedResult;
  }

}
