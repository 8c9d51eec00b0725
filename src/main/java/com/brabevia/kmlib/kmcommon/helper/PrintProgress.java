/*
 * Stages of a print job, from requesting a print through preparing and starting to success or
 * failure, each with a Chinese description.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum  PrintProgress {
    RequestPrint("申请打印"),
    Prepare("准备打印"),
    StartCopy("开始打印"),
    Success("打印成功"),
    Failed("打印失败");

    private String desp;
    private PrintProgress(String desp){
        this.desp = desp;
    }
}
