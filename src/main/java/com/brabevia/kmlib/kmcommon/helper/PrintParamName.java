/*
 * String keys for print and connection parameters, where each constant's value equals its own
 * name, so a key reads the same in code and in text. Margins have pixel keys and separate keys in
 * units of 0.1 mm, each covering the top, bottom and right edges.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 * 定义打印参数名称
 */
public interface PrintParamName {

    //============================通讯=============================
    String AUTO_POWEROFF = "AUTO_POWEROFF";

    //============================打印机=============================
    String PRINT_COPIES = "PRINT_COPIES";
    String PRINT_DENSITY = "PRINT_DENSITY";
    String PRINT_SPEED = "PRINT_SPEED";
    String PRINT_QUALITY = "PRINT_QUALITY";

    String IMAGE_THRESHOLD = "IMAGE_THRESHOLD";//打印阈值
    String MOTOR_MODE = "MOTOR_MODE";
    String GAP_TYPE = "GAP_TYPE";
    String GAP_LENGTH = "GAP_LENGTH";
    String PRINT_DIRECTION = "PRINT_DIRECTION";

    String LANGUAGE = "LANGUAGE";
    /**
     * Pixel margins; the _01MM keys below name the same three edges in tenths of a millimetre, so
     * 25 there means 2.5 mm.
     */
    String TOP_MARGIN_PX = "TOP_MARGIN_PX";
    String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX";
    String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX";

    String TOP_MARGIN_01MM = "TOP_MARGIN_01MM";//单位为0.1毫米的上边距
    String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM";
    String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM";
}
