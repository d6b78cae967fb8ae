// Stand-in for the ad manager (no ad service is rebuilt): it loads and shows no ads, and runs a
// navigation at once, as when no interstitial ad is due.
package pope.francis.news.dubapps;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void runAction(Activity activity, NavigationAction action) {
        action.run();
    }

    static void reset() {
    }
}
