/*
 * Name/value pair with no setters; getValue(String) returns the value only when the key equals the
 * name exactly, otherwise null.
 */
package com.android.labelprintsdk.entity;

public class PropCell {
    private String Key;
    private String Value;

    public PropCell(String key, String value) {
        this.Key = key;
        this.Value = value;
    }

    public String getName() {
        return Key;
    }
    public String getValue() {
        return Value;
    }
    public String getValue(String key) {
        return  key.equals(this.Key)?this.Value:null;
    }
}
