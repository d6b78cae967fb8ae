/*
 * Shows one web page inside a WebView and sends links with special schemes to other apps. onCreate
 * sets up the WebView, attaches ChromeClient and WebClient, and picks the first page: an asset
 * page named by an intent extra, the saved state, or a configured URL. WebClient.handleUrl decides
 * for each navigation whether the WebView loads it (false) or the link is taken over (true). The
 * classes share state: currentUrl drives refresh and error handling, loading and refreshItem drive
 * the menu's loading indicator, resumed limits error dialogs to the foreground, and
 * geoCallback/geoOrigin hold a location prompt until the permission result arrives.
 */
package pope.francis.news.dubapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook65985 extends AndromoActivity {
    /**
     * Set in onCreate and set back to null by WebClient.onRenderProcessGone, which is why the back
     * key, menu and lifecycle handlers check it for null.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs. Its action view is expanded while a page loads and
     * collapsed when the page finishes.
     */
    MenuItem refreshItem;

    /**
     * Starts as WHITE. onCreate replaces it with ActivityUtils.getWindowColor only while it still
     * holds WHITE.
     */
    int windowColor = Color.WHITE;

    private int cachedIndex = -1;
    /**
     * While false, handleUrl handles sms/smsto links itself and skips the branch that sends web
     * links to an outside browser, so ordinary pages load in place.
     */
    private boolean openExternally = false;

    /**
     * True between onResume and onPause. handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
     * built during a load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Last URL that started loading, other than about:blank. Refresh loads it again, and
     * handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;

    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Controls five zoom and viewport settings in onCreate. The on-screen zoom buttons stay hidden
     * in either case.
     */
    private boolean zoomEnabled = true;

    /**
     * Both are requested together with request code 1, the only code onRequestPermissionsResult
     * handles itself.
     */
    private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Pending location prompt from ChromeClient, with geoOrigin below. It is kept while the
     * rationale dialog or the system request is open, and onRequestPermissionsResult answers and
     * clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook65985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. If the
     * method is missing, not accessible or throws, the call is skipped without notice. onPause and
     * onResume use it with "onPause" and "onResume".
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Uses the refresh item's expanded action view as the loading indicator. It does nothing
     * before onCreateOptionsMenu has stored refreshItem.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Answers the page's storage quota requests and geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With the feature off, the origin is denied. If both location permissions are already
            // granted, it is allowed at once. Otherwise the callback is parked and runtime
            // permission is requested, with a rationale dialog first when the system asks for one.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Facebook65985.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                ||  ContextCompat.checkSelfPermission(Facebook65985.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Kept on the activity because the answer arrives later, in
                    // onRequestPermissionsResult or in the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // True if the system wants a rationale for either of the two permissions.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Facebook65985.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook65985.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (showRationale) {
                        String rationale = getString(R.string.location_permission_request);

                        // One listener serves both buttons. OK asks for the permissions, and
                        // Cancel denies the origin straight away so the page is not left waiting.
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook65985.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // don't apply for permission
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or by tapping outside denies the origin,
                        // the same as Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Facebook65985.this).setMessage(rationale).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Facebook65985.this, locationPermissions, 1);
                    }
                } else {
                    // The third argument, false, means the grant is not retained, so the page's
                    // next prompt comes through here again.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides per navigation whether the WebView loads a URL, tracks load state for the menu
     * indicator, and swaps failed page loads for a blank page with a retry dialog.
     */
    final class WebClient extends WebViewClient {
        /**
         * Last URL that handleUrl took over or let through. Starts empty and is reused when
         * navigation reaches about:blank.
         */
        String lastLoadedUrl = "";

        /**
         * Failures of any URL other than currentUrl are ignored, which filters out failures of
         * subresources. onPageStarted does not store about:blank, so after the blank page loads,
         * currentUrl still holds the failed page and Retry requests it again.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // With the activity paused or finishing, the blank page stays and no dialog is
                // shown.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook65985.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI, then starts the intent that BrowserUtils builds for the scheme. Any
         * exception gives a toast and false. The callers in handleUrl ignore the result.
         */
        private boolean tryOpenUri(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();

            try {
                Intent i = BrowserUtils.createIntent(uri, scheme);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Same pattern with an explicit action. An errorMessageId of 0 means a failure shows no
         * toast.
         */
        private boolean tryStartIntent(String action, Uri uri, int errorMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            boolean andromoLink = UriUtils.isAndromoLink(uri);
            if (andromoLink) {
                if (!BrowserUtils.openAndromoLink(Facebook65985.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, so a later navigation to about:blank can try
                // this link again.
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call.
                tryStartIntent(Intent.ACTION_DIAL, IntentUtils.prepareUri(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                tryOpenUri(IntentUtils.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                tryStartIntent(Intent.ACTION_VIEW, IntentUtils.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                tryStartIntent(Intent.ACTION_VIEW, IntentUtils.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                tryStartIntent(Intent.ACTION_VIEW, IntentUtils.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                tryStartIntent(Intent.ACTION_VIEW, IntentUtils.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // URIs that UriUtils.isInternal accepts still load in the WebView. Others are
                // converted by IntentUtils.toExternalUri and opened in a browser.
                String targetUrl = null;
                Uri targetUri = null;
                try {
                    if (UriUtils.isInternal(uri)) {
                        lastLoadedUrl = url;

                        // dont intercept
                        return false;
                    }

                    targetUri = IntentUtils.toExternalUri(uri);
                    targetUrl = targetUri.toString();
                    try {
                        BrowserUtils.openInBrowser(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = targetUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatInternalUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (targetUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = targetUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // back on the blank error page: reopen the last handled link or reload the last URL
                Uri lastUri = Uri.parse(lastLoadedUrl);
                boolean lastHandled = lastUri != null && ("andromo".equals(lastUri.getScheme()) || "tel".equals(lastUri.getScheme())
                        || "mailto".equals(lastUri.getScheme()) || "geo".equals(lastUri.getScheme())
                        || "market".equals(lastUri.getScheme()) || "vnd.youtube".equals(lastUri.getScheme())
                        || "sms".equals(lastUri.getScheme()) || "smsto".equals(lastUri.getScheme()));
                if (lastHandled) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }

                return true;
            }

            // Ordinary URLs are recorded and returned as false, so the WebView loads them in
            // place.
            lastLoadedUrl = url;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // A null or empty URL is taken over (true), so the WebView attempts no load.
            // lastLoadedUrl takes that value as it is.
            if (urlStr == null || urlStr.equals("")) {
                lastLoadedUrl = urlStr;
                return true;
            }

            Uri uri = Uri.parse(urlStr);
            return handleUrl(view, uri);
        }

        /**
         * API 24 overload. It reads the URL from the request and shares handleUrl with the string
         * overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Both error overloads lead to handleLoadError. The request-based one is also called for
         * subresources, and handleLoadError filters those out by comparing with currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished (WebView view, String url){
            // Clears the flag before collapsing the indicator, so a menu built later does not
            // expand it again.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies from memory to storage. This relies on the CookieSyncManager
            // instance created in onCreate.
            CookieSyncManager.getInstance().sync();

            // After the blank error page, clearHistory leaves canGoBack false, so onKeyDown lets
            // Back leave the activity instead of returning to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url){
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon){
            // about:blank is loaded on errors, keep the last real URL
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Set before showLoadingIndicator so that onCreateOptionsMenu can show the indicator
            // if the menu does not exist yet.
            loading = true;

            showLoadingIndicator();
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail){
            // After this the activity has no WebView. The back key, menu and lifecycle handlers
            // then skip their WebView work through their null checks.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true; // the app handled the lost renderer
        }
    }

    /**
     * The layout must contain webView1 and contentAdLayout, which onCreate and the ad calls look
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Loads the content ad into contentAdLayout again after the base class's delayed-load
     * handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
    }

    /**
     * CookieSyncManager is created before the WebView can load, so the getInstance calls in
     * onPageFinished, onPause and onResume have an instance. Both clients are attached before the
     * first load so that its start and finish events are seen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.windowColor == Color.WHITE) {
            this.windowColor = ActivityUtils.getWindowColor(this);
        }

        setToolbarTitle(R.string.Facebook65985_activity_title);

        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under /data/data.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // From API 21, mixed content is allowed in compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL and MIME type. If none can, the
        // URL opens in a browser through BrowserUtils.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    BrowserUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String url = null;
        String nav = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the check below treats
            // like an empty string.
            nav = intent.getStringExtra("pope.francis.news.dubapps.NAVIGATION_PAGE");
        }

        if (nav == null || nav.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Facebook65985_webview_content));
            }
        } else {
            url = "file:///android_asset/Facebook65985" + nav;
            if (isInsideAssetFolder(Uri.parse(url))) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(getString(R.string.Facebook65985_webview_content));
            }
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
    }

    /**
     * Returns false if any path segment, split again on '/' or '\', is "..". Uri.getPathSegments
     * decodes segments, so an encoded "..%2F" becomes "../" and is still caught. A URI with no
     * path returns true.
     */
    private static boolean isInsideAssetFolder(Uri uri) {
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the refresh item. If a page is already loading, the indicator shows now, because
        // onPageStarted may have run before the menu existed.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the WebView's back/forward state into the bundle that onCreate later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. Clearing resumed stops load errors from
        // opening a dialog while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. Only when there is no history does the default
        // handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The reachability check is delegated to the shared static ActivityHelper with a fixed
        // key.
        return utils.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static ActivityHelper utils = new ActivityHelper();

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemId = mi.getItemId();

        switch (itemId) {
            // Loads currentUrl rather than calling reload, so refreshing on the blank error page
            // requests the failed page again. reload is used only when no page has started yet.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 while a location prompt is pending. Access is granted only
        // if the result array is non-empty and every entry is granted, so an empty array (an
        // interrupted request) denies it. Example: [GRANTED, DENIED] gives false. The pending
        // prompt is then cleared, and other codes go to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
