package standin;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * STAND-IN (test scope) for the passing of time on the host. Robolectric's SystemClock stands
 * still until a test moves it, so timers (Handler.postDelayed) and deadlines read from
 * SystemClock.uptimeMillis never come while code waits on another thread. This moves that clock
 * on in step with the real one while it runs.
 */
public final class HostClock {
    private static Thread thread;

    public static synchronized void start() {
        if (thread != null)
            return;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long last = System.nanoTime();
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }
                    long now = System.nanoTime();
                    long millis = (now - last) / 1000000L;
                    if (millis > 0) {
                        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
                        last += millis * 1000000L;
                    }
                }
            }
        }, "HostClock");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
