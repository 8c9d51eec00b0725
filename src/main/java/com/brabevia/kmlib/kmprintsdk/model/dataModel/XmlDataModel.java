/*
 * Turns XML text into print records. Each element directly under the container becomes one
 * DataEntity, and each element inside it becomes one PropCell named after its tag. Bare fragments
 * are first wrapped in a Data element, and a Result root is skipped down to its first element.
 * getData(Activity) ignores its argument and returns one fixed sample record.
 */
package com.brabevia.kmlib.kmprintsdk.model.dataModel;

import android.app.Activity;

import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Xml 数据类型
 * Xml:
 <Data>
    <1dCode>1dCode内容</1dCode>
    <Text>text内容</Text>
    <2dCode>2dCode内容</2dCode>
    <BarCode>2dCode内容</BarCode>
    <printType>zxj </printType>
 </Data>
 */
public class XmlDataModel extends BaseDataModel {

    @Override
    public String getTypeName() {
        // No type name is given for this model.
        return null;
    }

    /**
     * 获取示例数据
     *
     * @return 数据列表
     */
    @Override
    public List<DataEntity> getData(Activity activity) {
        // Builds exactly one record with four fixed cells, whatever activity is passed.
        List<DataEntity> list = new ArrayList<>();
        DataEntity data = new DataEntity();
        data.attrs = new ArrayList<>();
        data.attrs.add(new PropCell("printType", "zxj"));
        data.attrs.add(new PropCell("1dCode", "10000000000"));
        data.attrs.add(new PropCell("2dCode", "boom sa ka la ka"));
        data.attrs.add(new PropCell("Text", "多意外，在大道的你与我"));
        list.add(data);
        return list;
    }

    @Override
    public List<DataEntity> getData(String content) {
        return parseXML(content);

    }

    // xml 解析
    private List<DataEntity> parseXML(String content) {
        // The check scans the whole text, values included, case-insensitively. A fragment such as
        // "<Item>...</Item>" gets wrapped, but one that merely contains "data" anywhere does not.
        if(!content.toLowerCase().contains("data")){
            content="<?xml version='1.0' encoding='utf-8'?><Data>"+content+"</Data>";
        }
        // Tabs are stripped everywhere, so tabs inside text values are lost as well.
        content=content.replace("\t", "");

        List<DataEntity> list=new ArrayList<>();
        // 创建工厂
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // 禁止 DOCTYPE 与实体展开，防止外部实体注入
        try {
            // If the parser rejects this feature, the exception is ignored and parsing goes on
            // without it.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性
        }
        dbFactory.setExpandEntityReferences(false);
        // 创建解析器
        DocumentBuilder db = null;
        try {
            db = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            // With no parser available the method returns null, unlike a parse error, which
            // returns a list.
            return null;
        }
        // getBytes uses the platform default charset.
        InputStream stream = new ByteArrayInputStream(content.getBytes());
        // 解析一个xml文档，得到这个文档的document对象
        try {
            Document document = null;
            document = db.parse(stream);
            NodeList root=document.getChildNodes();
            // A document with no child nodes yields null.
            if(root.getLength()==0) return null;
            Node node=root.item(0);
            // 处理Result 子节点
            if(node.getNodeName().equals("Result")){
                NodeList children2=node.getChildNodes();
                node=children2.item(0);
                // Moves to the first element child of Result. If Result has no element child, node
                // is left on its last child.
                for(int k=1;node.getNodeType()!=Node.ELEMENT_NODE&&k<children2.getLength();k++) node=children2.item(k);
            }

            // Two levels are expected below the container. Each child element becomes one DataEntity and
            // each grandchild element becomes one cell named after its node.
            NodeList children=node.getChildNodes();
            // Non-element children such as whitespace text are skipped. An element with no element
            // children still adds an empty record.
            int len=children.getLength();
            for(int i=0;i<len;i++){
                if(children.item(i).getNodeType()!=Node.ELEMENT_NODE) continue;
                NodeList children2=children.item(i).getChildNodes();
               DataEntity de=new DataEntity();
               de.attrs=new ArrayList<>();
               int cntText=0;
               for(int j=0;j<children2.getLength();j++){
                   if(children2.item(j).getNodeType()!=Node.ELEMENT_NODE) continue;

                   // Text tags match in any case, but the cell name is always "Text" plus a count
                   // within the record. For example, <Text>a</Text><text>b</text> gives Text1=a
                   // and Text2=b.
                   if(children2.item(j).getNodeName().equalsIgnoreCase("Text")){
                       ++cntText;
                       de.attrs.add(new PropCell("Text"+cntText,children2.item(j).getTextContent()));
                   }else {
                       de.attrs.add(new PropCell(children2.item(j).getNodeName(), children2.item(j).getTextContent()));
                   }
               }
               list.add(de);
            }
        } catch (SAXException e) {
        } catch (IOException e) {
        }
        // Parse and read errors are swallowed, so the caller gets the records collected before the
        // failure, possibly none.
        return list;
    }
}
