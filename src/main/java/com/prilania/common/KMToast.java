/*
 * Shows at most one tracked toast at a time, replacing any earlier one. Code may hide it only if
 * it passes the owner that showed it, or passes no owner. sToast and sOwner are read and written
 * under the KMToast class lock: show sets them and hide clears them. A CheckHideRunnable on the
 * main handler also clears them once the toast leaves the screen or a timeout passes.
 */
package com.prilania.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.prilania.view.KMContext;
import com.brabevia.kmlib.kmcommon.view.KMHandler;
import com.prilania.view.KMView;

@SuppressLint("ShowToast")
public class KMToast
{
    public static final KMLog Log = KMLog.getLog("KMCommon");
    
    /**
     * The toast currently tracked as showing, or null; guarded by the KMToast class lock.
     */
    protected static Toast sToast = null;
    
    protected static Object sOwner = null;
    
    public static Toast show(Toast toast)
    {
        return show(toast, null);
    }
    
    public static Toast show(int resId)
    {
        return show(KMContext.getApplicationContext(), resId);
    }
    
    public static Toast show(int resId, int duration)
    {
        return show(KMContext.getApplicationContext(), resId, duration);
    }
    
    public static Toast show(CharSequence text)
    {
        return show(KMContext.getApplicationContext(), text);
    }
    
    public static Toast show(CharSequence text, int duration)
    {
        return show(KMContext.getApplicationContext(), text, duration);
    }
    
    public static Toast show(Context context, int resId)
    {
        return show(context, resId, Toast.LENGTH_SHORT, null);
    }
    
    public static Toast show(Context context, int resId, int duration)
    {
        return show(context, resId, duration, null);
    }
    
    public static Toast show(Context context, int resId, int duration, Object owner)
    {
        Toast toast = null;
        
        try
        {
            // A missing resource id is logged and yields null instead of throwing.
            toast = show(context, context.getResources().getString(resId), duration, owner);
        }
        catch (Resources.NotFoundException e)
        {
            // Context.getResources().getString() will throw Resources$NotFoundException if resId not found
            Log.e("", "KMToast.show(.., %d) failed for %s", resId, e.toString());
        }
        
        return toast;
    }
    
    public static Toast show(Context context, CharSequence text)
    {
        return show(context, text, Toast.LENGTH_SHORT);
    }
    
    public static Toast show(Context context, CharSequence text, int duration)
    {
        return show(context, text, duration, null);
    }
    
    public static Toast show(Toast toast, Object owner)
    {
        if (toast == null) return null;
        
        synchronized (KMToast.class)
        {
            // Hide previous toast:
            hide(null);
            
            // Show toast:
            sToast = toast;
            sOwner = owner;
            
            // If KMView.findChildOrMe finds a TextView in the toast's view, its text is centered.
            TextView txtView = KMView.findChildOrMe(toast.getView(), TextView.class);
            if (txtView != null)
            {
                txtView.setGravity(Gravity.CENTER);
            }
            
            toast.show();
            // The first visibility check runs after 1000 ms, then every 200 ms until the toast is
            // seen to vanish or 50 checks pass.
            KMHandler.getMainHandler().postDelayed(new CheckHideRunnable(toast), 1000);
        }
        
        return toast;
    }
    
    public static Toast show(Context context, CharSequence text, int duration, Object owner)
    {
        return show(Toast.makeText(context, text, duration), owner);
    }
    
    public static boolean hide()
    {
        return hide(null);
    }
    
    public static boolean hide(Object owner)
    {
        final Toast toast;
        
        synchronized (KMToast.class)
        {
            if (sToast == null) return false;
            // A non-null owner must be the very object that showed the toast. With owner A
            // showing, hide(B) returns false and leaves the toast up.
            if (owner != null && owner != sOwner) return false;
            
            // State is cleared inside the lock, but cancel runs after it, so another show can
            // proceed meanwhile.
            toast = sToast;
            sToast = null;
            sOwner = null;
        }
        
        // Toast.cancel runs on the main thread, directly when already there and otherwise posted
        // to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            toast.cancel();
        }
        else
        {
            KMHandler.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    toast.cancel();
                }
            });
        }
        
        return true;
    }
    
    public static void cancel()
    {
        hide();
    }
    
    static class CheckHideRunnable implements Runnable
    {
        /**
         * Records whether the previous check saw the view on screen, so that a toast not yet
         * displayed is not taken as finished.
         */
        boolean reachShown = false;
        
        int checkCounter = 0;
        
        final Toast mToast;
        
        public CheckHideRunnable(Toast toast)
        {
            mToast = toast;
        }
        
        @Override
        public void run()
        {
            synchronized (KMToast.class)
            {
                // Polls only while this toast is still the tracked one. If it was replaced or
                // hidden, or has no view, it is cancelled and polling stops.
                if (mToast == sToast && mToast.getView() != null)
                {
                    boolean isShown = mToast.getView().isShown();
                    checkCounter++;
                    
                    // The 51st check, about 1 s + 50 × 200 ms = 11 s after show, gives up, cancels
                    // the toast and clears the state.
                    if (checkCounter > 50)
                    {
                        mToast.cancel();
                        sToast = null;
                        sOwner = null;
                        Log.w("Toast checking timeout.");
                    }
                    else if (reachShown && !isShown)
                    {
                        // Seen shown last time and hidden now means the toast ended by itself, so
                        // only the state is cleared.
                        sToast = null;
                        sOwner = null;
                        Log.v("Toast is hided.");
                    }
                    else
                    {
                        reachShown = isShown;
                        KMHandler.getMainHandler().postDelayed(this, 200);
                    }
                }
                else
                {
                    mToast.cancel();
                }
            }
        }
    }
    
}
