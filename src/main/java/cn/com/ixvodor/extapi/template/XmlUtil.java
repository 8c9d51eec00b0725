/*
 * Parses an XML string into a list of PrintInfo records, one per Print element. It walks the
 * pull-parser events in order: a Print start tag opens fresh text and code lists, Text, Code and
 * LabelType elements fill the current record from their element text, and the Print end tag
 * attaches the lists and appends the record. Any exception during parsing, including a null input
 * string, makes it return null instead of a partial list.
 */
package cn.com.ixvodor.extapi.template;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 类说明: XML处理工具类
 */
public class XmlUtil {

    public static List<PrintInfo> getPrintInfos(String xml) {
        List<PrintInfo> list = null;
        PrintInfo printinfo = null;
        List<String> textlist = null;
        List<String> codelist = null;
        String labelType;
        // 创建一个新的XmlPullParser
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // 引用得到输入流
            InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            // 得到输入流得到的内容
            xmlPullParser.setInput(in, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list is created on the document-start event, which the parser
                        // reports before any tag.
                        list = new ArrayList<PrintInfo>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("Print".equals(xmlPullParser.getName())) {
                            printinfo = new PrintInfo();
                            textlist = new ArrayList<String>();
                            codelist = new ArrayList<String>();
                        }
                        else if ("Code".equals(xmlPullParser.getName())) {
                            // nextText returns the element text and leaves the parser on its end
                            // tag, which the following next() moves past; a Code, Text or
                            // LabelType before any Print hits a null list or record and ends in
                            // the null result.
                            String code = xmlPullParser.nextText();
                            codelist.add(code);
                        }
                        else if ("LabelType".equals(xmlPullParser.getName())) {
                            labelType = xmlPullParser.nextText();
                            printinfo.setLabelType(labelType);
                        }
                        else if ("Text".equals(xmlPullParser.getName())) {
                            String text = xmlPullParser.nextText();
                            textlist.add(text);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Print".equals(xmlPullParser.getName())) {
                            // Values keep document order, so <Text>a</Text><Text>b</Text> yields
                            // the text list [a, b].
                            printinfo.setTextlist(textlist);
                            printinfo.setCode(codelist);
                            list.add(printinfo);
                            printinfo = null;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Records collected before the failure are discarded along with the list.
            list = null;
        }
        return list;
    }
}
