/*
 * Hosts one web page in a WebView inside a toolbar activity, and decides which links stay in the
 * view and which go to other apps. onCreate configures the view, its two client objects and a
 * download listener, then loads a page taken from an intent extra, from saved state or from a
 * string resource. PageViewClient records homeUrl and currentUrl as pages start and links are
 * followed. Those fields drive error recovery, the refresh menu item and replaying links after a
 * blank page. ChromeClient parks a pending geolocation callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it with request code 1. Lifecycle callbacks forward pause and
 * resume to the WebView and start or stop cookie syncing.
 */
package com.mivorio.dev58853.app253616;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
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

public class Custompage954240 extends com.mivorio.dev58853.app253616.MivorioActivity {

    /**
     * Last URL whose load started, other than about:blank. The error check, the Retry button and
     * the refresh item all read it.
     */
    private String homeUrl;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can still show the
     * loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * When true, ordinary links go through the external-handler branch of handleUrlNavigation, and
     * sms or smsto links are handled there too instead of by launchExternalIntent.
     */
    private boolean useExternalHandler = true;
    /**
     * Drives the zoom, overview and wide-viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while it is
     * true.
     */
    private boolean resumed;
    /**
     * Pending WebView geolocation answer, kept while the runtime permission request or rationale
     * dialog is open; onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * As initialised to false, every geolocation prompt is denied at once and onCreate leaves
     * WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Static, so a single checker instance serves every instance of this activity.
     */
    private static com.mivorio.dev58853.app253616.MivorioActivity.ParentChecker parentChecker = new com.mivorio.dev58853.app253616.MivorioActivity.ParentChecker();

