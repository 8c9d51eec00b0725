/*
 * Maps numeric device status codes onto one shared set of printer states, each with a Chinese
 * description that toString returns. fromT10 and fromT20 each translate a different code table
 * into these constants and fall back to Other for any code they don't list. The remaining
 * constants describe connection, job and error outcomes that neither translator ever returns.
 */
package com.brabevia.kmlib.kmcommon.helper;

//打印机状态
public enum PrinterStatus {

    IsOK("就绪"),
    KMIP_ISPRINTING("正在打印"),
    KMIP_ISROTATING("正在旋转"),
    KMIP_NOJOB("空闲"),
    KMIP_PAGENOTREADY("打印页未准备好"),
    KMIP_ENVNOTREADY("封面未准备好"),
    KMIP_VOLTOOLOW("电压太低"),
    KMIP_VOLTOOHIGH("电压太高"),
    KMIP_TPHNOTFOUND("打印头未找到"),
    KMIP_TPHTOOHOT("打印头太热"),
    KMIP_COVEROPENED("盖子打开"),
    KMIP_TPHOPENED("打印头未锁定"),
    KMIP_NOPAPER("缺纸"),
    KMIP_VOLCHANGED("报告电量"),
    KMIP_VERSION("报告版本"),
    ERR_BTADAPTER("蓝牙适配器错误"),
    ERR_BTNOFOUND("蓝牙未找到"),
    ERR_NOTSUPPORT("不支持的打印机"),
    Other("未知"),
    IsNoWork("空作业"),
    ERR_RUNERROR("运算错误"),
    ERR_PARAMS("参数错误"),
    ERR_BITMAP("图片文件不存在"),


    NoRespond("未响应"),
    Connecting("正在联接"),
    Connected("已经连接"),
    Connected2(""),
    Printing("正在打印"),
    Working("正在工作"),
    Disconnected("已经断开"),
    Fail("打印失败"),
    Success("成功"),
    StateCodeError(""),
    IsPrintSuccess("");

    private String desp;
    private PrinterStatus(String desp){
        this.desp = desp;
    }

    /**
     * Returns the Chinese description; Connected2, StateCodeError and IsPrintSuccess have empty
     * descriptions, so their text is blank.
     */
    @Override
    public String toString() {
        return desp;
    }

    /**
     * Exact-match lookup: 0 to 2 are ready, printing and rotating; 10 and 11 are job states; 20 is
     * KMIP_ENVNOTREADY; 30 to 36 are voltage, print-head, cover and paper faults. For example, 35
     * gives KMIP_NOPAPER and 36 gives KMIP_TPHOPENED, and any unlisted value, negatives included,
     * gives Other.
     */
    public static PrinterStatus fromT10(int code){
        PrinterStatus status;
        switch (code){
            case 0:
                status = IsOK;
                break;
            case 1:
                status = KMIP_ISPRINTING;
                break;
            case 2:
                status = KMIP_ISROTATING;
                break;
            case 10:
                status = KMIP_NOJOB;
                break;
            case 11:
                status = KMIP_PAGENOTREADY;
                break;
            case 20:
                status = KMIP_ENVNOTREADY;
                break;
            case 30:
                status = KMIP_VOLTOOLOW;
                break;
            case 31:
                status = KMIP_VOLTOOHIGH;
                break;
            case 32:
                status = KMIP_TPHNOTFOUND;
                break;
            case 33:
                status = KMIP_TPHTOOHOT;
                break;
            case 34:
                status = KMIP_COVEROPENED;
                break;
            case 35:
                status = KMIP_NOPAPER;
                break;
            case 36:
                status = KMIP_TPHOPENED;
                break;
            default:
                status = Other;
                break;
        }
        return status;
    }

    /**
     * Uses a smaller table that disagrees with fromT10, where 0x01 means no paper and 0x05 means
     * cover opened, so a code must go through the translator for its source. Codes are matched
     * whole, not as bit flags, so a value such as 0x03 gives Other.
     */
    public static PrinterStatus fromT20(int code){
        PrinterStatus status;
        switch (code){
            case 0x00:
                status = IsOK;
                break;
            case 0x01:
                status = KMIP_NOPAPER;
                break;
            case 0x02:
                status = KMIP_TPHTOOHOT;
                break;
            case 0x04:
                status = KMIP_TPHOPENED;
                break;
            case 0x05:
                status = KMIP_COVEROPENED;
                break;
            default:
                status = Other;
                break;
        }
        return status;
    }

}
