/*
 * Static helpers that build, show and tune AlertDialogs. The show methods take a title and
 * message, add a preset button set, and hand the dialog to show(dlg, button, delays). That method
 * shows it, routes cancellation to the close button, and can start a countdown that clicks one
 * button by itself. The button helpers work only after show, because they look up the dialog's
 * buttons.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Button;

import com.brabevia.kmlib.R;
import com.prilania.common.KMString;

@SuppressLint("DefaultLocale")
public abstract class KMAlertDialog {

	/**
	 * CLOSE, CANCEL and NO all equal the negative button, so a cancel by back press or outside
	 * touch fires whichever of them the dialog has.
	 */
	public static final int BUTTON_CLOSE	= DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_CANCEL	= DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_YES		= DialogInterface.BUTTON_POSITIVE;
	public static final int BUTTON_NO		= DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_OK		= DialogInterface.BUTTON_POSITIVE;
    /**
     * Used as the "No" slot in showYesNoCancel, where the negative button is taken by "Cancel".
     */
    public static final int BUTTON_3_NO		= DialogInterface.BUTTON_NEUTRAL;

	public static AlertDialog show(final AlertDialog.Builder builder){
		return show(builder.create(), 0, 0);
	}
    
	public static AlertDialog show(final AlertDialog dlg){
		return show(dlg, 0, 0);
	}
    
    public static AlertDialog show(final AlertDialog.Builder builder, int autoCommitButton, int autoCommitDelays){
        return show(builder.create(), autoCommitButton, autoCommitDelays);
    }
    
    /**
     * autoCommitButton is a DialogInterface button id; autoCommitDelays is the countdown in
     * seconds, and zero or less disables it.
     */
    public static AlertDialog show(final AlertDialog dlg, int autoCommitButton, int autoCommitDelays){
		// show the dialog
		dlg.show();
		// auto close when cancel
		dlg.setOnCancelListener(new OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialog instanceof AlertDialog) {
					// Cancelling acts like pressing the close button, so its OnClickListener runs;
					// performClickButton does nothing if the button is absent or hidden.
					performClickButton((AlertDialog)dialog, BUTTON_CLOSE);
				}
			}
		});
        // start commit
        if (autoCommitDelays > 0) {
            Button button = dlg.getButton(autoCommitButton);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                // Posted without delay, so the first countdown label appears on the next frame.
                button.post(new AutoCommitRunnable(button, autoCommitDelays));
            }
        }
		return dlg;
	}

	public static AlertDialog show(Context context, Object title, Object message, OnClickListener close) {
		return show(context, title, message, 0, close);
	}
    
	public static AlertDialog show(Context context, Object title, Object message, int autoCommitDelays, OnClickListener close) {
		AlertDialog.Builder b = getBuilder(context, title, message);
        b.setCancelable(true);
		b.setNegativeButton(R.string.button_close, close);

		AlertDialog dlg = b.create();
        // Outside touches cancel the dialog only while a countdown runs; the cancel then clicks
        // the close button.
        dlg.setCanceledOnTouchOutside(autoCommitDelays > 0);

        return show(dlg, BUTTON_CLOSE, autoCommitDelays);
	}

	public static AlertDialog showYesNo(Context context, Object title, Object message, OnClickListener yes, OnClickListener no) {
		return showYesNo(context, title, message, BUTTON_YES, 0, yes, no);
	}

	public static AlertDialog showYesNo(Context context, Object title, Object message, int autoCommitButton, int autoCommitDelays, OnClickListener yes, OnClickListener no) {
		AlertDialog.Builder b = getBuilder(context, title, message);
        b.setCancelable(true);
        b.setNegativeButton(R.string.button_no,  no);
        b.setPositiveButton(R.string.button_yes, yes);

		AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(autoCommitDelays > 0);

        return show(dlg, autoCommitButton, autoCommitDelays);
	}

    public static AlertDialog showOKCancel(Context context, Object title, Object message, OnClickListener ok, OnClickListener cancel) {
        return showOKCancel(context, title, message, BUTTON_OK, 0, ok, cancel);
    }

    public static AlertDialog showOKCancel(Context context, Object title, Object message, int autoCommitButton, int autoCommitDelays, OnClickListener ok, OnClickListener cancel) {
        AlertDialog.Builder b = getBuilder(context, title, message);
        b.setCancelable(true);
        b.setNegativeButton(R.string.button_cancel, cancel);
        b.setPositiveButton(R.string.button_ok,     ok);

        AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(autoCommitDelays > 0);

        return show(dlg, autoCommitButton, autoCommitDelays);
    }

    public static AlertDialog showYesNoCancel(Context context, Object title, Object message, OnClickListener yes, OnClickListener no, OnClickListener cancel) {
        return showYesNoCancel(context, title, message, BUTTON_YES, 0, yes, no, cancel);
    }

    public static AlertDialog showYesNoCancel(Context context, Object title, Object message, int autoCommitButton, int autoCommitDelays, OnClickListener yes, OnClickListener no, OnClickListener cancel) {
        AlertDialog.Builder b = getBuilder(context, title, message);
        b.setCancelable(true);
        b.setNegativeButton(R.string.button_cancel, cancel);
        // "No" sits on the neutral button so that back press and outside touch, which click the
        // negative button, map to "Cancel".
        b.setNeutralButton(R.string.button_no, no);
        b.setPositiveButton(R.string.button_yes, yes);

        AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(autoCommitDelays > 0);

        return show(dlg, autoCommitButton, autoCommitDelays);
    }

    public static void setButtonContent(AlertDialog dlg, int buttonName, Object textContent) {
        setButtonContent(dlg, buttonName, textContent, null);
    }
    
    /**
     * If both text and icon are null the button is hidden and cleared; otherwise the content is
     * set and the button is made visible.
     */
    public static void setButtonContent(AlertDialog dlg, int buttonName, Object textContent, Object iconRes) {
        Button button = dlg.getButton(buttonName);
        if (button != null) {
            if (textContent == null && iconRes == null) {
                showButton(dlg, buttonName, false);
                KMView.setViewContent(button, null);
            } else {
                KMView.setViewContent(button, textContent, iconRes);
                showButton(dlg, buttonName, true);
            }
        }
    }
    
    public static void showButton(AlertDialog dlg, int buttonName, boolean show) {
        Button button = dlg.getButton(buttonName);
        if (button != null) {
            if (show) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
            // Asks for a new layout so the row of buttons rearranges after a visibility change.
            button.requestLayout();
        }
    }
    
	/**
	 * A null title falls back to the app name; an Integer is taken as a string resource id, a
	 * CharSequence keeps its styling, and anything else uses toString(). A null message becomes an
	 * empty string.
	 */
	public static AlertDialog.Builder getBuilder(Context context, Object title, Object message) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title == null) {
			b.setTitle(R.string.app_name);
		} else if (title instanceof Integer) {
			b.setTitle((Integer)title);
		} else if (title instanceof CharSequence) {
			b.setTitle((CharSequence)title);
		} else {
			b.setTitle(title.toString());
		}
		if (message == null) {
			b.setMessage("");
		} else if (message instanceof Integer) {
			b.setMessage((Integer)message);
		} else if (message instanceof CharSequence) {
			b.setMessage((CharSequence)message);
		} else {
			b.setMessage(message.toString());
		}
		return b;
	}
	
	/**
	 * Returns true only when the button exists and is visible, which is the only case in which it
	 * is clicked.
	 */
	static boolean performClickButton(AlertDialog dlg, int buttonName) {
		boolean ret = false;
		Button button = dlg.getButton(buttonName);
		if (button != null) {
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
				ret = true;
			}
		}
		return ret;
	}
    
    /**
     * Counts down on the button's label once per second, then clicks it. With delays 3 the label
     * shows 3, 2, 1 and 0 a second apart, the counter drops to -1, and the click comes about 100
     * ms later.
     */
    static class AutoCommitRunnable implements Runnable {

        final Button mButton;
        int mAutoCommitDelays;

        public AutoCommitRunnable(Button button, int delays) {
            mButton = button;
            mAutoCommitDelays = delays;
        }
        
        /**
         * Holds the button's first label so each tick formats from that label and not from the
         * previous countdown text.
         */
        CharSequence mText;
        
        @Override
        public void run() {
            // Stops the countdown once the dialog is dismissed or the button is hidden, and posts
            // nothing more.
            if (!mButton.isShown()) {
                return;
            }
            if (mAutoCommitDelays < 0) {
                mButton.performClick();
            } else {
                if (mText == null) {
                    mText = mButton.getText();
                    if (mText == null) {
                        mText = "";
                    }
                }
                String content = KMString.format(mButton.getContext(), R.string.auto_commit_text_format,
                        mText, mAutoCommitDelays);
                mButton.setText(content);
                mAutoCommitDelays = mAutoCommitDelays - 1;
                
                // After the tick that shows 0, the next run clicks after a short 100 ms pause;
                // every other tick waits a full second.
                mButton.postDelayed(this, (mAutoCommitDelays < 0 ? 100: 1000));
            }
        }
    }
}
