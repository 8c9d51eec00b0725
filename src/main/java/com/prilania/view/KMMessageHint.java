/*
 * Inflates the message-hint layout and puts the given content into its tv_message_hint text view
 * through KMView.setViewContent. The Context overload only obtains a LayoutInflater and passes the
 * work to the inflater overload.
 */
package com.prilania.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilania.R;

/**
 * 消息提示视图
 */
public abstract class KMMessageHint {
	
	/**
	 * 创建消息提示视图
	 * 
	 * @param content
	 *            - 消息提示内容
	 */
	public static View createMessageHint(Context context, Object content) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return KMMessageHint.createMessageHint(inflater, content);
	}

	/**
	 * 创建消息提示视图。
	 * 
	 * @param inflater
	 *            - 视图解析器。
	 * @param content
	 *            - 消息提示内容。
	 */
	public static View createMessageHint(LayoutInflater inflater, Object content) {
		// Inflated with no parent, so the root's layout_ attributes are dropped and the caller
		// attaches the returned view itself.
		View v = inflater.inflate(R.layout.layout_message_hint, (ViewGroup) null);
		TextView tv = (TextView) v.findViewById(R.id.tv_message_hint);
		KMView.setViewContent(tv, content);
		return v;
	}
}
