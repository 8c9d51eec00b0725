/*
 * Gathers the constants shared by the printer command classes: device and address type codes,
 * direction codes with matching angles, and default device settings. It also holds ranges for
 * quality, speed, density, paper type, motor mode, power-off time and language, byte-valued status
 * and page-control codes, and a PrinterParam built from the defaults. The class has no behaviour
 * of its own; CommandT10 extends it to add command bytes.
 */
package com.brabevia.kmlib.renvivelAsync;

import com.brabevia.kmlib.kmcommon.device.PrinterParam;

@SuppressWarnings("UnusedDeclaration")
public class Command {

    //------------------------------------------------------------------
    // 枚举/常量
    //------------------------------------------------------------------
    public static final int DEVICE_ADDRTYPE_BOLU_2_0 = 16;
    public static final int DEVICE_ADDRTYPE_BOLU_BLE = 20;
    public static final int DEVICE_ADDRTYPE_UNKNOWN = 0;
    public static final int DEVICE_ADDRTYPE_WIFI_MASK = 240;
    public static final int DEVICE_ADDRTYPE_WIFI_TYPE = 240;
    public static final int DEVICE_TYPE_CONSUMABLE_WRITER = 240;
    /**
     * Type codes 1 and 2 lie within DEVICE_TYPE_PRINTER_MAX (63), while 240 and 255 lie above it.
     */
    public static final int DEVICE_TYPE_HEAT_SENSITIVE = 2;
    public static final int DEVICE_TYPE_HEAT_TRANSFER = 1;
    public static final int DEVICE_TYPE_INVALID_VALUE = 0;
    public static final int DEVICE_TYPE_OTHER_DEVICE = 255;
    public static final int DEVICE_TYPE_PRINTER_MAX = 63;
    /**
     * Each direction code has an angle constant: DIR_ROTATERIGHT90 (1) pairs with 90,
     * DIR_ROTATE180 (2) with 180, DIR_ROTATELEFT90 (3) with 270, and DIR_HORIZONTAL is 0.
     */
    public static final int DIR_HORIZONTAL = 0;
    public static final int DIR_ROTATE180 = 2;
    public static final int DIR_ROTATE180_ANGLE = 180;
    public static final int DIR_ROTATELEFT90 = 3;
    public static final int DIR_ROTATELEFT90_ANGLE = 270;
    public static final int DIR_ROTATERIGHT90 = 1;
    public static final int DIR_ROTATERIGHT90_ANGLE = 90;
    /**
     * The Default_ values feed Default_PrinterParam below. Several repeat DEFAULT_ constants
     * further down (density 5, speed 2, quality 1, gap type 2, gap length 300, motor mode 0,
     * power-off 15, language 17), so a change to one should be matched in the other.
     */
    public static final int Default_AutoPowerOff = 15;
    public static final int Default_DeviceAddrType = 0;
    public static final String Default_DeviceAddress = "";
    public static final String Default_DeviceName = "IDXXX-XXXXXXXX";
    /**
     * Equal to DEVICE_TYPE_HEAT_SENSITIVE.
     */
    public static final int Default_DeviceType = 2;
    public static final String Default_DeviceVersion = "1.0";
    public static final int Default_GapLen = 300;
    public static final int Default_GapType = 2;
    public static final int Default_Language = 17;
    public static final int Default_MotorMode = 0;
    public static final int Default_PrintDensity = 5;
    public static final int Default_PrintQuality = 1;
    public static final int Default_PrintSpeed = 2;
    /**
     * 203 dpi and 384 dots of width; 384 is also the row cap in BitmapPackageT20.
     */
    public static final int Default_PrinterDPI = 203;
    public static final int Default_PrinterWidth = 384;
    public static final String Default_SoftwareVersion = "1.0.2015.108";

    /**
     * Quality runs 0..2, speed 0..4 and density 0..19, and each default lies inside its range.
     */
    public static final int MIN_PRINT_QUALITY = 0;
    ///< 最小打印质量
    public static final int MAX_PRINT_QUALITY = 2;
    ///< 最大打印质量
    public static final int PRINT_QUALITY_LOW = 0;
    ///< 低打印质量
    public static final int PRINT_QUALITY_MID = 1;
    ///< 中打印质量(默认)
    public static final int PRINT_QUALITY_HIGH = 2;
    ///< 高打印质量
    public static final int DEFAULT_PRINT_QUALITY = 1;
    ///< 默认的打印质量
    public static final int MIN_PRINT_SPEED = 0;
    ///< 最小打印速度
    public static final int MAX_PRINT_SPEED = 4;
    ///< 最大打印速度
    public static final int DEFAULT_PRINT_SPEED = 2;
    ///< 默认打印速度
    public static final int MIN_PRINT_DENSITY = 0;
    ///< 最小打印浓度
    public static final int MAX_PRINT_DENSITY = 19;
    ///< 最大打印浓度
    public static final int DEFAULT_PRINT_DENSITY = 5;
    ///< 默认打印浓度
    public static final int GAP_UNSET = 4;                            ///< 纸张类型(未设置)
    /**
     * Paper types run 0 to 3, and GAP_UNSET (4) equals MAX_GAP_TYPE, so the range 0..4 admits the
     * unset value.
     */
    public static final int GAP_NONE = 0;                             ///< 纸张类型(连续纸)
    public static final int GAP_GAP = 2;                              ///< 纸张类型(间隙纸)
    public static final int GAP_HOLE = 1;                             ///< 纸张类型(定位孔纸)
    public static final int GAP_BLACK = 3;                            ///< 纸张类型(黑标纸)
    public static final int MIN_GAP_TYPE = 0;                           ///< 最小纸张类型
    public static final int MAX_GAP_TYPE = 4;                           ///< 最大纸张类型
    public static final int DEFAULT_GAP_TYPE = 2;                           ///< 默认纸张类型
    /**
     * Gap length has only a lower bound here.
     */
    public static final int MIN_GAP_LEN = 0;                          ///< 最小纸张识别信号长度
    public static final int DEFAULT_GAP_LEN = 300;                        ///< 默认纸张识别信号长度
    /**
     * Motor mode codes are not contiguous (0, 12, 22, 116) and have a minimum but no maximum
     * constant.
     */
    public static final int MIN_MOTOR_MODE = 0;                           ///< 最小电机模式
    public static final int MOTOR_MODE_AUTO = 0;                           ///< 自适应模式
    public static final int MOTOR_MODE_MAX_POWER = 22;                          ///< 最大功率模式
    public static final int MOTOR_MODE_MIN_SOUND = 116;                         ///< 最小功率模式
    public static final int MOTOR_MODE_ECONOMICAL = 12;                          ///< 省电模式
    public static final int DEFAULT_MOTOR_MODE = 0;                           ///< 默认电机模式(目前设置为自适应)

