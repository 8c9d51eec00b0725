/*
 * Immutable name/value pair used for data columns and label-type conditions. getValue(String)
 * returns the value only on an exact, case-sensitive name match, and null otherwise.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

/**
 * 键值对。
 */
public class PropCell {

    private String Key;
    private String Value;

    public PropCell(String k,String v){
        Key = k;
        Value = v;
    }

    public String getName() {
        return Key;
    }

    public String getValue() {
        return Value;
    }

    public String getValue(String name)
    {
        if (name.equals(Key))
            return Value;
        return null;
    }
}
