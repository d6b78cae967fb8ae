/*
 * Defers a startActivity: run starts the stored intent from the stored activity, and throws
 * ActivityNotFoundException when nothing takes it.
 */
package pope.francis.news.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen change that waits to be performed, as after an interstitial ad.
 */
class NavigationAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    NavigationAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
