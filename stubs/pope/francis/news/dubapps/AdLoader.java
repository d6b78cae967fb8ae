// Stand-in for the ad layer (no ad service is rebuilt): it loads and shows no ads.
package pope.francis.news.dubapps;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement, boolean refresh) {
    }
}
