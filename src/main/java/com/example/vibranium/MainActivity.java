/*
 * Hosts a full-screen WebView that keeps link navigation inside one web host and its subdomains,
 * with a bottom bar that loads three fixed pages, a splash overlay removed after the first
 * successful page, and an offline overlay that can be tapped to retry the home page. Navigation,
 * error callbacks and the retry tap all consult isOnline, then show or hide the offline overlay
 * and a rate-limited toast. Shared flags tie these together: hasLoadedPage decides whether offline
 * events cover the page, mainFrameLoadFailed lets onPageFinished tell a failed load from a good
 * one, and isTryingToLoadAfterOffline pairs a retry with a four-second timeout.
 */
package com.example.vibranium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private BottomNavigationView bottomNav;
    /**
     * Non-null only while the page shows a fullscreen view; the back handler checks it to leave
     * fullscreen before navigating back.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private WebChromeClient webChromeClient;

    private View splashOverlay;
    private View offlineOverlay;

    /**
     * All three pages sit on ALLOWED_DOMAIN, so they pass isAllowedHost.
     */
    private final String HOME_URL = "https://learnhub.example/";
    private final String COURSES_URL = "https://learnhub.example/courses/";
    private final String ACCOUNT_URL = "https://learnhub.example/user-account/";

    private final String ALLOWED_DOMAIN = "learnhub.example";

    /**
     * Starting at 0 means the first toast always passes the 1500 ms throttle.
     */
    private long lastNoInternetToastTime = 0;
    private boolean hasLoadedPage = false;
    /**
     * True from a retry tap until onPageFinished or the timeout clears it; while true, further
     * taps are ignored.
     */
    private boolean isTryingToLoadAfterOffline = false;
    /**
     * Set by the int-code onReceivedError overload and consumed by the next onPageFinished.
     */
    private boolean mainFrameLoadFailed = false;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread where it touches
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable loadTimeoutRunnable;

    /**
     * Assumed online until onCreate reads the real state, so the receiver only reacts to a
     * true-to-false change.
     */
    private boolean lastOnlineState = true;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Online to offline shows the toast once; offline to offline shows nothing; offline to
            // online only records the new state.
            boolean currentOnline = isOnline();

            if (!currentOnline && lastOnlineState) {
                showNoInternetTopBanner();
            }

            lastOnlineState = currentOnline;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
        );

        setContentView(R.layout.activity_main);

        // Called here and again on resume, configuration change and fullscreen changes, because
        // the bars can reappear after each of these.
        hideSystemBars();

        webView = findViewById(R.id.myWebView);
        bottomNav = findViewById(R.id.bottomNav);

        splashOverlay = findViewById(R.id.splashOverlay);
        offlineOverlay = findViewById(R.id.offlineOverlay);

        // Stays visible until the first onPageFinished that is not a failed load.
        splashOverlay.setVisibility(View.VISIBLE);

        offlineOverlay.setVisibility(View.GONE);
        offlineOverlay.setOnClickListener(v -> tryOpenHomeFromOffline());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        String currentUA = settings.getUserAgentString();
        // Appends a suffix to the default user-agent string, keeping the rest unchanged.
        settings.setUserAgentString(currentUA + " VibraniumApp");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The page's fullscreen view replaces the WebView and bottom bar by being added to
                // the activity's content root.
                customView = view;
                customViewCallback = callback;

                webView.setVisibility(View.GONE);
                bottomNav.setVisibility(View.GONE);

                FrameLayout contentView = findViewById(android.R.id.content);
                contentView.addView(customView);

                hideSystemBars();
            }

            @Override
            public void onHideCustomView() {
                // Guards against a second hide, such as one from the back handler after the page
                // already left fullscreen.
                if (customView == null) {
                    return;
                }

                FrameLayout contentView = findViewById(android.R.id.content);
                contentView.removeView(customView);
                customView = null;

                webView.setVisibility(View.VISIBLE);
                bottomNav.setVisibility(View.VISIBLE);

                // Tells the WebView that fullscreen has ended.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }

                hideSystemBars();
            }
        };

        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                if (!isOnline()) {
                    if (!hasLoadedPage) {
                        showOfflineOverlay();
                    }
                    showNoInternetTopBanner();
                    return true;
                }

                if (isAllowedHost(uri.getHost())) {
                    hideOfflineOverlay();
                    return false;
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                if (!isOnline()) {
                    if (!hasLoadedPage) {
                        showOfflineOverlay();
                    }
                    showNoInternetTopBanner();
                    return true;
                }

                if (isAllowedHost(uri.getHost())) {
                    hideOfflineOverlay();
                    return false;
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only main-frame errors react; failed images or scripts leave the page alone.
                // Online main-frame errors show the overlay even over a loaded page, and this
                // overload does not set mainFrameLoadFailed.
                if (request != null && request.isForMainFrame()) {
                    if (!isOnline()) {
                        if (!hasLoadedPage) {
                            showOfflineOverlay();
                        }
                        showNoInternetTopBanner();
                        return;
                    }

                    showOfflineOverlay();
                    showNoInternetTopBanner();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mainFrameLoadFailed = true;

                if (!isOnline()) {
                    if (!hasLoadedPage) {
                        showOfflineOverlay();
                    }
                    showNoInternetTopBanner();
                    return;
                }

                showOfflineOverlay();
                showNoInternetTopBanner();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The platform also finishes a failed main-frame load, showing its error page: the
                // overlay that the error showed stays, and a pending retry ends as failed.
                if (mainFrameLoadFailed) {
                    mainFrameLoadFailed = false;
                    isTryingToLoadAfterOffline = false;
                    cancelLoadTimeout();
                    return;
                }

                // Set on the first successful load and never cleared, so from then on errors and
                // offline navigations leave the last page visible instead of covering it with the
                // overlay.
                hasLoadedPage = true;

                if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
                    splashOverlay.setVisibility(View.GONE);
                }

                // A retry that finished cancels its pending timeout so the overlay does not
                // reappear later.
                if (isTryingToLoadAfterOffline) {
                    isTryingToLoadAfterOffline = false;
                    cancelLoadTimeout();
                    hideOfflineOverlay();
                    return;
                }

                if (isOnline()) {
                    hideOfflineOverlay();
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            // The body is empty, so download requests start nothing.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            }
        });

        // Long presses are consumed, so no selection or context menu appears and no haptic
        // feedback plays.
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        // On each touch-down focus is cleared and requested again; returning false leaves the
        // touch to the WebView's own handling.
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                webView.clearFocus();
                webView.requestFocus();
            }
            return false;
        });

        // Returning true marks the item selected; an unknown id returns false and the selection
        // stays as it was.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();

            if (id == R.id.nav_home) {
                safeLoadUrl(HOME_URL);
                return true;
            } else if (id == R.id.nav_courses) {
                safeLoadUrl(COURSES_URL);
                return true;
            } else if (id == R.id.nav_account) {
                safeLoadUrl(ACCOUNT_URL);
                return true;
            }

            return false;
        });

        safeLoadUrl(HOME_URL);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first leaves fullscreen, then walks WebView history, and only with no
                // history left closes the activity.
                if (customView != null) {
                    webChromeClient.onHideCustomView();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Read last so the first broadcast compares against the state at startup.
        lastOnlineState = isOnline();
    }

    private void tryOpenHomeFromOffline() {
        // Ignores repeat taps while a retry is pending; offline taps only show the toast and the
        // overlay stays.
        if (isTryingToLoadAfterOffline) {
            return;
        }

        if (!isOnline()) {
            showNoInternetTopBanner();
            return;
        }

        isTryingToLoadAfterOffline = true;
        hideOfflineOverlay();
        // Connectivity was just checked, so this calls loadUrl directly instead of safeLoadUrl.
        webView.loadUrl(HOME_URL);

        startLoadTimeout();
    }

    private void startLoadTimeout() {
        // Only one timeout is ever pending; starting a new one drops the old runnable.
        cancelLoadTimeout();

        // Example: tap at 0 ms, page finishes at 2500 ms, and onPageFinished clears the flag and
        // cancels this; if nothing finishes by 4000 ms, the flag is cleared and the overlay
        // returns.
        loadTimeoutRunnable = () -> {
            if (isTryingToLoadAfterOffline) {
                isTryingToLoadAfterOffline = false;
                showOfflineOverlay();
                showNoInternetTopBanner();
            }
        };

        handler.postDelayed(loadTimeoutRunnable, 4000);
    }

    private void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            handler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }

    /**
     * Used for every fixed page; offline, nothing loads and the overlay and toast show instead.
     */
    private void safeLoadUrl(String url) {
        if (isOnline()) {
            hideOfflineOverlay();
            webView.loadUrl(url);
        } else {
            showOfflineOverlay();
            showNoInternetTopBanner();
        }
    }

    private boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(ALLOWED_DOMAIN) || h.endsWith("." + ALLOWED_DOMAIN);
    }

    private void showOfflineOverlay() {
        if (offlineOverlay != null) {
            offlineOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideOfflineOverlay() {
        if (offlineOverlay != null) {
            offlineOverlay.setVisibility(View.GONE);
        }
    }

    private void showNoInternetTopBanner() {
        long now = System.currentTimeMillis();

        // Example: calls at 0, 1000 and 1600 ms show toasts at 0 and 1600 ms only.
        if (now - lastNoInternetToastTime < 1500) {
            return;
        }

        lastNoInternetToastTime = now;

        Toast toast = Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT);
        // Places the toast across the top, 80 pixels down.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 80);
        toast.show();
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        // With no connectivity service or no active network the device counts as offline.
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        // Needs both INTERNET and VALIDATED, so a connected network that has not passed
        // validation, such as one behind a sign-in portal, counts as offline.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void hideSystemBars() {
        // Draws content under the system bar areas, then hides both bars; a swipe shows them
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemBars();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is live only between onStart and onStop, so connectivity changes while
        // stopped produce no toast.
        registerReceiver(
                networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any exception from unregistering is swallowed so onStop always completes.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }
    }
}
