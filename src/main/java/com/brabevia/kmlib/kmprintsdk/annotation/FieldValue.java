/*
 * Copies string values into, and out of, the public fields of an object that carry a
 * LabelAnnotation, using reflection. The annotation's name is matched against an XML tag name and
 * its type keyword picks the text conversion. setValue parses one incoming text value into the
 * matching field. saveFields does the reverse: it writes each set field as a child element of a
 * DOM node and leaves out values equal to the declared default. Both methods walk getFields(), so
 * only public fields, including inherited public ones, take part.
 */
package com.brabevia.kmlib.kmprintsdk.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;

import java.lang.reflect.Field;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 为对象动态赋值
 */
public class FieldValue {
    /**
     * Assigns value to the first public field whose annotation name equals name exactly, case
     * included. If no field matches, or the type keyword is not one of the listed cases, nothing
     * changes. Parse errors from Float, Integer or the KMString helpers are thrown to the caller,
     * and the field keeps its old value.
     */
    public static void setValue(Object object, String name, String value) throws Exception
    {
        Class<?> clazz = object.getClass();
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            LabelAnnotation annotation = field.getAnnotation(LabelAnnotation.class);
            if (annotation != null) {
                String fieldName = annotation.name();
                String fieldType = annotation.type();
                // Fields without the annotation are skipped, so one class can hold working state
                // next to its serialised properties.
                if (fieldName.equals(name)) {
                    switch (fieldType) { // 过滤基本类型
                        case "String":
                            field.set(object, value);
                            return;
                        case "UTF8String":
                            String str=KMString.byteStringToString(value,"UTF-8");
                            field.set(object, str);
                            return;
                        case "IMAGE":
                            // An empty or null value sets the field to null. This case leaves the
                            // switch with break rather than return, so the loop keeps scanning the
                            // remaining fields.
                            if (TextUtils.isEmpty(value)) {field.set(object, null); break;}
                            // Reads the text as Base64 and decodes those bytes into a Bitmap.
                            // BitmapFactory may return null for bytes it cannot decode, and that
                            // null is stored as is.
                            byte[] bytes= Base64.decode(value,Base64.DEFAULT);
                            Bitmap img= BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            field.set(object, img);
                            return;
                        case "Float":
                            float fval= Float.parseFloat(value);
                            field.set(object, fval);
                            return;
                        case "Integer":
                            int ival= Integer.parseInt(value);
                            field.set(object, ival);
                            return;
                        case "Boolean":
                            // Boolean.parseBoolean never throws: "TRUE" gives true, and any other
                            // text, null included, gives false.
                            boolean bval= Boolean.parseBoolean(value);
                            field.set(object, bval);
                            return;
                        case "ListInt":
                            List<Integer> ilist= KMString.StrToIntList(value);
                            field.set(object, ilist);
                            return;
                        case "ListFloat":
                            List<Float> flist= KMString.StrToFloatList(value);
                            field.set(object, flist);
                            return;
                        case "ListString":
                            List<String> slist= KMString.StrToStrList(value);
                            field.set(object, slist);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Appends one child element to parent for each annotated public field of object, named by the
     * annotation's name and holding the converted value as text. doc must be the document that
     * owns parent, because createElement is called on it.
     */
    public static void saveFields(Document doc, Node parent, Object object) {
        Class<?> clazz = object.getClass();
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            LabelAnnotation annotation = field.getAnnotation(LabelAnnotation.class);
            if (annotation != null) {
                String fieldName = annotation.name();
                String fieldType = annotation.type();
                String fieldDefv = annotation.def();
                try {
                    Object o = field.get(object);
                    // Primitive fields come back boxed and are never null here, so only reference
                    // fields, such as String, Bitmap and lists, are skipped when unset.
                    if (o == null) {
                        continue;
                    }
                    String str;
                    switch (fieldType) { // 过滤基本类型
                        case "String":
                            str = o.toString();
                            break;
                        case "UTF8String":
                            str = KMString.stringToByteString(o.toString(), "UTF-8");
                            break;
                        case "IMAGE":
                            str =  Base64Utils.bitmapToBase64((Bitmap)o, false);
                            break;
                        case "Float":
                            // The numeric and boolean cases read the field again through the typed
                            // getters instead of converting o.
                            float ff = field.getFloat(object);
                            str = String.valueOf(ff);
                            break;
                        case "Integer":
                            int ii = field.getInt(object);
                            str = String.valueOf(ii);
                            break;
                        case "Boolean":
                            boolean bool = field.getBoolean(object);
                            str = String.valueOf(bool);
                            break;
                        case "ListInt":
                            List<Integer> listInt=(List<Integer>)o;
                            str = KMString.ListIntToStr(listInt);
                            break;
                        case "ListFloat":
                            List<Float> listFloat=(List<Float>)o;
                            str = KMString.ListFloatToStr(listFloat);
                            break;
                        case "ListString":
                            List<String> listStr=(List<String>)o;
                            str = KMString.ListStrToStr(listStr);
                            break;
                        default:
                            // An unknown type keyword skips the field without writing anything.
                            continue;
                    }

                    // The comparison is on the converted text. A String field whose value is ""
                    // and whose def is "" is left out, while "abc" produces an element.
                    if (!str.equals(fieldDefv)) {
                        Element ee = doc.createElement(fieldName);
                        ee.setTextContent(str);
                        parent.appendChild(ee);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
