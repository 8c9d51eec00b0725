/*
 * Shared static constants for the printer code: device address and type codes, status byte codes,
 * setting codes with their ranges and defaults, and a PrinterParam built from those defaults.
 * CommandT10 extends it with its command bytes.
 */
package com.prilania.printer;

public class Command {
	// 设备地址类型
	public static final int DEVICE_ADDRTYPE_UNKNOWN = 0;
	public static final int DEVICE_ADDRTYPE_BOLU_2_0 = 0x10;
	public static final int DEVICE_ADDRTYPE_BOLU_BLE = 0x14;
	public static final int DEVICE_ADDRTYPE_WIFI_TYPE = 0xF0;
	/**
	 * The Wi-Fi type and the Wi-Fi mask hold the same value, 0xF0.
	 */
	public static final int DEVICE_ADDRTYPE_WIFI_MASK = 0xF0;

	// 设备类型
	public static final int DEVICE_TYPE_INVALID_VALUE = 0;
	public static final int DEVICE_TYPE_HEAT_TRANSFER = 1;
	public static final int DEVICE_TYPE_HEAT_SENSITIVE = 2;
	/** 打印机最大ID值 */
	public static final int DEVICE_TYPE_PRINTER_MAX = 0x3F;
	public static final int DEVICE_TYPE_CONSUMABLE_WRITER = 0xF0;
	public static final int DEVICE_TYPE_OTHER_DEVICE = 0xFF;

	// 进退纸
	/** 纸张行为停止打印 */
	public static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 0x02;
	public static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = 0x01;

	/**
	 * Status codes fall in groups: 0x00–0x02, 0x0A–0x0B, 0x14, 0x1E–0x1F and 0x20–0x24.
	 */
	public final static byte KMIP_PRINTABLE      = 0x00;
	public final static byte KMIP_ISPRINTING     = 0x01;
	public final static byte KMIP_ISROTATING     = 0x02;
	public final static byte KMIP_NOJOB          = 0x0A;
	public final static byte KMIP_PAGENOTREADY   = 0x0B;
	public final static byte KMIP_ENVNOTREADY    = 0x14;
	public final static byte KMIP_VOLTOOLOW      = 0x1E;
	public final static byte KMIP_VOLTOOHIGH     = 0x1F;
	public final static byte KMIP_TPHNOTFOUND    = 0x20;
	public final static byte KMIP_TPHTOOHOT      = 0x21;
	public final static byte KMIP_COVEROPENED    = 0x22;
	public final static byte KMIP_NOPAPER        = 0x23;
	public final static byte KMIP_TPHOPENED      = 0x24;

	public static final int PRINT_QUALITY_LOW = 0;
	public static final int PRINT_QUALITY_MID = 1;
	public static final int PRINT_QUALITY_HIGH = 2;

	public static final int GAP_NONE = 0;
	public static final int GAP_HOLE = 1;
	public static final int GAP_GAP = 2;
	public static final int GAP_BLACK = 3;
	public static final int GAP_UNSET = 4;

	public static final int LANGUAGE_ENGLISH = 1;
	public static final int LANGUAGE_CHINESE = 17;

	/**
	 * Motor mode codes are not contiguous (0, 12, 22, 116), so a value cannot be validated as a
	 * plain numeric range.
	 */
	public static final int MOTOR_MODE_AUTO = 0; // 自动
	public static final int MOTOR_MODE_ECONOMICAL = 12; // 经济
	public static final int MOTOR_MODE_MAX_POWER = 22; // 强力
	public static final int MOTOR_MODE_MIN_SOUND = 116; // 低噪音

	/**
	 * Directions come in two encodings, index codes 0–3 and angles 90, 180 and 270.
	 * MAX_PRINT_DIRECTION is 270, so that range follows the angle form.
	 */
	public static final int DIR_HORIZONTAL = 0; // 正常横向
	public static final int DIR_ROTATERIGHT90 = 1; // 右旋
	public static final int DIR_ROTATE180 = 2; // 反向
	public static final int DIR_ROTATELEFT90 = 3; // 左旋
	public static final int DIR_ROTATERIGHT90_ANGLE = 90; // 右旋
	public static final int DIR_ROTATE180_ANGLE = 180; // 反向
	public static final int DIR_ROTATELEFT90_ANGLE = 270; // 左旋

