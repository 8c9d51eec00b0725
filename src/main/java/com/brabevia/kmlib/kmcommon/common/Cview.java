/*
 * Attaches a click listener to the view with the given id, found under a parent view or in an
 * activity; a null parent or activity, or an id that is not found, is ignored.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.Activity;
import android.view.View;

public class Cview {

    public static void View_OnClicker(View parentview, int rid, android.view.View.OnClickListener onClicker) {
        if (parentview != null) {
            View view = parentview.findViewById(rid);
            if (view != null) {
                view.setOnClickListener(onClicker);
            }
        }

    }

    public static void View_OnClicker(Activity activity, int rid, android.view.View.OnClickListener onClicker) {
        if (activity != null) {
            View view = activity.findViewById(rid);
            if (view != null) {
                view.setOnClickListener(onClicker);
            }
        }

    }

}
