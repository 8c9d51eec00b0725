/*
 * Holds the shared enums for device and connection kinds, label, block and layout settings, and
 * result codes. Several enums wrap an explicit int or String that their getValue returns.
 * DeviceType, ConnectType, LabelType, VerticalAlignment and HorizontalAlignment carry no value, so
 * only their names and declaration order tell them apart.
 */
package cn.com.ixvodor.extapi.universal;

public class WwCommon {

	//设备类型
	public enum DeviceType{
		unknow,
		w10,
		p1200,
		h50,
		p20,
		p30,
		p31,
		p50,
		p51,
		p70,
		p70s,
		hs50,
		ds51,
		tp60,
		ds60,
		cp50,
	}

	//连接类型
	public enum ConnectType{
		unknow,
		bluetooth,
		bluetooth_ble,
		serialport,
		wifi,
		w10,
		h50_old,
	}

	//标签模式
	public enum LabelType{
		defualt,//连续标签（自由标纸）
		spaceLabel,//间隙标签
		ddfLabel,//定位标签
		blackMarkLabel//黑标纸
	}

	//打印DPI
	public enum DPIDots{
		Dots7(7),
		Dots8(8),
		Dots11(11),
		Dots12(12),
		Dots24(24);

		private final int value;
		private DPIDots(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	//打印模块
	public enum BlockType{
		Text(0), //文本
		Barcode(1), //条码
		Qrcode(2), //二维码
		Graphic(3), //图片
		Line(4), //线条
		Rect(5), //矩形框
		;

		private final int value;

		BlockType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	//触发切刀的Label
	public enum CutOption{
		/**
		 * Default carries -1, outside the 0 to 4 range of the numbered options, so a negative
		 * value identifies it.
		 */
		Default(-1),
		Option0(0),
		Option1(1),
		Option2(2),
		Option3(3),
		Option4(4)
		;

		private final int value;

		CutOption(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	//文字方向
	public enum Oritention{
		Oritention0(0),
		Oritention90(90),
		Oritention180(180),
		Oritention270(270)
		;

		private final int value;

		Oritention(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum VerticalAlignment {
		Top,
		Center,
		Bottom
	}

	public enum HorizontalAlignment {
		Left,
		Right,
		Center
	}

	public enum MapKey {
		/**
		 * The keys differ from the constant names, e.g. DissablePrintReason maps to
		 * "dissableReason", so use getValue rather than name() when building or reading the map.
		 */
		LabelTitle("labelTitle"),
		DissablePrint("dissablePrint"),
		DissablePrintReason("dissableReason")
		;

		private final String value;

		MapKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum PrintResult{
		/**
		 * Failures are all negative and success is 0, so any value below 0 signals a failure.
		 */
		unknowError(-1),
		connectError(-3),
		connectDeviceError(-4),
		createLabelError(-5),
		printError(-6),
		printingError(-7),
		previewError(-8),
		printSuccess(0);


		private final int value;

		PrintResult(int value) {
			this.value = value;
		}

		/**
		 * Each call also prints the message for its code to standard output, so calling getValue
		 * repeatedly repeats the message. Every declared value has a case, so the default branch
		 * is not reached.
		 */
		public int getValue(){
			switch (value){
				case -1:
					System.out.println("未知异常");
					break;
				case 0:
					System.out.println("打印成功");
					break;
				case -3:
					System.out.println("连接操作异常，若使蓝牙连接模式：请尝试打开蓝牙开关，且保证唯一配对示例打印机，若使Wifi模式，请在打开WIfi开关，且连接示例打印机");
					break;
				case -4:
					System.out.println("连接设备异常，若使蓝牙连接模式：请尝试打开蓝牙开关，且保证唯一配对示例打印机，若使Wifi模式，请在打开WIfi开关，且连接示例打印机");
					break;
				case -5:
					System.out.println("创建标签异常");
					break;
				case -6:
					System.out.println("打印异常");
					break;
				case -7:
					System.out.println("打印机被占用（或正在打印）");
					break;
				case -8:
					System.out.println("预览异常");
					break;
				default:
					break;
			}

			return value;
		}
	}

	public enum SetResult{
		/**
		 * Success codes are even and failures odd: 0/1 for darkness, 2/3 for the cut option.
		 */
		darknessSetSuccess(0),//设置成功

		darknessSetfailed(1),//设置未成功

		cutOptionSetSuccess(2),

		cutOptionSetfailed(3);

		private final int value;
		SetResult(int value) {
			this.value = value;
		}
		public int getValue(){
			return value;
		}
	}

}