	public static final int MIN_PRINT_QUALITY = 0;// 最小打印机品质
	public static final int MAX_PRINT_QUALITY = 2;// 最大打印机品质
	public static final int MIN_PRINT_DENSITY = 0;// 最小打印浓度
	public static final int MAX_PRINT_DENSITY = 19;// 最大打印浓度
	public static final int MIN_PRINT_SPEED = 0;// 最小打印机速度
	public static final int MAX_PRINT_SPEED = 4;// 最大打印机速度
	public static final int MIN_PRINT_DIRECTION = 0;// 最小打印机方向
	public static final int MAX_PRINT_DIRECTION = 270;// 最大打印机方向
	public static final int MIN_AUTO_POWEROFF = 0;// 最小自动关机
	public static final int MIN_LANGUAGE = 0;// 最小打印机语言
	public static final int MIN_MOTOR_MODE = 0; // 最小打印机电机模式
	public static final int MIN_GAP_TYPE = 0; // 纸张间隙类型
	public static final int MAX_GAP_TYPE = 4;
	public static final int MIN_GAP_LEN = 0;

	/**
	 * These DEFAULT_ values equal the Default_ values below: quality 1 is PRINT_QUALITY_MID, gap
	 * type 2 is GAP_GAP and language 17 is LANGUAGE_CHINESE.
	 */
	public static final int DEFAULT_PRINT_QUALITY = 1;
	public static final int DEFAULT_PRINT_DENSITY = 5;
	public static final int DEFAULT_PRINT_SPEED = 2;
	public static final int DEFAULT_PRINT_DIRECTION = 0;
	public static final int DEFAULT_GAP_TYPE = 2;
	public static final int DEFAULT_GAP_LEN = 300;
	public static final int DEFAULT_MOTOR_MODE = 0;
	public static final int DEFAULT_AUTO_POWEROFF = 15;
	public static final int DEFAULT_LANGUAGE = 17;

	public static final int Default_PrinterDPI = 203; // 打印头DPI
	/**
	 * 384 dots make 48 bytes per row, the same cap BitmapPackageT20 puts on each row. At 203 dpi
	 * that is about 48 mm.
	 */
	public static final int Default_PrinterWidth = 384; // 打印头宽度, 单位Px
	public static final String Default_DeviceName = "IDXXX-XXXXXXXX";
	public static final String Default_DeviceVersion = "1.0";
	public static final String Default_SoftwareVersion = "1.0.2015.108";
	/** 设备类型 */
	public static final int Default_DeviceType = DEVICE_TYPE_HEAT_SENSITIVE;
	public static final String Default_DeviceAddress = "";
	/** 设备地址类型 */
	public static final int Default_DeviceAddrType = DEVICE_ADDRTYPE_UNKNOWN;
	/** 打印品质 */
	public static final int Default_PrintQuality = PRINT_QUALITY_MID;
	/** 打印浓度 */
	public static final int Default_PrintDensity = 5;
	/** 打印速度 */
	public static final int Default_PrintSpeed = 2;
	/** 纸张间隙类型 */
	public static final int Default_GapType = GAP_GAP;
	public static final int Default_GapLen = 300;
	/** 电机工作模式 */
	public static final int Default_MotorMode = MOTOR_MODE_AUTO;
	/** 打印机自动关机时间 */
	public static final int Default_AutoPowerOff = 15;
	/** 语言 */
	public static final int Default_Language = LANGUAGE_CHINESE;

	/**
	 * The capability lists are subsets: two of the five gap types, and three of the four motor
	 * modes, leaving out MOTOR_MODE_MIN_SOUND.
	 */
	public static final int[] Default_CapGapType = new int[] { Command.GAP_NONE, Command.GAP_GAP };
	public static final int[] Default_CapMotorMode = new int[] { Command.MOTOR_MODE_AUTO, Command.MOTOR_MODE_MAX_POWER,
			Command.MOTOR_MODE_ECONOMICAL };
	public static final int[] Default_CapLanguage = new int[] { Command.LANGUAGE_CHINESE, Command.LANGUAGE_ENGLISH };
	/**
	 * Static fields initialise in textual order, so the capability arrays must stay above this
	 * line. If moved below it, they would still be null when the constructor receives them.
	 */
	public static final PrinterParam Default_PrinterParam = new PrinterParam(Default_DeviceType, Default_DeviceName,
			Default_DeviceVersion, Default_SoftwareVersion, Default_DeviceAddress, Default_DeviceAddrType,
			Default_PrinterDPI, Default_PrinterWidth, Default_PrintDensity, Default_PrintSpeed, Default_PrintQuality,
			Default_GapType, Default_GapLen, Default_MotorMode, Default_AutoPowerOff, Default_Language,
			Default_CapGapType, Default_CapMotorMode, Default_CapLanguage);

}
