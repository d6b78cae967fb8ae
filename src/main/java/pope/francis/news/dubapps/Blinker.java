/*
 * Runs a self-reposting tick on the main looper: each tick runs the task, then schedules itself
 * INTERVAL_MS later, until stop removes it.
 */
package pope.francis.news.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, to blink a view.
 */
class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Clearing any pending tick first keeps a repeated start from running two loops at once.
        stop();
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
