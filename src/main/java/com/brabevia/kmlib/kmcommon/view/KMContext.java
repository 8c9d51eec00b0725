/*
 * Static shortcuts for getting a Context: the active or main activity tracked by KMWindow, the
 * application context, or the main activity with the application context as fallback.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.content.Context;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

public abstract class KMContext {

    public static Activity getActivity(Context context) {
        // Returns null for any context that is not an Activity, such as an application or service
        // context.
        return (context instanceof Activity) ? (Activity)context : null;
    }

    public static Context getActiveContext() {
        return KMWindow.getActiveActivity();
    }

    public static Context getMainContext() {
        return KMWindow.getMainActivity();
    }

	public static Context getApplicationContext() {
		return KMApplication.getContext();
	}
	
    public static Context getMainOrAppContext() {
        Context ret = getMainContext();
        if (ret == null) {
            ret = getApplicationContext();
        }
        return ret;
    }
}
