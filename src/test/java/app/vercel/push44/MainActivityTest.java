/*
 * Robolectric tests that run MainActivity on SDK 34 and observe it through shadows rather than a
 * real web engine. The ShadowWebView records URLs, reloads and back navigations, and it exposes
 * the clients and download listener the activity installed. The tests call those directly to
 * simulate progress, page finish and errors. Connectivity is set on the shadow ConnectivityManager
 * before start(), because onCreate decides on its first load at creation. Helper methods build
 * fake requests, send touch gestures and check which of the offline screen and the swipe layout is
 * visible.
 */
package app.vercel.push44;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34)
public class MainActivityTest {

    /**
     * setupActivity drives the activity through create, start and resume, so onCreate's
     * load-or-offline decision has already run when it returns.
     */
    private static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static ShadowWebView webViewOf(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo; offline sets the active network to null,
        // which isOnline treats as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /**
     * A dynamic proxy whose every method returns mainFrame; this is enough because onReceivedError
     * only calls isForMainFrame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event uses x = 100, no meta state, and a down time equal to its event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    /**
     * Checks both views together, mirroring showOffline, which always sets them to opposite
     * visibilities.
     */
    private static void assertOffline(MainActivity activity, boolean offline) {
        assertEquals(offline ? View.VISIBLE : View.GONE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(offline ? View.GONE : View.VISIBLE,
                activity.findViewById(R.id.swipeRefreshLayout).getVisibility());
    }

    private static void assertLatestToast(MainActivity activity, int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLoadsWebAppWithOfflineScreenHidden() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://push44.vercel.app", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertOffline(activity, false);
    }

    @Test
    public void progressBarShowsLoadingAndHidesWhenLoaded() {
        MainActivity activity = start();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        WebView webView = activity.findViewById(R.id.webView);
        // The chrome client is called directly because no real page loads under Robolectric.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void pullDownReloadsAndPageFinishedStopsSpinner() throws Exception {
        MainActivity activity = start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        touch(swipe, MotionEvent.ACTION_DOWN, 50);
        // Moves from y = 50 to y = 450 in 30-pixel steps (60, 90 … 450), a 400-pixel pull; the
        // reload assertion below depends on that distance triggering a refresh.
        for (int y = 60; y <= 450; y += 30) {
            touch(swipe, MotionEvent.ACTION_MOVE, y);
        }
        touch(swipe, MotionEvent.ACTION_UP, 450);
        // Robolectric draws nothing, so it never ends the spinner's animation as a device's draw pass does.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The reload count is checked only after this call, because the layout passes the refresh
        // to its listener once the spinner's animation ends.
        animationEnd.invoke(swipe.getChildAt(1)); // the spinner, beside the web view
        assertEquals(1, webViewOf(activity).getReloadInvocations());
        assertTrue(swipe.isRefreshing());

        WebView webView = activity.findViewById(R.id.webView);
        // The URL argument is arbitrary because onPageFinished ignores it.
        webViewOf(activity).getWebViewClient().onPageFinished(webView, MainActivity.APP_URL);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void offlineStartShowsOfflineScreenAndLoadsNothing() {
        // Has to come before start(), because onCreate reads connectivity only once.
        setOnline(false);
        MainActivity activity = start();
        assertOffline(activity, true);
        assertNull(webViewOf(activity).getLastLoadedUrl());
    }

    @Test
    public void onlyMainFrameErrorShowsOfflineScreen() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        // A null error works here because the handler reads only the request.
        webViewOf(activity).getWebViewClient().onReceivedError(webView, request(false), null);
        assertOffline(activity, false);
        webViewOf(activity).getWebViewClient().onReceivedError(webView, request(true), null);
        assertOffline(activity, true);
    }

    @Test
    public void retryKeepsOfflineScreenUntilNetworkIsBack() {
        setOnline(false);
        MainActivity activity = start();
        View retry = activity.findViewById(R.id.btnRetry);
        // While offline, retry returns at once, leaving the screen shown and nothing loaded.
        retry.performClick();
        assertOffline(activity, true);
        assertNull(webViewOf(activity).getLastLoadedUrl());

        setOnline(true);
        // Nothing was loaded at start, so getUrl() is null and retry makes a full load of APP_URL
        // rather than a reload.
        retry.performClick();
        assertOffline(activity, false);
        assertEquals(MainActivity.APP_URL, webViewOf(activity).getLastLoadedUrl());
    }

    @Test
    public void downloadIsEnqueuedWithGuessedFileName() {
        MainActivity activity = start();
        String url = "https://push44.vercel.app/files/report.pdf";
        webViewOf(activity).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment; filename=\"notes.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals("notes.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/notes.pdf"));
        assertLatestToast(activity, R.string.download_started);
    }

    @Test
    public void downloadCompletionToasts() {
        MainActivity activity = start();
        // The broadcast is delivered on the main looper, so idling it is what makes onReceive run
        // before the toast check.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertLatestToast(activity, R.string.download_completed);
    }

    @Test
    public void backGoesBackInWebHistory() {
        MainActivity activity = start();
        // Two history entries give the web view a page to go back to, so canGoBack is true and the
        // activity must not finish.
        webViewOf(activity).pushEntryToHistory("https://push44.vercel.app/page");
        webViewOf(activity).pushEntryToHistory("https://push44.vercel.app/other");
        activity.onBackPressed();
        assertEquals(1, webViewOf(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnFirstPageExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertLatestToast(activity, R.string.press_again_to_exit);
        assertFalse(activity.isFinishing());

        // Waiting 2100 ms runs the reset posted with a 2000 ms delay, so the next press counts as
        // a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Clears the earlier toast, so the next assertion can only pass on a newly shown one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertLatestToast(activity, R.string.press_again_to_exit);
        assertFalse(activity.isFinishing());

        // This press comes within the window opened by the previous one, so it reaches
        // super.onBackPressed and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
