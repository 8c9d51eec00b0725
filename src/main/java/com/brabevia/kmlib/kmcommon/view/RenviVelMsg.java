/*
 * Passes text messages through a local broadcast and shows them as toasts. State is static and
 * shared by all callers. init stores the application context, builds the action from the tag, and
 * registers the receiver. sendMsg broadcasts the text in the "msg" extra. The receiver shows the
 * text as a toast with a fixed prefix. sendMsg does nothing until init has had a non-null context,
 * and end unregisters the receiver.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brabevia.kmlib.kmcommon.common.KMToast;

public class RenviVelMsg {
    private static String m_Tag="renvivel";
    public static String MESSAGE_ACTION;
    private static final String INTERNAL_ACTION_MSGHEAD = "action.message_ACTION.";
    private static Context m_cntxt = null;
    private static ImageView m_msgView= null;

    /**
     * The action is built from the tag, e.g. "renvivel" gives "action.message_ACTION.renvivel".
     * A null context keeps the earlier context and view.
     */
    public static void init(String Tag,Context context, ImageView msgView, ScrollView scllView) {
        if ( context != null ) {
            // The application context is kept so the receiver is not tied to the lifetime of an
            // activity.
            m_cntxt = context.getApplicationContext();
            m_msgView = msgView;
        }
        if (!m_Tag.equals(Tag)) m_Tag = Tag;
        MESSAGE_ACTION = INTERNAL_ACTION_MSGHEAD + m_Tag ;
        // Register the broadcast receiver & set the action to MESSAGE_ACTION
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MESSAGE_ACTION);
        if ( m_cntxt != null ) {
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from inside this app reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                m_cntxt.registerReceiver(mRefreshBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                m_cntxt.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
            }
        }
    }
    public static void end() {
        if ( m_cntxt != null ) m_cntxt.unregisterReceiver(mRefreshBroadcastReceiver);
        m_msgView = null;
    }
    public static void sendMsg(String str) {

        if ( m_cntxt != null ){
            Intent i = new Intent(MESSAGE_ACTION).putExtra("msg", str);
            m_cntxt.sendBroadcast(i);
        }
    }
    private static BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compares against the current action, so after init with a new tag, broadcasts with
            // the old action are ignored.
            if(action.equals(MESSAGE_ACTION)) {
                String ss = intent.getStringExtra("msg");

                KMToast.show("MMM:"+ss);
            }
        }

    };
}
