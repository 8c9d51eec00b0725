/*
 * Formats rows of delimited text into fixed-width columns for monospaced printing. The constructor
 * stores the header as the first row, and getTableText splits each row by the regex and pads every
 * cell with spaces to its column width. Widths are measured in GBK bytes, so a Chinese character
 * counts as two columns.
 */
package com.brabevia.kmlib.kmcommon.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 票据打印的表格：每行按分隔符拆成列，各列按列宽 (字节数) 补空格对齐，整张表作为文本打印
 */
public class Table {
    private String regularExpression;
    private int[] columnWidth;
    private List<String> rows = new ArrayList<String>();

    /**
     * @param column            表头，各列用 regularExpression 分隔
     * @param regularExpression 列分隔符 (正则)
     * @param columnWidth       每列宽度 (半角字符数)
     */
    public Table(String column, String regularExpression, int[] columnWidth) {
        this.regularExpression = regularExpression;
        this.columnWidth = columnWidth;
        addRow(column);
    }

    public void addRow(String line) {
        rows.add(line);
    }

    public String getTableText() {
        StringBuilder sb = new StringBuilder();
        for (String row : rows) {
            // Cells beyond the number of column widths are dropped. Trailing empty cells disappear
            // too, because String.split removes them.
            String[] cells = row.split(regularExpression);
            for (int i = 0; i < cells.length && i < columnWidth.length; i++) {
                sb.append(cells[i]);
                // A cell wider than its column is not cut, so the columns after it shift right.
                // For example, 苹果 is 4 GBK bytes, and in a column of width 8 it gets 4 spaces.
                for (int n = width(cells[i]); n < columnWidth[i]; n++)
                    sb.append(' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static int width(String s) {
        try {
            // If GBK is unavailable, the width falls back to the character count, so Chinese text
            // is under-measured.
            return s.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            return s.length();
        }
    }
}
