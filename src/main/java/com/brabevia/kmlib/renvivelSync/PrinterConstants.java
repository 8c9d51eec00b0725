package com.brabevia.kmlib.renvivelSync;

public class PrinterConstants {
    public static final int SIZE_58mm = 0;//参数 58mm 纸
    public static final int SIZE_80mm = 1;//参数 80mm 纸
    public static final int SIZE_108mm = 2;//参数 108mm 纸
    public static int paperWidth = 576;//标签的纸的宽度

    public enum PRotate {//文字打印方向
        Rotate_0,//0度
        Rotate_90,//90度
        Rotate_180,//180度
        Rotate_270//270度
    }

    public enum PBarcodeType {//条码类型
        JAN3_EAN13,
        JAN8_EAN8,
        JAN128,
        CODE39,
        CODE93,
        CODE128,
        CODABAR,
        ITF,
        UPC_A,
        UPC_E,
        EAN13Plus2,
        EAN13Plus5,
        EAN8Plus2,
        EAN8Plus5,
        UPCAPlus2,
        UPCAPlus5,
        UPCEPlus2,
        UPCEPlus5,
        Postnet,
        MSI,
        QR,
    }

    public enum TwoDarCodeType {//二维码类型
        QR,
        PDF417,
        DMATRIX
    }

    public enum PAlign {//位置
        START,//左对齐
        CENTER,//居中对齐
        END,//右对齐
        NONE//自定义
    }

    public enum CommandTL {//标签指令
        DIRECTION //标签打印机指令
    }

    public enum LablePaperType {//标签纸大小类型
        Size_58mm,//58mm纸
        Size_80mm,//80mm纸
        Size_100mm//100mm纸
    }

    public enum LableFontSize{//标签字体类型
        Size_16,//16
        Size_24,//24
        Size_32,//32
        Size_48,//48
        Size_64,//64
        Size_72,//72
        Size_96//96
    }
}
