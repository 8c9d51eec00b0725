package com.prilania.nfcmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilania.common.KMLog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.prilania.printer.RenviVel_2;
import com.prilania.view.KMWindow;

import java.util.ArrayList;

/**
 * Activity for Nfc Tag Discovered
 */
public class NFCManagerActivity extends Activity {

	/**
	 * Constant for log
	 */
	public static final KMLog Log = KMLog.getLog("KMNFC");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Works on a copy, so the forwarded intent is independent of this activity's own intent.
		Intent intent = new Intent(getIntent());

		// With no other window open, start the app with the NFC intent; otherwise hand it to the printer
		// and bring the existing window's task to the front.
		ArrayList<KMWindow.ViewInfo> viewInfos = KMWindow.getViewInfos();
		int infoCount = viewInfos == null ? 0 : viewInfos.size();
		// Counts this activity as "no other window" when it is the only registered view.
		if (infoCount < 1 || (infoCount == 1 && viewInfos.get(0).mActivity == this)) {
			KMTask.startActivityWithNFCIntent(this, intent);
		} else {
			RenviVel_2.getInstance().onNfcDiscovery(intent);
			KMTask.moveTaskToFront(this, viewInfos.get(0).mActivity.getTaskId());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This activity only dispatches the NFC intent, so it closes as soon as it becomes
		// visible.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
