/*
 * Builds and shows alert dialogs with Close, Yes/No, OK/Cancel or Yes/No/Cancel buttons, and every
 * show variant ends in show(AlertDialog, int, int). That method shows the dialog first. It then
 * turns a cancel (the back key, or an outside touch when allowed) into a click on the negative
 * button. When a delay is given, it posts an AutoCommitRunnable that counts down on one button's
 * label and clicks that button at the end. getBuilder turns title and message objects into builder
 * text, and the button helpers change or hide buttons of a dialog that is already shown.
 */
package com.prilania.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Button;

import com.prilania.R;
import com.prilania.common.KMString;

@SuppressLint("DefaultLocale")
public abstract class KMAlertDialog {
	// --------------------------------------------------------------------------------------------
	// 对话框按钮标识
	public final static int		BUTTON_CLOSE	= DialogInterface.BUTTON_NEGATIVE;				// 关闭按钮
	/**
	 * These values are the DialogInterface button ids, so they go straight to
	 * AlertDialog.getButton(). Close, Cancel and No all name the negative button.
	 */
	public final static int		BUTTON_CANCEL	= BUTTON_CLOSE;		// 取消按钮
	public final static int		BUTTON_OK		= DialogInterface.BUTTON_POSITIVE;				// 确定按钮
	public final static int		BUTTON_NO		= BUTTON_CANCEL;	// 否按钮
	public final static int		BUTTON_YES		= BUTTON_OK;		// 是按钮
	/**
	 * Neutral button id, used for No when Cancel takes the negative button.
	 */
	public final static int		BUTTON_3_NO		= DialogInterface.BUTTON_NEUTRAL;				// 三按钮对话框的否按钮

	// --------------------------------------------------------------------------------------------
	/**
	 * 显示对话框：自动监听"Cancel"键对应"关闭"按钮。
	 */
	public static AlertDialog show(AlertDialog.Builder builder) {
		// A delay of 0 starts no countdown, so the button id 0 is never looked up.
		return show(builder.create(), 0, 0);
	}

	/**
	 * 显示对话框：自动监听"Cancel"键对应"关闭"按钮。
	 */
	public static AlertDialog show(AlertDialog dialog) {
		return show(dialog, 0, 0);
	}

	/**
	 * 显示对话框：自动监听"Cancel"键对应"关闭"按钮。
	 */
	public static AlertDialog show(AlertDialog.Builder builder, int autoCommitButton, int autoCommitDelays) {
		return show(builder.create(), autoCommitButton, autoCommitDelays);
	}

