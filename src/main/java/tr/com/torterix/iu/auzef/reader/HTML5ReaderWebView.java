package tr.com.torterix.iu.auzef.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import tr.com.torterix.iu.auzef.R;

/**
 * The WebView of the book reader, shown in its own layout with the loading area (RLLoading) over
 * it until the page has loaded and the warning area (RLWarning) hidden.
 */
public class HTML5ReaderWebView extends WebView {
    private final View layout;
    public RelativeLayout RLWarning;

    public HTML5ReaderWebView(Context context) {
        super(context);
        layout = LayoutInflater.from(context).inflate(R.layout.html5_reader, null);
        ((ViewGroup) layout).addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RLWarning = layout.findViewById(R.id.RLWarning);
        applyReaderSettings(getSettings());
    }

    /**
     * What a book's pages need of their WebView: scripts, DOM storage and access to the downloaded
     * files, also from pages opened as files. Faz2Main's pages use it too.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static void applyReaderSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
    }

    public View getLayout() {
        return layout;
    }
}
