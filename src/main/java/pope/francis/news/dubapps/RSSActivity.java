/*
 * Fits RSSActivityBase to the app's main news feed by answering its hooks: the layout and menu,
 * where the feed lives, how a link opens and what analytics reports. Each hook returns a constant
 * or a resource value and keeps no state, so loading, listing and refreshing stay with the base
 * class. The only shared object is a static ActivityHelper, used only to decide whether the parent
 * screen is reachable.
 */
package pope.francis.news.dubapps;

import android.content.Intent;
import android.view.Menu;

/**
 * The news feed list: the items of the feed whose address is the setting rss_feed_url, each opened
 * in the browser.
 */
public class RSSActivity extends RSSActivityBase {
    /**
     * Static, so every instance shares one helper.
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_options_menu, menu);
        // Inflated before the super call, so the base class's own menu handling gets a menu that
        // already holds these items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getLinkAction() {
        return LinkAction.BROWSER;
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        // null because items open through getLinkAction's browser action rather than in a detail
        // screen.
        return null;
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme;
    }

    @Override
    protected boolean supportsMedia() {
        return false;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.rss_feed_url);
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.rss_activity_title);
    }

    @Override
    protected String getAnalyticsType() {
        // A fixed tag rather than a string resource, so it stays the same in every device
        // language.
        return "RSS";
    }

    @Override
    protected void onRefreshStarted() {
    }

    @Override
    protected void onRefreshStopped() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key "material"; its answer is this screen's
        // parent reachability.
        return helper.isReachable(this, "material");
    }
}
