/*
 * Shows a web page in a WebView. The address comes from the URL_TO_GO extra, or a default portal
 * address is used when that extra is absent. A progress bar is hidden when a page finishes
 * loading. A failed main-page load blanks the view, clears the cache and shows the RLWarning
 * layout. The back control blanks the page before leaving, and leaving plays a slide-out
 * animation.
 */
package tr.com.torterix.iu.auzef.activities;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;

public class WebsiteActivity extends Activity {

    private WebView webView;
    /**
     * A warning layout that becomes visible only through receivedError.
     */
    protected RelativeLayout RLWarning;

    /**
     * The extra key under which callers pass the address to open.
     */
    public static final String URL_TO_GO = "URL_TO_GO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

        final ProgressBar prgWeb = findViewById(R.id.prgWeb);
        webView = findViewById(R.id.webView);

        RLWarning = findViewById(R.id.RLWarning);

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getPackageResourcePath());
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);

        // The extra must exist and be non-null; otherwise the default address loads.
        if(getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().getString(URL_TO_GO, null) != null) {
            String url = getIntent().getExtras().getString(URL_TO_GO);

            if(!url.startsWith("http")) {
                url = "http://" + url;
            }

            webView.loadUrl(url);
        } else {
            webView.loadUrl("http://portal.example");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                prgWeb.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            // The older callback reports every failure directly to receivedError.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                receivedError();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // a failed image or script leaves the page; only the page itself failing blanks it
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                            request.getUrl().toString());
            }

            // HTTP error responses such as a 404 do not show the warning, because this override
            // does nothing.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
            }
        });

        findViewById(R.id.RLBack).setOnClickListener(view -> {
            // Loading a blank page first stops the current page before the activity goes back.
            webView.loadUrl("about:blank");
            onBackPressed();
        });
        IUApplication.getInstance().setStatusBarColor(this);
    }

    /**
     * Replaces the failed page with a blank one and shows the warning. clearCache(true) also
     * removes disk-cached files.
     */
    public void receivedError() {
        webView.loadUrl("about:blank");
        webView.clearCache(true);

        RLWarning.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses no enter animation for the screen being revealed and slides this screen out to the
        // right.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

}