    /**
     * Requested together with request code 1; geolocation is allowed only when both are granted.
     */
    private static String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Can become null after the render process dies, which is why the lifecycle, key and menu
     * methods check it before use.
     */
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means the colour has not been resolved yet; onCreate then fills it from ThemeHelper.
     */
    int themeColor = -1;

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override // android.webkit.WebChromeClient
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimated 5 MB request
            // gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override // android.webkit.WebChromeClient
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: answer at once when both permissions are held, ask the system
            // (optionally after a rationale dialog), or deny when geolocation is disabled.
            if (geolocationEnabled) {
                boolean hasGeoPermission = ContextCompat.checkSelfPermission(Custompage954240.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&  ContextCompat.checkSelfPermission(Custompage954240.this,   android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ;

                if (hasGeoPermission) {
                    // The third argument false tells the WebView not to remember the grant, so
                    // later prompts come back here.
                    callback.invoke(origin, true, false);
                }else {
                    // store callback for later
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog is shown if either permission warrants one; otherwise
                    // the system request is made directly and the answer arrives in
                    // onRequestPermissionsResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage954240.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage954240.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // show message to user
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request, which is answered later; Cancel
                                // denies the stored callback straight away.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage954240.this, permissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside tap counts as a denial, so
                        // the page is not left waiting.
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        String message = getString(R.string.location_permission_request);

                        android.support.v7.app.AlertDialog.Builder alertBox = new android.support.v7.app.AlertDialog.Builder(Custompage954240.this);
                        alertBox.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(onCancel)
                                .create()
                                .show();
                    }else{
                        ActivityCompat.requestPermissions(Custompage954240.this, permissions, 1);
                    }
                }
            }else{
                  // Denied without asking the user and without retaining the decision.
                  callback.invoke(origin, false, false);
            }

        }

    }

    /**
     * currentUrl holds the target of the last handled navigation, so a later about:blank load can
     * replay it.
     */
    final class PageViewClient extends WebViewClient {
        String currentUrl = "";

        private PageViewClient() {
        }

        @Override // android.webkit.WebViewClient
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps homeUrl pointing at the real page after the error handler
            // swaps in a blank one, so Retry and refresh reload the right address.
            if (!url.equals("about:blank")) {
                homeUrl = url;
            }
            pageLoading = true;
            showLoadingState();
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapsing the action view ends the loading indicator that showLoadingState
            // expanded.
            if (Custompage954240.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage954240.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history at the blank page leaves canGoBack false, so the back key closes
            // the activity instead of stepping back to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Only failures of homeUrl itself are acted on; for example, a failing image inside
            // the page has a different URL and is ignored.
            if (homeUrl != null && homeUrl.equals(failingUrl)) {
                // Replaces the browser error page; onPageStarted ignores this URL, so homeUrl
                // survives for the Retry button.
                view.loadUrl("about:blank");
                // The dialog needs a visible activity, so it is skipped when paused or finishing;
                // the blank page still stays.
                if (resumed && !Custompage954240.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Custompage954240.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the stored home page, which starts a fresh load and
                            // may fail into this handler again.
                            if (homeUrl != null) {
                                view.loadUrl(homeUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer callback adapted to the older one with an empty description; the URL
            // comparison there still decides whether anything happens.
            onReceivedError(view, error.getErrorCode(), "", request.getUrl().toString());
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null target is consumed so the WebView does not try to load it;
            // currentUrl records it as given.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }
            return handleUrlNavigation(view, Uri.parse(url));
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share one routing method, so link handling is the same on every API
            // level.
            return handleUrlNavigation(view, request.getUrl());
        }

        /**
         * Returns true once the activity starts. If no handler exists, it shows the given message
         * (unless the id is 0) and returns false. Callers in this file ignore the result.
         */
        private boolean startActionIntent(String action, Uri uri, int errorMessageResourceId) {
            this.currentUrl = uri.toString();
            try {
                Custompage954240.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception exception) {
                if (errorMessageResourceId != 0) {
                    Toast.makeText(Custompage954240.this.getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return false;
        }

        /**
         * Like startActionIntent but builds the intent through IntentUtils for the scheme and
         * always shows the generic "no app" message on failure.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.currentUrl = uri.toString();
            try {
                Custompage954240.this.startActivity(IntentUtils.buildIntent(uri, scheme));
                return true;
            } catch (Exception exception) {
                Toast.makeText(Custompage954240.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true stops the WebView from loading the URL and returning false lets it load.
         * Checks run in a fixed order: app links, then the tel, sms, mailto, geo, market and
         * vnd.youtube schemes, then the external-handler branch, then the asset root, then
         * about:blank replay, then the default. A scheme matched earlier never reaches a later
         * check.
         */
        private boolean handleUrlNavigation(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed, even when opening fails; the failure only produces a
            // toast.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage954240.this, uri)) {
                    Toast.makeText(Custompage954240.this.getApplicationContext(),
                            Custompage954240.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in rather than placing a call.
            if ("tel".equals(scheme)) {
                startActionIntent("android.intent.action.DIAL", UriIntents.applyFlags(UriChecks.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // Reached for sms links only when useExternalHandler is false; when it is true, they
            // fall through to the external-handler branch below.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriIntents.applyFlags(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriIntents.applyFlags(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriIntents.applyFlags(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriIntents.applyFlags(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriIntents.applyFlags(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // Links that UriChecks says belong in the WebView load normally. Others are converted
            // and sent to a browser, with a toast if none exists. Any other exception skips to the
            // failure reporting below.
            if (useExternalHandler) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        this.currentUrl = url;
                        return false;
                    }
                    externalUri = UriIntents.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage954240.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // fall back to reporting the failure below
                }
                // Picks the address shown in the failure toast: the original for WebView links,
                // the converted one if conversion succeeded, otherwise the original.
                if (UriChecks.shouldLoadInWebView(uri)) {
                    Toast.makeText(Custompage954240.this.getApplicationContext(),
                            Custompage954240.this.getString(R.string.failed_to_open_url,
                                    UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Custompage954240.this.getApplicationContext(),
                            Custompage954240.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)),
                            Toast.LENGTH_SHORT).show();
                    this.currentUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Custompage954240.this.getApplicationContext(),
                            Custompage954240.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = url;
                return true;
            }
            // Reached only when useExternalHandler is false; the asset root is always loaded in
            // place.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank page replays the previous target. For example, a previous mailto: link is
            // routed through this method again, while a previous https: page is loaded directly
            // with loadUrl.
            if ("about:blank".equalsIgnoreCase(url)) {
                // replay the link that led to the blank page
                boolean reopenPrevious = false;
                Uri previousUri = Uri.parse(this.currentUrl);
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        reopenPrevious = true;
                    }
                }
                if (reopenPrevious) {
                    handleUrlNavigation(view, previousUri);
                } else {
                    view.loadUrl(this.currentUrl);
                }
                return true;
            }
            // Default case: remember the target and let the WebView load it.
            this.currentUrl = url;
            return false;
        }

        /**
         * Left empty, so resource loads get no extra handling.
         */
        @Override // android.webkit.WebViewClient
        public void onLoadResource(WebView view, String url) {
        }

        @Override // android.webkit.WebViewClient
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegates to the default, so every request goes to the network as usual.
            return super.shouldInterceptRequest(view, url);
        }

        @Override // android.webkit.WebViewClient
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // Takes the crashed WebView out of the layout, destroys it and clears the field, so
            // later null checks skip it. Returning true keeps the app process alive.
            if (Custompage954240.this.webView != null) {
                ((ViewGroup) Custompage954240.this.webView.getParent()).removeView(Custompage954240.this.webView);
                Custompage954240.this.webView.destroy();
                Custompage954240.this.webView = null;
            }
            return true;
        }
    }

    /**
     * Asks the shared checker with the fixed "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The WebView is resumed by method name through reflection, so a missing method is silently
     * skipped. Cookie sync starts, and resumed enables the error dialog.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Mirrors onResume: pauses the WebView, stops cookie syncing and blocks the error dialog while
     * the activity is not in front.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * CookieSyncManager.createInstance must run before any getInstance call, as in onResume and
     * onPageFinished. The view lookup relies on the webview_main layout already being set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        setToolbarTitle(R.string.Custompage954240_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new com.mivorio.dev58853.app253616.Custompage954240.ChromeClient());
        // Geolocation must be switched on in the settings for the WebView to call ChromeClient's
        // prompt at all.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Both clients are attached before any loadUrl call in this method, so the first
        // navigation is already routed and tracked.
        webView.setWebViewClient(new com.mivorio.dev58853.app253616.Custompage954240.PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives in the app's own databases folder under its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The same flag turns on zoom, overview mode and wide viewport together. On-screen zoom
        // buttons stay hidden, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that views its MIME type. If none exists, the URL opens
        // in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override // android.webkit.DownloadListener
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage954240.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Custompage954240.this.webView.getContext(), url);
                }
            }
        });
        String pagetoNavigateTo = "";
        Intent intent = getIntent();
        if (intent != null) {
            pagetoNavigateTo = intent.getStringExtra("com.mivorio.dev58853.app253616.NAVIGATION_PAGE");
        }
        if (pagetoNavigateTo == null || pagetoNavigateTo.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage954240_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Custompage954240" + pagetoNavigateTo;
            if (isInsideAssetFolder(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage954240_webview_content));
            }
        }
        // The content ad is requested once the page load has been started.
        com.mivorio.dev58853.app253616.AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.mivorio.dev58853.app253616.AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Code 1 is the geolocation request from ChromeClient. Access is granted only if the result
     * array is non-empty and every entry is granted; an empty array from a cancelled request
     * counts as a denial. With no pending callback, the result goes to the superclass.
     */
    @Override  // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {
                    boolean permissionGranted = false;

                    if(grantResults.length > 0) {
                        permissionGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }

                    }

                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The WebView state goes into the same bundle that onCreate restores when no page extra is
     * given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    /**
     * Returning true consumes the key, so the activity stays open while WebView history remains.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, WebView history is walked before the activity handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fixed category and localized title used for analytics reporting.
     */
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage954240_activity_title);
    }

    /**
     * Repeats the content ad request that onCreate made, for a delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        com.mivorio.dev58853.app253616.AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.mivorio.dev58853.app253616.AdConfig.AdPlacement.CONTENT);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the refresh item for the page callbacks. If a load started before the menu existed,
     * its indicator is expanded now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh loads homeUrl instead of reloading, so after an error has swapped in about:blank the
     * real page comes back. reload is only used when no home page was recorded.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    if (this.homeUrl != null) {
                        this.webView.loadUrl(this.homeUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rejects any path segment that contains ".." once split on backslashes and trimmed. For
     * example, "/a/../b" and "/a\..\b" both return false, while "/a/b.html" returns true.
     */
    private static boolean isInsideAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("\\\\")) {
                if (part.trim().equals("..")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds a public no-argument WebView method by name and calls it. Lookup and call failures are
     * swallowed, and nothing happens while the view is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Class names of possible parent activities, read from an array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does nothing until the menu exists, which is why onCreateOptionsMenu checks pageLoading
     * again.
     */
    protected final void showLoadingState() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Supplies the layout that must contain webView1 and contentAdLayout for onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
