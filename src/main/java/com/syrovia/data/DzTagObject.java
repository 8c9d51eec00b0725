package com.syrovia.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * One XML element as a tree: its tag name, its text, its child elements. A child's text is read
 * as a property of its parent: in {@code <Print><Code>A1</Code></Print>} Print's "Code" is "A1".
 * Names are compared ignoring case.
 */
public class DzTagObject {
    public final String TagName;
    public String Value;
    private final ArrayList<DzTagObject> children = new ArrayList<DzTagObject>();

    public DzTagObject(String tagName) {
        this.TagName = tagName;
    }

    /**
     * Parses an XML document and returns its root element; throws on malformed XML.
     */
    public static DzTagObject valueOf(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        ArrayList<DzTagObject> stack = new ArrayList<DzTagObject>();
        DzTagObject root = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                DzTagObject tag = new DzTagObject(parser.getName());
                if (stack.isEmpty()) {
                    root = tag;
                } else {
                    stack.get(stack.size() - 1).children.add(tag);
                }
                stack.add(tag);
            } else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
                DzTagObject tag = stack.get(stack.size() - 1);
                tag.Value = tag.Value == null ? parser.getText() : tag.Value + parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                stack.remove(stack.size() - 1);
            }
        }
        if (!stack.isEmpty()) {
            throw new XmlPullParserException("unexpected end of document in <" + stack.get(stack.size() - 1).TagName + ">");
        }
        return root;
    }

    /**
     * The direct children named tagName, in document order (empty when there are none).
     */
    public ArrayList<DzTagObject> getChildren(String tagName) {
        ArrayList<DzTagObject> found = new ArrayList<DzTagObject>();
        for (DzTagObject child : children) {
            if (child.TagName.equalsIgnoreCase(tagName)) {
                found.add(child);
            }
        }
        return found;
    }

    /**
     * The text of the first direct child named name, or null when there is no such child.
     */
    public String getProperty(String name) {
        for (DzTagObject child : children) {
            if (child.TagName.equalsIgnoreCase(name)) {
                return child.Value == null ? "" : child.Value;
            }
        }
        return null;
    }
}