	/**
	 * 显示对话框：自动监听"Cancel"键对应"关闭"按钮
	 */
	public static AlertDialog show(AlertDialog dialog, int autoCommitButton, int autoCommitDelays) {
		// Shown before any getButton call, because AlertDialog returns null buttons until the
		// dialog has been created; a cancel listener set afterwards still covers every later
		// cancel.
		dialog.show();
		// 监听"Cancel"键：作为点击"关闭"按钮处理
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancel becomes a click on the negative button so that button's OnClickListener
				// runs; when that button is absent or hidden, performClickButton clicks nothing
				// and the dialog simply closes.
				if (dialog instanceof AlertDialog) {
					performClickButton((AlertDialog) dialog, BUTTON_CANCEL); // 用与点击"关闭"按钮一样效果
				}
			}
		});
		// 自动提交按钮：在按钮上倒计时，结束后自动点击
		if (autoCommitDelays > 0) {
			Button button = dialog.getButton(autoCommitButton);
			// A countdown starts only on a button that exists and is visible; e.g. BUTTON_OK on a
			// Close-only dialog finds no button, and nothing is posted.
			if ((button != null) && (button.getVisibility() == View.VISIBLE)) {
				// Posted rather than run at once, so the first tick runs from the button's queue
				// after showing; that tick shows the full delay count.
				button.post(new AutoCommitRunnable(button, autoCommitDelays));
			}
		}
		return dialog;
	}

	/**
	 * 显示关闭对话框：显示"关闭"按钮
	 */
	public static AlertDialog show(Context context, Object title, Object msg, OnClickListener closeListener) {
		return show(context, title, msg, 0, closeListener);
	}

	/**
	 * 显示关闭对话框：显示"关闭"按钮，自动提交时点对话框外可退出
	 */
	public static AlertDialog show(Context context, Object title, Object msg, int autoCommitDelays, OnClickListener closeListener) {
		Builder builder = getBuilder(context, title, msg);
		// Cancelable, so the back key reaches the cancel listener that clicks Close.
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.button_close, closeListener);
		AlertDialog dialog = builder.create();
		// Outside touches cancel only while a countdown runs, and that cancel, like the back key,
		// is turned into a Close click.
		dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
		return show(dialog, BUTTON_CLOSE, autoCommitDelays);
	}

	/**
	 * 显示"是"、"否"对话框
	 */
	public static AlertDialog showYesNo(Context context, Object title, Object msg, OnClickListener yesListener, OnClickListener noListener) {
		// Yes is named as the auto-commit target, but the zero delay leaves it unused.
		return showYesNo(context, title, msg, BUTTON_YES, 0, yesListener, noListener);
	}

	/**
	 * 显示"是"、"否"对话框
	 */
	public static AlertDialog showYesNo(Context context, Object title, Object msg, int autoCommitButton, int autoCommitDelays, OnClickListener yesListener, OnClickListener noListener) {
		Builder builder = getBuilder(context, title, msg);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.button_no, noListener);
		builder.setPositiveButton(R.string.button_yes, yesListener);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
		return show(dialog, autoCommitButton, autoCommitDelays);
	}

	/**
	 * 显示确定、取消对话框
	 */
	public static AlertDialog showOKCancel(Context context, Object title, Object msg, OnClickListener okListener, OnClickListener cancelListener) {
		return showOKCancel(context, title, msg, BUTTON_OK, 0, okListener, cancelListener);
	}

	/**
	 * 显示确定、取消对话框
	 */
	public static AlertDialog showOKCancel(Context context, Object title, Object msg, int autoCommitButton, int autoCommitDelays, OnClickListener okListener, OnClickListener cancelListener) {
		Builder builder = getBuilder(context, title, msg);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.button_cancel, cancelListener);
		builder.setPositiveButton(R.string.button_ok, okListener);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
		return show(dialog, autoCommitButton, autoCommitDelays);
	}

	/**
	 * 显示"是"、"否"、"取消"对话框
	 */
	public static AlertDialog showYesNoCancel(Context context, Object title, Object msg, OnClickListener yesListener, OnClickListener noListener, OnClickListener cancelListener) {
		return showYesNoCancel(context, title, msg, BUTTON_YES, 0, yesListener, noListener, cancelListener);
	}

	/**
	 * 显示"是"、"否"、"取消"对话框
	 */
	public static AlertDialog showYesNoCancel(Context context, Object title, Object msg, int autoCommitButton, int autoCommitDelays, OnClickListener yesListener, OnClickListener noListener, OnClickListener cancelListener) {
		Builder builder = getBuilder(context, title, msg);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.button_cancel, cancelListener);
		// Cancel keeps the negative slot, so the back key and outside touches trigger Cancel's
		// listener rather than No's.
		builder.setNeutralButton(R.string.button_no, noListener);
		builder.setPositiveButton(R.string.button_yes, yesListener);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
		return show(dialog, autoCommitButton, autoCommitDelays);
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * 设置按钮内容
	 * 
	 * @param dialog
	 *            - 对话框
	 * @param whichButton
	 *            - 按钮标识
	 * @param content
	 *            - 按钮显示的内容，如果为null则隐藏按钮
	 */
	public static void setButtonContent(AlertDialog dialog, int whichButton, Object content) {
		setButtonContent(dialog, whichButton, content, null);
	}

	/**
	 * 设置按钮内容及图标
	 * 
	 * @param dialog
	 *            - 对话框
	 * @param whichButton
	 *            - 按钮标识
	 * @param content
	 *            - 按钮显示的内容，与图标都为null时隐藏按钮
	 * @param icon
	 *            - 按钮图标
	 */
	public static void setButtonContent(AlertDialog dialog, int whichButton, Object content, Object icon) {
		Button button = dialog.getButton(whichButton);
		if (button != null) {
			// With neither text nor icon, the button is hidden and its content cleared; otherwise
			// the content is set first and the button then shown.
			if ((content == null) && (icon == null)) {
				showButton(dialog, whichButton, false);
				KMView.setViewContent(button, null);
			} else {
				KMView.setViewContent(button, content, icon);
				showButton(dialog, whichButton, true);
			}
		}
	}

	/**
	 * 显示/隐藏按钮
	 * 
	 * @param dialog
	 *            - 对话框
	 * @param whichButton
	 *            - 按钮标识
	 * @param isShow
	 *            - true显示；false隐藏。
	 */
	public static void showButton(AlertDialog dialog, int whichButton, boolean isShow) {
		Button button = dialog.getButton(whichButton);
		if (button != null) {
			if (isShow) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
			// Asks for a new layout so the button bar reflects the changed visibility.
			button.requestLayout();
		}
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * 获取对话框的Builder
	 */
	public static AlertDialog.Builder getBuilder(Context context, Object title, Object msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null title falls back to the app name, an Integer is read as a string resource id, a
		// CharSequence is used as is, and any other object uses toString().
		if (title == null) {
			builder.setTitle(R.string.app_name);
		} else if (title instanceof Integer) {
			builder.setTitle((Integer) title);
		} else if (title instanceof CharSequence) {
			builder.setTitle((CharSequence) title);
		} else {
			builder.setTitle(title.toString());
		}
		// A null message becomes an empty string; Integer, CharSequence and other objects are
		// handled as for the title.
		if (msg == null) {
			builder.setMessage("");
		} else if (msg instanceof Integer) {
			builder.setMessage((Integer) msg);
		} else if (msg instanceof CharSequence) {
			builder.setMessage((CharSequence) msg);
		} else {
			builder.setMessage(msg.toString());
		}
		return builder;
	}

	// --------------------------------------------------------------------------------------------
	static boolean performClickButton(AlertDialog dialog, int whichButton) {
		// Returns true only when the button exists, is visible and was clicked; a button hidden by
		// setButtonContent is never clicked.
		boolean isOK = false;
		Button button = dialog.getButton(whichButton);
		if ((button != null) && (button.getVisibility() == View.VISIBLE)) {
			button.performClick();
			isOK = true;
		}
		return isOK;
	}

	// --------------------------------------------------------------------------------------------
	static class AutoCommitRunnable implements Runnable {
		/**
		 * Countdown state: mText keeps the button's original label and mAutoCommitDelays the count
		 * still to show.
		 */
		final Button	mButton;
		CharSequence	mText;
		int				mAutoCommitDelays;

		public AutoCommitRunnable(Button button, int autoCommitDelays) {
			mButton = button;
			mAutoCommitDelays = autoCommitDelays;
		}

		@Override
		public void run() {
			// Ends the countdown once the button is no longer shown, e.g. after the dialog is
			// dismissed, because nothing is reposted.
			if (!mButton.isShown()) {
				return;
			}
			// A negative count means the 0 tick has already been shown, so the button is clicked
			// and the runnable ends.
			if (mAutoCommitDelays < 0) {
				mButton.performClick();
			} else {
				// The original label is captured on the first tick only, so later ticks format
				// from it and not from text that is already formatted.
				if (mText == null) {
					mText = mButton.getText();
					if (mText == null) {
						mText = "";
					}
				}
				String text = KMString.format(mButton.getContext(), R.string.auto_commit_text_format, mText, mAutoCommitDelays);
				mButton.setText(text);
				mAutoCommitDelays--;
				// Trace for a delay of 3: ticks one second apart show 3, 2, 1 and 0, the count
				// then drops to -1, and 100 ms later the next run clicks the button, about 3.1 s
				// after the first tick.
				mButton.postDelayed(this, mAutoCommitDelays < 0 ? 100 : 1000);
			}
		}
	}
}
