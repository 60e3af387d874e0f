/*
 * Robolectric tests that drive MainActivity through its WebView client callbacks, bottom
 * navigation, offline overlay, toast banner, fullscreen video and back handling, checking view
 * visibility, the last loaded URL and the toast count after each step. Each test first calls
 * launch, which fakes connectivity before the activity is set up so that startup sees the chosen
 * state. setOnline can then flip that state mid-test. The shadow WebView records loads instead of
 * fetching, and delayed work runs only when a test advances the paused main looper with idle.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Loads are compared to this exactly, trailing slash included.
     */
    private static final String HOME = "https://learnhub.example/";
    private static final String BANNER = "No internet connection";

    /**
     * Set by launch. JUnit builds a fresh test instance per method, so no state leaks between
     * tests.
     */
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Uses the launcher intent so that getIntent carries the LAUNCHER category checked in the
     * first test. setOnline must run after get(), which supplies the activity for its system
     * service, and before setup(), which runs the lifecycle, so startup reads the faked
     * connectivity.
     */
    private void launch(boolean online) {
        Intent launcherIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.vibranium");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent);
        activity = controller.get();
        setOnline(online);
        controller.setup();
        webView = activity.findViewById(R.id.myWebView);
        // Read only after setup, because the activity installs its client during setup.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Online adds INTERNET and VALIDATED. Offline leaves the capability set empty. Either way the
     * set is bound to the active network that the activity queries.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Null when nothing has been loaded, which the offline-start tests rely on.
     */
    private String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Moves the paused looper clock forward, running every posted task that falls due within the
     * window. idle(0) runs only what is already due, such as a delivered broadcast.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The banner's throttle reads the wall clock, which Robolectric does not advance.
    private static void waitPastBannerThrottle() throws InterruptedException {
        // Each call adds 1.6 s of real time to the run.
        Thread.sleep(1600);
    }

    /**
     * A minimal request for the request-based overloads. mainFrame separates page loads from
     * subresources, which the activity treats differently.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Used as a generic main-frame failure. No assertion depends on the description text.
     */
    private static final WebResourceError HOST_LOOKUP_ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void startOnlineLoadsHomeInLockedDownWebViewAndFirstPageHidesSplash() {
        launch(true);

        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        // FLAG_SECURE is one bit in the window flags, so it is tested with a mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The leading space shows the marker is appended to the default agent, not set as a
        // replacement.
        assertTrue(settings.getUserAgentString().endsWith(" VibraniumApp"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(HOME, loadedUrl());
        // The splash stays until the first onPageFinished.
        assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
        assertEquals(View.GONE, visibility(R.id.offlineOverlay));

        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
    }

    @Test
    public void offlineStartShowsOverlayAndThrottledBannerAndTapOnlyRepeatsBanner() throws Exception {
        launch(false);

        assertNull(loadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.offlineOverlay));
        assertEquals(BANNER, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // This tap falls inside the throttle window, so the count stays at 1.
        activity.findViewById(R.id.offlineOverlay).performClick();
        assertEquals(1, ShadowToast.shownToastCount());

        waitPastBannerThrottle();
        // Past the window the tap repeats the banner. Still offline, so the overlay stays and
        // nothing loads.
        activity.findViewById(R.id.offlineOverlay).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, visibility(R.id.offlineOverlay));
        assertNull(loadedUrl());
    }

    @Test
    public void bottomNavigationLoadsEachSectionAndOfflineLoadsNothing() {
        launch(true);
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(3, nav.getMenu().size());

        nav.setSelectedItemId(R.id.nav_courses);
        assertEquals("https://learnhub.example/courses/", loadedUrl());
        nav.setSelectedItemId(R.id.nav_account);
        assertEquals("https://learnhub.example/user-account/", loadedUrl());
        nav.setSelectedItemId(R.id.nav_home);
        assertEquals(HOME, loadedUrl());

        // No page has finished in this test, so going offline still shows the overlay. The last
        // URL stays HOME because the courses tap loads nothing.
        setOnline(false);
        nav.setSelectedItemId(R.id.nav_courses);
        assertEquals(HOME, loadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.offlineOverlay));
        assertEquals(BANNER, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksStayInWebViewOnlyOnTheAllowedDomainInBothForms() {
        launch(true);

        // The mixed-case subdomain must stay in the WebView, so the host match ignores case and
        // accepts subdomains.
        for (String url : new String[] {HOME, "https://Courses.LearnHub.EXAMPLE/x"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
        }
        // true means the WebView does not load the link itself. The lookalike host only ends with
        // the domain text, and the mailto link only contains it, so neither may match.
        for (String url : new String[] {"https://evillearnhub.example/", "https://other.example/", "mailto:a@learnhub.example"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
        }
    }

    @Test
    public void offlineNavigationIsCancelledAndOverlayShowsOnlyBeforeFirstPage() {
        launch(true);
        setOnline(false);

        // Offline, a main-frame navigation is cancelled, and before any page has loaded the
        // overlay also appears.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(HOME, true)));
        assertEquals(View.VISIBLE, visibility(R.id.offlineOverlay));
        assertEquals(BANNER, ShadowToast.getTextOfLatestToast());

        setOnline(true);
        // Back online, this finish hides the overlay and marks the first page as loaded.
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, visibility(R.id.offlineOverlay));

        setOnline(false);
        // After a first page, offline navigation is still cancelled, but the overlay stays hidden.
        assertTrue(client.shouldOverrideUrlLoading(webView, HOME));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(HOME, true)));
        assertEquals(View.GONE, visibility(R.id.offlineOverlay));
    }

    @Test
    public void mainFrameErrorsShowOverlayUnlessOfflineAfterAPageAndSubresourceErrorsAreIgnored() {
        launch(true);

        // The platform finishes a failed load too; its error page must not replace the overlay.
        client.onReceivedError(webView, request(HOME, true), HOST_LOOKUP_ERROR);
        client.onPageFinished(webView, HOME);
        // The splash also stays, since a failed load does not count as the first page.
        assertEquals(View.VISIBLE, visibility(R.id.offlineOverlay));
        assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
        assertEquals(BANNER, ShadowToast.getTextOfLatestToast());

        // A finish with no error before it counts as success and hides the overlay.
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, visibility(R.id.offlineOverlay));
        client.onReceivedError(webView, request(HOME + "logo.png", false), HOST_LOOKUP_ERROR);
        assertEquals(View.GONE, visibility(R.id.offlineOverlay));
        assertEquals(1, ShadowToast.shownToastCount());

        setOnline(false);
        // Offline after a page has loaded, a main-frame error leaves the overlay hidden.
        client.onReceivedError(webView, request(HOME, true), HOST_LOOKUP_ERROR);
        assertEquals(View.GONE, visibility(R.id.offlineOverlay));
    }

    @Test
    public void retryFromOverlayLoadsHomeIgnoresRepeatTapsAndTimesOutUnlessPageFinishes() {
        launch(false);
        View overlay = activity.findViewById(R.id.offlineOverlay);
        // The app starts offline with the overlay up, then connectivity returns before the tap.
        setOnline(true);

        // A tap hides the overlay and loads HOME at once, starting the retry timeout.
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(HOME, loadedUrl());

        // A second tap while the retry is pending must not restart its 4000 ms timeout.
        idle(3000);
        overlay.performClick();
        // Trace: the first tap at 0 ms arms the timeout, and the tap at 3000 ms is ignored, so the
        // timeout fires at 4000 ms and the overlay returns. Had the tap restarted it, the overlay
        // would still be hidden here.
        idle(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        overlay.performClick();
        // A finished page cancels the pending timeout, so 4000 ms later the overlay is still
        // hidden.
        client.onPageFinished(webView, HOME);
        idle(4000);
        assertEquals(View.GONE, overlay.getVisibility());

        // A retry that fails keeps the overlay up, and the next tap retries at once.
        overlay.performClick();
        client.onReceivedError(webView, request(HOME, true), HOST_LOOKUP_ERROR);
        // A finish that follows an error is not a success, so the timeout-free path keeps the
        // overlay up.
        client.onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void connectivityBroadcastShowsBannerOnlyWhenGoingOffline() throws Exception {
        launch(true);
        setOnline(false);

        // CONNECTIVITY_ACTION goes to the activity's receiver. idle(0) delivers it on the main
        // looper.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals(BANNER, ShadowToast.getTextOfLatestToast());

        waitPastBannerThrottle();
        // Still offline and past the throttle, a second broadcast adds no toast, so the banner
        // marks only the change to offline. Launching online showed none, hence a count of 1.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void fullscreenVideoReplacesWebViewAndBottomBarUntilHidden() {
        launch(true);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // Held in an array so the lambda can write to it.
        boolean[] callbackTold = {false};

        chrome.onShowCustomView(video, () -> callbackTold[0] = true);
        // The video view is added straight to the content root.
        assertSame(activity.findViewById(android.R.id.content), video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, visibility(R.id.bottomNav));

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.bottomNav));
        // Hiding the custom view must invoke the callback passed to onShowCustomView.
        assertTrue(callbackTold[0]);
    }

    @Test
    public void backLeavesFullscreenThenGoesBackInHistoryThenFinishes() {
        launch(true);
        View video = new View(activity);
        // Enters fullscreen with a no-op callback, so the first back press has a video to dismiss.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        shadowOf(webView).setCanGoBack(true);

        // The first back press only leaves fullscreen. No history navigation happens.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // With history available, back calls goBack and the activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // With no history left, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
