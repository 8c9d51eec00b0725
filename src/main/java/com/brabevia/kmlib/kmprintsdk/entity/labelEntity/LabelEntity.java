/*
 * Builds a label template from an XML stream with a pull parser. A header section fills a
 * LabelHeaderEntity, and each element section becomes a KmElementBase subclass chosen by its
 * numeric type attribute. Two flags record whether the parser is inside header or inside an
 * element. While either flag is set, each child tag's text is read whole and assigned by
 * reflection to the field whose annotation name matches the tag. The result must contain both a
 * header and an elements node, or an exception is thrown.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.util.Xml;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementCode1D;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementCode2D;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementLine;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementNoUseful;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementPicture;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementRect;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementText;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 标签模板xml内容。
 */
public class LabelEntity {

    /**
     * Filled from the header node and never null in an entity returned by
     * getLabelEntityByInputStream.
     */
    public  LabelHeaderEntity header;

    /**
     * Elements in document order. Instances of KmElementNoUseful are dropped during parsing.
     */
    public List<KmElementBase> elements;

    public List<PrinterParamEntry> printerparms;  //传入打印机的参数

    public boolean sorted = false;
    public int curtextidx = 0;

    /**
     * 初始化标签模板数据
     * @param istream 标签模板xml流
     * @param encode 编码
     * @return a new LabelEntity
     * @throws Exception Exception
     */
    public static LabelEntity getLabelEntityByInputStream(InputStream istream, String encode)throws Exception
    {

        // At most one of isHeader and isElement is true at a time, because a header or element tag
        // is only recognised when neither is set.
        boolean isHeader = false;
        boolean isElement = false;
        LabelEntity entity = new LabelEntity();
        KmElementBase baseTypeEntity = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(istream, encode); //设置输入流 并指明编码方式
        int eventType = parser.getEventType();
        String value;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName==null) {
                        break;
                    }
                    // Tags other than header, elements and element are ignored at this level. The
                    // elements tag must appear before the first element tag, or adding that
                    // element at its end tag throws a NullPointerException on the null list.
                    if(!isHeader&&!isElement) {
                        if ("header".equals(tagName)) {
                            isHeader = true;
                            entity.header = new LabelHeaderEntity();
                        }else if("elements".equals(tagName)){
                            entity.elements=new ArrayList<KmElementBase>();
                        }else if("element".equals(tagName)){
                            isElement = true;
                            // A missing or non-numeric type attribute makes parseInt throw, which
                            // aborts the parse.
                            int printType=Integer.parseInt(parser.getAttributeValue(null,"type"));
                            baseTypeEntity=getTypeEntity(printType);
                        }
                    }else{
                        // nextText needs a text-only child and leaves the parser on that child's
                        // end tag. The following next() steps past it, so child end tags never
                        // reach the END_TAG case.
                        value = parser.nextText();
                        // Every child inside an element is routed to baseTypeEntity, and every
                        // child inside the header to entity.header. Tags with no matching
                        // annotated field are silently ignored.
                        setValue(isHeader?entity.header:baseTypeEntity,tagName,value);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if(tagName==null)
                        break;
                    if("header".equals(tagName))
                        isHeader=false;
                    // The finished element is added when its end tag arrives, then the per-element
                    // state is cleared so the next element starts fresh.
                    if("element".equals(tagName)){
                        if(!(baseTypeEntity instanceof KmElementNoUseful)) {
                            entity.elements.add(baseTypeEntity);
                        }
                        baseTypeEntity=null;
                        isElement = false;
                    }
                    break;
            }
            eventType = parser.next();
        }
        if(entity.header==null||entity.elements==null)
            throw new Exception("标签中打印类型xml缺少header或者elements节点");
        return entity;
    }

    /**
     * 根据元素类型创建元素对象
     * @param elementType 元素类型
     * @return a new KmElementBase
     */
    private static KmElementBase getTypeEntity(int elementType) throws Exception
    {
        // Maps the numeric type attribute, 1 to 7, to a new element object and records that number
        // in its type field. For example, 6 yields a KmElementText with type 6, and any other
        // number throws.
        KmElementBase pE;
        switch(elementType)
        {
            case 1:
                pE=new KmElementCode1D();
                break;
            case 2:
                pE=new KmElementCode2D();
                break;
            case 3:
                pE=new KmElementPicture();
                break;
            case 4:
                pE = new KmElementLine();
                break;
            case 5:
                pE = new KmElementTable();
                break;
            case 6:
                pE = new KmElementText();
                break;
            case 7:
                pE = new KmElementRect();
                break;
            default:
                throw new Exception("没发现该打印类型，请检查你的打印方法文件中的打印类型");
        }
        pE.type = elementType;
        return pE;
    }

    /**
     * 为对象动态赋值
     * @param object 元素对象
     * @param name 字段名称
     * @param value 字段值
     */
    private static void setValue(Object object,String name,String value) throws Exception
    {
        // A reduced form of FieldValue.setValue that converts only String, Float, Integer and
        // Boolean. Fields with other type keywords are left untouched, and parse errors propagate
        // and abort the whole load.
        Class<?> clazz = object.getClass();
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            LabelAnnotation annotation = field.getAnnotation(LabelAnnotation.class);
            if (annotation != null) {
                String fieldName = annotation.name();
                String fieldType = annotation.type();
                if (fieldName.equals(name)) {
                    if("String".equals(fieldType)){//过滤基本类型
                        field.set(object,value);
                        return;
                    }else if("Float".equals(fieldType)){
                        float number=Float.parseFloat(value);
                        field.set(object,number);
                        return;
                    }else if("Integer".equals(fieldType)){
                        int number=Integer.parseInt(value);
                        field.set(object,number);
                        return;
                    }else if("Boolean".equals(fieldType)){
                        boolean bool=Boolean.parseBoolean(value);
                        field.set(object,bool);
                        return;
                    }
                }
            }
        }
    }
}
