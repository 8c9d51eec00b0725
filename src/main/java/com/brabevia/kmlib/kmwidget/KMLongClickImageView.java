/*
 * Repeats a listener action at a fixed interval for as long as the image view stays pressed after
 * a long click. A long click starts a worker thread that polls the pressed state and posts
 * messages to a handler created in init. The handler then calls the listener on its own thread;
 * with no listener set, the messages are dropped.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public class KMLongClickImageView extends AppCompatImageView {
    public KMLongClickImageView(Context context) {
        super(context);
        init();
    }
    public KMLongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public KMLongClickImageView(Context context, AttributeSet attrs, int defstyleattr) {
        super(context, attrs, defstyleattr);
        init();
    }
    private void init() {
        // The handler binds to the looper of the thread running the constructor, so repeataction
        // runs there and not on the worker thread.
        handler = new myhandler(this);
        this.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new Thread(new longclickthread()).start();
                // Returning true consumes the long click, so the release is not also delivered as
                // an ordinary click.
                return true;
            }
        });
    }


    public void setlongclickrepeatlistener(KMLongClickRepeatListener listener, long intervaltime) {
        repeatlistener = listener;
        this.intervaltime = intervaltime;
    }
    public void setLongClickRepeatListener(KMLongClickRepeatListener listener) {
        // With 100 ms, the worker sleeps 20 ms per poll and fires on every fifth poll, about every
        // 100 ms.
        setlongclickrepeatlistener(listener, 100);
    }


    private KMLongClickRepeatListener repeatlistener;
    private long intervaltime;
    private myhandler handler;

    // Polls the pressed state five times per interval and fires the repeat action once per interval
    private class longclickthread implements Runnable {
        private int num;

        @Override
        public void run() {
            while(KMLongClickImageView.this.isPressed()) {
                num++;
                if(num % 5 == 0) handler.sendEmptyMessage(1);
                SystemClock.sleep(intervaltime / 5);
            }
        }
    }
    private static class myhandler extends Handler {
        /**
         * The weak reference lets the view be collected while messages are still queued, in which
         * case handleMessage returns without acting.
         */
        private WeakReference<KMLongClickImageView> ref;
        myhandler(KMLongClickImageView button) {
            ref = new WeakReference<KMLongClickImageView>(button);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            KMLongClickImageView button = ref.get();
            if(button == null) return;
            if(button.repeatlistener != null) button.repeatlistener.repeataction(button);
        }
    }

    public interface KMLongClickRepeatListener {
        void repeataction(View v);
    }
}
