/*
 * Ties a WebView to a page address that arrives through onShowedFragment, which may come before or
 * after onCreateView, so both places store or load it. Finished loads, links matching PAGE_LINK
 * and the HTML a page pushes through the INTERFACE bridge all go to the listener, and each is
 * dropped while no listener is set.
 */
package tr.com.torterix.iu.auzef.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IShowOrStopFragment;
import tr.com.torterix.iu.auzef.customcomponents.CustomViewPager;

/**
 * One page of a faz2 book in Faz2Main's pager: a WebView that loads the URL it is shown with and
 * reports the page's events to its listener.
 */
public class PageFragment extends Fragment implements IShowOrStopFragment {
    /**
     * Matches addresses ending in a numeric folder and index.html: ".../12/index.html" matches,
     * but ".../12/page.html" and ".../a12/index.html" do not.
     */
    private static final Pattern PAGE_LINK = Pattern.compile(".*/\\d+/index\\.html$");
    /**
     * Takes the text of the first title element, with attributes allowed, across line breaks and
     * in any case: "<TITLE id=t> Unit 3 </TITLE>" gives " Unit 3 ", which is trimmed later.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private OnFragmentListener onFragmentListener;
    private WebView webView;
    private String url;

    public static PageFragment create() {
        return new PageFragment();
    }

    public void setOnFragmentListener(OnFragmentListener onFragmentListener) {
        this.onFragmentListener = onFragmentListener;
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);
        webView = rootView.findViewById(R.id.pageWebView);
        HTML5ReaderWebView.applyReaderSettings(webView.getSettings());
        // Exposes processHTML to the page's scripts under the name INTERFACE.
        webView.addJavascriptInterface(this, "INTERFACE");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (onFragmentListener != null)
                    onFragmentListener.onLoadWebviewContent(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (onFragmentListener != null && PAGE_LINK.matcher(url).matches()) {
                    onFragmentListener.onOverrideUrlLoading(url);
                    // Returning true keeps the WebView from loading the link itself and leaves it
                    // to the listener; other links, or any link while no listener is set, load in
                    // place.
                    return true;
                }
                return false;
            }
        });
        // Loads an address stored by an onShowedFragment call that came before the view existed.
        if (url != null)
            webView.loadUrl(url);
        return rootView;
    }

    @Override
    public void onShowedFragment(Activity activity, String url, CustomViewPager viewPager, int currentFragmentId) {
        this.url = url;
        if (webView != null)
            webView.loadUrl(url);
    }

    @Override
    public void onStopFragment() {
        if (webView != null)
            webView.stopLoading();
    }

    /**
     * Called by the page with its HTML; reports the page's title and the address it was shown with.
     */
    @JavascriptInterface
    public void processHTML(String html) {
        Matcher matcher = TITLE.matcher(html);
        final String title = matcher.find() ? matcher.group(1).trim() : "";
        // JavascriptInterface methods run on a WebView background thread, so the listener is
        // called through post on the UI thread; url is read when the runnable runs.
        webView.post(() -> {
            if (onFragmentListener != null)
                onFragmentListener.onRunBookmarkTask(webView, title, url);
        });
    }

    public interface OnFragmentListener {
        void onShowOrHide(boolean show);

        void onLoadWebviewContent(WebView webView);

        void onRunBookmarkTask(WebView webView, String title, String currentUrl);

        void onOverrideUrlLoading(String url);
    }
}
