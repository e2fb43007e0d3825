package id.pritafen.bethariasonata;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens give
 * it a task that flips the current time text between visible and invisible.
 */
public class BlinkRunnable implements Runnable {

    private static final long BLINK_INTERVAL_MS = 500L;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BlinkRunnable(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking now. A second start does not add a second cycle.
     */
    public void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    /**
     * Stops blinking. The task's last flip stays as it is.
     */
    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, BLINK_INTERVAL_MS);
    }
}
