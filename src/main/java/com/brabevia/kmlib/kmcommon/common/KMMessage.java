/*
 * Copies a Message together with its data Bundle, returning null for null input. The bundle is
 * detached while Message.obtain copies the other fields, then set on both messages, so the
 * original and the copy share one Bundle object.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Bundle;
import android.os.Message;

/**
 * 队列消息处理基类
 *
 */
public class KMMessage {
	/// 递进方式获取一个 Message
	public static Message obtain(Message msg) {
		Message rc;
		
		if (msg == null)
			rc = null;
		else {
			Bundle data = msg.peekData();
			msg.setData(null);
			
			// 先通过默认函数生成一个新对象
			rc = Message.obtain(msg);
			
			// 恢复成原始状态
			msg.setData(data);
			
			if (rc == null)
				rc = null;
			else
				rc.setData(data);
		}
		
		return rc;
	}
}
