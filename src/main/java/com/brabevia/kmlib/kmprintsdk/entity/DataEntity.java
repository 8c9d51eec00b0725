/*
 * Holds one row of print data as an ordered list of PropCell columns. Values can be looked up by
 * name, ignoring case, or by position, 1-based or 0-based, and each lookup returns an empty string
 * when nothing matches.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import java.util.List;

/**
 * 一行打印数据
 */
public class DataEntity {

    public List<PropCell> attrs;

    /**
     * 通过标签解析器传来的一行数据值获取一行标签中某字段值。
     * @param name 字段名称
     * @return 字段值
     */
    public String getAttrsValue(String name)
    {
        // Both sides are upper-cased, so "qty" matches a column named "QTY". The first matching
        // column wins.
        name=name.toUpperCase();
        for (PropCell dc : attrs) {
            if (name.equals(dc.getName().toUpperCase()))
                return dc.getValue();
        }

        return "";
    }

    /**
     *
     *  序号从1开始
     * @param ColumnNo 字段序号
     * @return 字段值
     */
    public String getAttrsValue(int ColumnNo)
    {
        // ColumnNo must be 1 or more. With three columns, 3 reads index 2 and 4 returns "".
        if(ColumnNo<=attrs.size())
        {
            return attrs.get(ColumnNo-1).getValue();
        }

        return "";
    }


    /**
     *
     * @param ColumnNo  序号从0开始
     * @return 字段值
     */
    public String getAttrsValue2(int ColumnNo)
    {
        if(ColumnNo<attrs.size())
        {
            return attrs.get(ColumnNo).getValue();
        }
        return "";
    }

}