    /**
     * Direction bounds are in degrees, matching the _ANGLE constants, while the default is the
     * code DIR_HORIZONTAL, which is 0 in both schemes.
     */
    public static final int MIN_PRINT_DIRECTION = 0;
    public static final int MAX_PRINT_DIRECTION = 270;
    public static final int DEFAULT_PRINT_DIRECTION = DIR_HORIZONTAL;

    public static final int MIN_AUTO_POWEROFF = 0;
    ///< 自动关机时间
    public static final int DEFAULT_AUTO_POWEROFF = 15;

    /**
     * Language codes are 1 and 17; the default, 17, is LANGUAGE_CHINESE.
     */
    public static final int MIN_LANGUAGE = 0;
    ///< 语言最小值
    public static final int LANGUAGE_CHINESE = 17;
    ///< 中文(默认)
    public static final int LANGUAGE_ENGLISH = 1;
    ///< 英语
    public static final int DEFAULT_LANGUAGE = 17;
    /**
     * Status values are single bytes, each distinct, with only KMIP_PRINTABLE equal to 0x00.
     */
    public static final byte KMIP_PRINTABLE = 0x00;
    public static final byte KMIP_ISPRINTING = 0x01;
    public static final byte KMIP_ISROTATING = 0x02;
    public static final byte KMIP_NOJOB = 0x0A;
    public static final byte KMIP_PAGENOTREADY = 0x0B;
    public static final byte KMIP_ENVNOTREADY = 0x14;
    public static final byte KMIP_VOLTOOHIGH = 0x1F;
    public static final byte KMIP_VOLTOOLOW = 0x1E;
    public static final byte KMIP_TPHNOTFOUND = 0x20;
    public static final byte KMIP_TPHTOOHOT = 0x21;
    public static final byte KMIP_COVEROPENED = 0x22;
    public static final byte KMIP_NOPAPER = 0x23;
    public static final byte KMIP_TPHOPENED = 0x24;
    public static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = 0x01;
    ///< 跳转到下一间隙
    public static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 0x02;
    ///< 停止打印和马达
    public static final int[] Default_CapGapType = new int[]{	// 纸张类型列表
            GAP_NONE,
            GAP_GAP
    };
    /**
     * Each default capability list holds a subset of its kind: two paper types, three motor modes
     * without MOTOR_MODE_MIN_SOUND, and two languages.
     */
    public static final int[] Default_CapMotorMode = new int[]{
            MOTOR_MODE_AUTO,
            MOTOR_MODE_MAX_POWER,
            MOTOR_MODE_ECONOMICAL
    };
    public static final int[] Default_CapLanguage = new int[]{
            LANGUAGE_CHINESE,
            LANGUAGE_ENGLISH
    };
    /**
     * Arguments are positional, so their order must match the PrinterParam constructor. It is
     * built once when the class initialises, after the arrays above, because static fields
     * initialise in textual order.
     */
    public static final PrinterParam Default_PrinterParam = new PrinterParam(    // 默认打印机参数
            DEVICE_TYPE_HEAT_SENSITIVE,          ///< 设备类型 固定为2
            Default_DeviceName,  ///< 默认设备名
            Default_DeviceVersion,          ///< 默认设备版本(硬件版本)
            Default_SoftwareVersion,          ///< 默认设备版本(软件版本)
            Default_DeviceAddress,          ///< 默认设备地址
            Default_DeviceAddrType,          ///< 默认设备地址类型
            Default_PrinterDPI,          ///< 默认设备打印DPI
            Default_PrinterWidth,          ///< 默认设备打印宽度
            Default_PrintDensity,          ///< 默认设备打印浓度
            Default_PrintSpeed,          ///< 默认设备打印速度
            Default_PrintQuality,          ///< 默认设备打印质量
            Default_GapType,          ///< 默认设备纸张类型
            Default_GapLen,          ///< 默认设备纸张长度
            Default_MotorMode,          ///< 默认设备电机模式
            Default_AutoPowerOff,          ///< 默认设备自动关机时间
            Default_Language,          ///< 默认设备语言
            Default_CapGapType,          ///< 默认设备支持的纸张类型列表
            Default_CapMotorMode,          ///< 默认打印机支持的电机方式列表
            Default_CapLanguage          ///< 默认打印机支持的语言列表
    );

}
