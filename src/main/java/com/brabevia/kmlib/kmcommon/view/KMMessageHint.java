/*
 * Inflates the message-hint layout and puts the given message into its tv_message_hint text view
 * through KMView.setViewContent. The view is inflated without a parent, so the caller must add it
 * to a container.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabevia.kmlib.R;

public abstract class KMMessageHint {

    public static View createMessageHint(Context context, Object msgHint) {
        LayoutInflater li = LayoutInflater.from(context);
        return createMessageHint(li, msgHint);
    }
    
    public static View createMessageHint(LayoutInflater inflater, Object msgHint) {
        View ret = inflater.inflate(R.layout.layout_message_hint, (ViewGroup) null);
        TextView tvMessage = (TextView)ret.findViewById(R.id.tv_message_hint);
        KMView.setViewContent(tvMessage, msgHint);
        return ret;
    }
    
}
