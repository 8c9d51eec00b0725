/*
 * Name-only row whose name view is passed to KMView.setTextViewMarquee after each bind; unless
 * endVisibility is given, its trailing icon is hidden.
 */
package com.prilania.view.menu;

import android.view.View;
import android.widget.TextView;

import com.prilania.R;
import com.prilania.view.KMView;

public class MarqueeTextItem extends ItemNameValue {

    public MarqueeTextItem(int name) {
        super(null, name, null, View.GONE);
    }

    public MarqueeTextItem(CharSequence name) {
        super(null, name, null, View.GONE);
    }

    public MarqueeTextItem(int name, int endVisibility){
        super(null, name, null, endVisibility);
    }

    public MarqueeTextItem(CharSequence name, int endVisibility){
        super(null, name, null, endVisibility);
    }

    @Override
    protected void postInitView(View view) {
        // Only a row with a visible trailing icon forwards taps to onClick; otherwise the listener
        // is set to null so a recycled view keeps none.
        if (endVisibility == View.VISIBLE)
            super.postInitView(view);
        else
            view.setOnClickListener(null);

        TextView itemNameView = view.findViewById(R.id.listitem_name);
        KMView.setTextViewMarquee(itemNameView);
    }
}
