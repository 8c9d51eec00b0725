/*
 * Turns a press-and-hold into a stream of clicks. observeView replaces the view's click and
 * long-click listeners. A short tap calls onRepeatClick with counter 0. A long press calls it with
 * 1, then a runnable on the main handler repeats while the view stays pressed, raising the counter
 * and shortening the delay. Subclasses can override onRepeatClick(view, counter); by default it
 * forwards every click to the owner listener.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.view.View;

public class KMRepeatClickListener {

    public static final long Repeat_Phase1_DelayMillis      = 200;
    public static final long Repeat_Phase1_Counter          = 5;
    public static final long Repeat_Phase1_To_2_Counter     = 15;
    public static final long Repeat_Phase2_DelayMillis      = 50;
    
    
    /**
     * Counters up to 5 wait 200 ms. From 6 to 19 the delay falls linearly, with integer division.
     * For example, 10 gives 200 - 150*5/15 = 150 ms and 19 gives 200 - 150*14/15 = 60 ms. At 20
     * and above it is 50 ms.
     */
    public static long getRepeatDelayMillis(long repeatCounter) {
        if (repeatCounter >= 20) {
            return Repeat_Phase2_DelayMillis;
        }
        if (repeatCounter > Repeat_Phase1_Counter) {
            return (Repeat_Phase1_DelayMillis - (Repeat_Phase1_DelayMillis - Repeat_Phase2_DelayMillis) * (repeatCounter - Repeat_Phase1_Counter) / Repeat_Phase1_To_2_Counter);
        }
        return Repeat_Phase1_DelayMillis;
    }
    
    public void onRepeatClick(View view) {
        if (owner != null) {
            owner.onClick(view);
        }
    }
    
    public void onRepeatClick(View view, long repeatCounter) {
        // default behavior
        onRepeatClick(view);
    }
    
    public KMRepeatClickListener() {
    }
    
    private View.OnClickListener owner;
    
    public KMRepeatClickListener(View.OnClickListener ownerClick) {
        this(ownerClick, null);
    }
    
    public KMRepeatClickListener(View.OnClickListener ownerClick, View observedView) {
        setOwner(ownerClick);
        if (observedView != null) {
            observeView(observedView);
        }
    }
    
    public void setOwner(View.OnClickListener ownerClick) {
        owner = ownerClick;
    }
    
    public void observeView(View observedView) {
        
        if (observedView != null) {
            
            observedView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onRepeatClick(v, 0);
                }
            });
            
            observedView.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    
                    onRepeatClick(v, 1);
                    
                    RepeatCheckerRunnable checker = new RepeatCheckerRunnable(v);
                    KMHandler.getMainHandler().postDelayed(checker, Repeat_Phase1_DelayMillis);
                    
                    // Returning true consumes the long press, so releasing the view does not also
                    // fire the plain click.
                    return true;
                }
            });
        }
    }
    
    private class RepeatCheckerRunnable implements Runnable {

        long repeatCounter = 1;
        View clickedView;
        
        public RepeatCheckerRunnable(View view) {
            clickedView = view;
        }
        
        @Override
        public void run() {
            // Releasing the view ends the chain, because no further run is posted.
            if (clickedView.isPressed()) {
                repeatCounter = repeatCounter + 1;
                onRepeatClick(clickedView, repeatCounter);
                KMHandler.getMainHandler().postDelayed(this, getRepeatDelayMillis(repeatCounter));
            }
        }
        
    }
    
}
