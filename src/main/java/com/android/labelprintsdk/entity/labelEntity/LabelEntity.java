/*
 * Builds a label layout from an XML stream with a pull parser. The header block fills a
 * LabelHeaderEntity, and each element block becomes an ElementBase subclass chosen by its numeric
 * type attribute. Inside a header or an element, each child tag's text is written by reflection to
 * the public field whose LabelAnnotation name matches the tag, converted by the annotation's type.
 * An element is added to the list when its closing tag is read. Parsing fails if header or
 * elements is absent, or if an element type is unknown.
 */
package com.android.labelprintsdk.entity.labelEntity;

import android.util.Xml;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.Element1DCode;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.Element2DCode;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementBase;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementLine;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementNoUseful;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementPicture;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementRect;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementTable;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.PrinterParamEntry;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LabelEntity{
	public LabelHeaderEntity header;
	
	public List<ElementBase> elements;
	public List<PrinterParamEntry> printerparms;
	public boolean sorted=false;
	/**
	 * sorted and curtextidx are not set by the parser and start at false and 0.
	 */
	public int curtextidx=0;

	public static LabelEntity getLabelEntityByInputStream(InputStream istream, String encode) throws Exception {

		// These flags track whether the parser is inside a header or an element; outside both,
		// start tags open sections, and inside either, start tags are fields.
		boolean isHeader=false;
		boolean isElement=false;
		
		LabelEntity entity = new LabelEntity();
		ElementBase baseTypeEntity = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(istream,encode);
		int eventType = parser.getEventType();

		while(eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if(tagName == null){
					break;
				}
				if( !isHeader && !isElement){
					if("header".equals(tagName)){
						isHeader = true;
						entity.header = new LabelHeaderEntity();
					}else if("elements".equals(tagName)){
						// The list is created only on the elements tag, so element tags must come
						// after it for the add at their end tag to work.
						entity.elements=new ArrayList<>();
					}else if("element".equals(tagName)){
						isElement = true;
						// The type attribute must be an integer, or parseInt throws
						// NumberFormatException.
						int type = Integer.parseInt(parser.getAttributeValue(null, "type"));

						baseTypeEntity = getTypeEntity(type);
					}
				}else{
					// nextText reads the child's text and leaves the parser on that child's end
					// tag, so the END_TAG case then sees a name that is neither header nor
					// element.
					String value = parser.nextText();
					Object tempObject = isHeader?entity.header:baseTypeEntity;
					setValue(tempObject, tagName, value);

				}
				break;

			case XmlPullParser.END_TAG:
				String name=parser.getName();
				if( name == null){
					break;
				}
				if( "header".equals(name)){
					isHeader = false;
				}

				if(name.equals("element")){
					// Elements that are ElementNoUseful instances are left out of the list.
					if(!(baseTypeEntity instanceof ElementNoUseful)){
						entity.elements.add(baseTypeEntity);
					}

					// Clearing the current element and flag lets the next element tag be
					// recognised at the outer level.
					baseTypeEntity = null;
					isElement = false;
				}
				break;
			}
			eventType = parser.next();
		}  
		
		// Checked after the whole stream is read, so a header or elements tag anywhere in the
		// document satisfies it.
		if( entity.header==null || entity.elements==null){
			  throw new Exception("标签中打印类型xml缺少header或者elements节点");
		}
		return entity;
	}

	/**
	 * Maps type codes 1 to 7 to 1D code, 2D code, picture, line, table, text and rectangle
	 * elements, records the code on the element, and throws for any other code.
	 */
	private static ElementBase getTypeEntity(int type) throws Exception {
		ElementBase pE = null;
		switch (type) {
		case 1:
			pE = new Element1DCode();
			break;
		case 2:
			pE = new Element2DCode();
			break;
		case 3:
			pE= new ElementPicture();
			break;
		case 4:
			pE= new ElementLine();
			break;
		case 5:
			pE= new ElementTable();
			break;
		case 6:
			pE= new ElementText();
			break;
		case 7:
			pE= new ElementRect();
			break;

			
		default:
			throw new Exception("没发现该打印类型，请检查你的打印方法文件中的打印类型");
		}
		pE.type = type; 
		return pE;
	}

	/**
	 * 赋值
	 */
	private static void setValue(Object object, String name, String value) throws Exception {
		Class zlass = object.getClass();
		// getFields returns public fields including inherited ones, so annotated fields declared
		// on a superclass are matched as well.
		Field[] fields = zlass.getFields();

		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			LabelAnnotation annotation = field.getAnnotation(LabelAnnotation.class);
			if(annotation == null){
				continue;
			}
			String elementName = annotation.name();
			String elementType = annotation.type();
			// The first field whose annotation name equals the tag wins. A tag with no matching
			// field, or an unlisted annotation type, is ignored. For example, tag scale with text
			// 1.5 is parsed as float 1.5 and stored; text that is not a number throws
			// NumberFormatException.
			if( elementName.equals( name )){
				if("String".equals( elementType )){
					field.set(object, value);
					return;
				}else if("Float".equals(elementType)){
					float number = Float.parseFloat(value);
					field.set(object, number);
					return;
				}else if("Integer".equals(elementType)){
					int number = Integer.parseInt(value);
					field.set(object, number);
					return;
				}else if("Boolean".equals(elementType)){
					// parseBoolean yields true only for "true" in any case; any other text yields
					// false.
					boolean bool = Boolean.parseBoolean(value);
					field.set(object, bool);
					return;
				}
			}
		}	
	}
	

}
