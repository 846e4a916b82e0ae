/*
 * Hosts a single web app in a WebView and adds the native pieces around it: a loading bar,
 * pull-to-refresh, an offline screen with a retry button, downloads through the system
 * DownloadManager, and back-button handling. onCreate wires every listener and registers a
 * download-complete receiver, which onDestroy unregisters. It then loads APP_URL, or shows the
 * offline screen if there is no connection. The offline screen and the swipe layout holding the
 * web view are shown one at a time through showOffline. A first back press with no web history
 * only arms exitPressedOnce, so leaving takes a second press.
 */
package app.vercel.push44;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {
    /**
     * Package-private so the tests can compare loaded URLs against it.
     */
    static final String APP_URL = "https://push44.vercel.app";
    private static final long EXIT_INTERVAL_MS = 2000;

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View errorView;
    /**
     * Set by a back press on the first page and cleared by a task posted EXIT_INTERVAL_MS later,
     * so only a second press inside that window reaches super.onBackPressed.
     */
    private boolean exitPressedOnce;

    /**
     * Shows a toast for each ACTION_DOWNLOAD_COMPLETE broadcast it receives, without reading the
     * download id from the intent.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.download_completed, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        errorView = findViewById(R.id.errorView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the spinner started by a pull; it runs after every page load, including
                // ones not started by a pull.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources such as images or scripts are ignored, so one failed
                // asset does not hide a page that otherwise loaded.
                if (request.isForMainFrame()) {
                    showOffline(true);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // A value of 40 shows the bar at 40; the bar disappears once the value reaches
                // 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // The method reference fits DownloadListener.onDownloadStart, whose five parameters
        // startDownload takes in the same order.
        webView.setDownloadListener(this::startDownload);

        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(webView::reload);
        findViewById(R.id.btnRetry).setOnClickListener(v -> retry());

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The broadcast comes from the system download service rather than this app, so the
        // receiver is registered as exported; the overload that takes flags only exists from API
        // 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadCompleteReceiver, filter);
        }

        // When offline here, nothing is loaded and webView.getUrl() stays null, which retry uses
        // to pick a first load over a reload.
        if (isOnline()) {
            webView.loadUrl(APP_URL);
        } else {
            showOffline(true);
        }
    }

    private boolean isOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // There may be no active network, in which case getActiveNetworkInfo returns null; that
        // counts as offline.
        return network != null && network.isConnected();
    }

    private void showOffline(boolean offline) {
        errorView.setVisibility(offline ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.setVisibility(offline ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing while still offline, so the offline screen stays up. Once online, it hides the
     * screen and either makes the first load, if a start while offline never loaded anything, or
     * reloads the current page.
     */
    private void retry() {
        if (!isOnline()) {
            return;
        }
        showOffline(false);
        if (webView.getUrl() == null) {
            webView.loadUrl(APP_URL);
        } else {
            webView.reload();
        }
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType,
                               long contentLength) {
        // A filename in Content-Disposition takes precedence over the URL. For example,
        // ".../report.pdf" with attachment; filename="notes.pdf" gives "notes.pdf", which becomes
        // both the title and the file name under Downloads.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // The WebView's cookies and user agent are copied onto the request, so the download
        // manager fetches the file with the same session the page used.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        // This toast only means the request was queued; completion is reported by
        // downloadCompleteReceiver.
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (exitPressedOnce) {
            super.onBackPressed();
        } else {
            exitPressedOnce = true;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            webView.postDelayed(() -> exitPressedOnce = false, EXIT_INTERVAL_MS);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(downloadCompleteReceiver);
        super.onDestroy();
    }
}
