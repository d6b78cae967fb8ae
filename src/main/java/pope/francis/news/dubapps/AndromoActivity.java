/*
 * Gives every screen one lifecycle. onCreate lets the subclass set its layout, shows or hides the
 * action bar and its Up arrow from the subclass's answers, and schedules onDelayedAdLoad a second
 * later on the window's decor view. onPostCreate reports the theme's primary colour through
 * onToolbarSwatchReady, onStart logs a view event, and onDestroy cancels the pending ad load. Up
 * leads to the first parent screen that resolves, which ActivityHelper finds from
 * getParentClassNamesArray.
 */
package pope.francis.news.dubapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. Its onCreate sets the layout through the setContentView() hook
 * and the toolbar; it also runs the parent navigation, the analytics hooks and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Milliseconds, so 1000 means the ad load runs one second after onCreate.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * A single Runnable is kept in a field so that onDestroy removes exactly the callback that
     * onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens that Up leads to, the first one found in the app winning. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the toolbar's colours are known: its background, and its text (-1 for none). */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called a moment after the screen is created, to load ads that may wait. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate so the subclass's layout exists before the action bar is
        // read below.
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            // The Up arrow is set for detail screens and for screens with a reachable parent, even
            // when the bar itself is hidden.
            toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // Posting on the decor view runs the load on the main thread. Without the removal in
        // onDestroy, the load could fire after the screen is destroyed.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        // The listener is called only when the toolbar is enabled and the theme defines
        // colorPrimary. Only the background comes from the theme, so textColor is passed as -1.
        if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)) {
            onToolbarSwatchReady(primary.data, -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every onStart, so returning to the screen logs another View event.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    public void onDestroy() {
        // The ad-load callback is removed before super.onDestroy tears the window down.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a subclass's onCreateOptionsMenu once it has inflated its items into the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The inflater is not used here. When show is false the result is false and the menu is
        // not shown, whatever was inflated.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back to the list it came from.
            Intent parent = isDetailActivity() ? null : ActivityHelper.getParentIntent(this);
            // With no resolvable parent the screen only finishes, which returns to whatever is
            // under it in the back stack.
            if (parent != null) {
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        /** Whether one of the activity's parent screens is in the app, for the given navigation style. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return getParentIntent(activity) != null;
        }

        static Intent getParentIntent(AndromoActivity activity) {
            // Array order decides: the first class name that resolves in this package wins. The
            // result is null when none resolve, including for an empty array.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    // CLEAR_TOP makes a parent already in the task come forward with the screens
                    // above it cleared, instead of stacking a second copy.
                    return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
            return null;
        }
    }
}
