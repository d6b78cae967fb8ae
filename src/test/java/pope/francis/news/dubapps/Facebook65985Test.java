/*
 * Checks the screen that shows a web page: its title and start page, the refresh indicator, how
 * special links become intents or toasts, which navigation pages may load, the dialog after a
 * failed load, and back handling. Each test starts the activity as the launcher does via start(),
 * then calls the WebViewClient that the screen installed directly, standing in for the WebView's
 * own callbacks. Results are read from the shadow WebView's last loaded URL, the activity's
 * started intents, toasts and dialogs.
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Facebook65985Test {
    /**
     * The start page the screen loads when no navigation page is given; several cases expect a
     * fallback to it.
     */
    private static final String PAGE = "http://localhost:8000/";

    /**
     * A non-null navigationPage is sent as an extra, which makes the screen load that asset page
     * instead of PAGE.
     */
    private static Facebook65985 start(String navigationPage) {
        // As the launcher starts it, from the manifest's MAIN/LAUNCHER entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Facebook65985.class.getName());
        if (navigationPage != null) {
            intent.putExtra("pope.francis.news.dubapps.NAVIGATION_PAGE", navigationPage);
        }
        // setup() runs the lifecycle through resume, and idling the looper then runs anything the
        // screen posted, such as the first load.
        Facebook65985 activity = Robolectric.buildActivity(Facebook65985.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String lastUrl(Facebook65985 activity) {
        // Only the last URL passed to loadUrl is kept, so a test reads it right after the step it
        // checks.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(Facebook65985 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private static void pressBack(Facebook65985 activity) {
        // A back press is sent as a down and then an up event, as a key press arrives from the
        // system.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensWithItsTitleAndLoadsThePage() {
        Facebook65985 activity = start(null);
        assertEquals("Facebook", activity.getSupportActionBar().getTitle().toString());
        assertEquals(PAGE, lastUrl(activity));
    }

    @Test
    public void refreshReloadsTheCurrentPageWithTheIndicator() {
        Facebook65985 activity = start(null);
        // onPageStarted expands the refresh item's action view as a progress indicator and
        // onPageFinished collapses it again.
        client(activity).onPageStarted(activity.webView, PAGE + "news", null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client(activity).onPageFinished(activity.webView, PAGE + "news");
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // Loading a blank page makes the WebView's URL differ from the last started page; refresh
        // must still reload the page it last saw start.
        activity.webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGE + "news", lastUrl(activity));
    }

    @Test
    public void specialLinksGoToTheirIntents() {
        Facebook65985 activity = start(null);
        // Each row is the link, the action expected for its intent and the data expected on it,
        // for example a dial intent whose number has lost its dash.
        String[][] links = {
                {"tel:555-1234", Intent.ACTION_DIAL, "tel:5551234"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"smsto:555", Intent.ACTION_SENDTO, "smsto:555"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            // Returning true means the screen handled the link with an intent, so the WebView does
            // not load it.
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // An ordinary web link is left to the WebView: false is returned and no activity is
        // started.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, PAGE + "other"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        Facebook65985 activity = start(null);
        // With activity checks on, starting an intent that nothing resolves throws, which makes
        // every link below fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each row pairs a link with the toast expected when no app takes it; sms: gets the
        // general message, and a scheme the screen does not know names the link in its failure
        // text.
        String[][] links = {
                {"tel:555", "No dialer is available."},
                {"mailto:a@example.com", "No email app is set up."},
                {"geo:1,2", "No app found to open this map location."},
                {"market://details?id=x", "No app found to open this store link."},
                {"sms:555", "No app found to open this link."},
                {"vnd.youtube:abc", "No app found to open this link."},
                {"andromo://Missing", "Failed to open andromo://Missing"},
        };
        for (String[] link : links) {
            client(activity).shouldOverrideUrlLoading(activity.webView, link[0]);
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void navigationPageLoadsFromTheAssetsButNeverOutsideThem() {
        // An allowed page loads from the screen's own asset folder; a path going up a folder, also
        // when its slashes are percent-encoded, falls back to PAGE.
        assertEquals("file:///android_asset/Facebook65985/help.html", lastUrl(start("/help.html")));
        assertEquals(PAGE, lastUrl(start("/../secret.html")));
        assertEquals(PAGE, lastUrl(start("/a%2F..%2Fb.html")));
    }

    @Test
    public void failedLoadShowsTheDialogWhoseRetryLoadsThePageAgain() {
        Facebook65985 activity = start(null);
        WebViewClient client = client(activity);
        client.onPageStarted(activity.webView, PAGE, null);
        // An error for a URL other than the page, such as an image on it, shows no dialog.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE + "image.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page itself replaces it with a blank page and shows the connection
        // dialog.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE);
        assertEquals("about:blank", lastUrl(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button loads PAGE again; idling lets the click's work run before the URL is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, lastUrl(activity));
    }

    @Test
    public void blankPageReopensTheLastHandledLink() {
        Facebook65985 activity = start(null);
        // The dial intent started here is taken off the list, so the next read sees only what the
        // blank page starts.
        client(activity).shouldOverrideUrlLoading(activity.webView, "tel:555");
        shadowOf(activity).getNextStartedActivity();
        // A blank page is turned into the last handled link: for a link that became an intent,
        // that intent is started again.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("tel:555", shadowOf(activity).getNextStartedActivity().getDataString());

        // When the last link was an ordinary page, the blank page is replaced by loading that page
        // in the WebView.
        client(activity).shouldOverrideUrlLoading(activity.webView, PAGE + "last");
        client(activity).shouldOverrideUrlLoading(activity.webView, "about:blank");
        assertEquals(PAGE + "last", lastUrl(activity));
    }

    @Test
    public void backStepsThroughThePageHistoryBeforeLeaving() {
        Facebook65985 activity = start(null);
        // Two history entries mean the first back press can go back one page.
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        shadowOf(activity.webView).pushEntryToHistory(PAGE + "next");

        pressBack(activity);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no page left to go back to, goBack is not called again and the activity finishes.
        pressBack(activity);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsLostLeavesTheScreen() {
        Facebook65985 activity = start(null);
        WebView webView = activity.webView;
        // Returning true tells the system the lost renderer was handled; the screen drops its
        // WebView reference.
        assertTrue(client(activity).onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        // With the WebView gone, back must still finish the screen rather than reach the missing
        // view.
        assertNull(activity.webView);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
