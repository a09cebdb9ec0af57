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

    @SuppressLint("SetJavaScriptEnabled")
    public HTML5ReaderWebView(Context context) {
        super(context);
        layout = LayoutInflater.from(context).inflate(R.layout.html5_reader, null);
        ((ViewGroup) layout).addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RLWarning = layout.findViewById(R.id.RLWarning);
        WebSettings settings = getSettings();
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
