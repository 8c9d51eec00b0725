/*
 * Main-screen activity that hides the title back icon, shows the launcher icon, and asks for a
 * second back press to quit. The first back press with an empty fragment back stack shows a hint
 * toast and opens a 2-second window. A second press inside that window closes the toast and goes
 * on to the normal back handling.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.common.KMToast;

public class KMMainActivity extends KMActivity {
	
	/**
	 * True during the 2 seconds after the first back press; cleared by the delayed runnable.
	 */
	boolean duringBackPressed = false;

	@Override
	protected void kmPostCreate(Bundle savedInstanceState) {
		View backIcon = KMView.findViewById(this, R.id.title_backicon);
		
		if (backIcon != null) {
			backIcon.setVisibility(View.GONE);
		}
		setTitleIcon(R.drawable.ic_launcher);
	}

	@Override
	protected void onDestroy() {
		// Closes any toast still on screen so it does not outlive the activity.
		KMToast.hide();
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		
		// With fragments on the back stack, back pops a fragment at once without the quit prompt.
		if (getFragmentManager().getBackStackEntryCount() <= 0) {
			// first press only shows a hint, a second press within 2 seconds quits
			if (!duringBackPressed) {
				duringBackPressed = true;
				final Toast toast = KMToast.show(this, R.string.kmview_back_quit_toast, Toast.LENGTH_LONG, this);
				KMHandler.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						duringBackPressed = false;
						
						if (toast != null) {
							toast.cancel();
						}
					}
				}, 2000);
				return;
			}
			KMToast.hide();
		}
		
		super.onBackPressed();
	}
}
