/*
 * Displays the URL passed under HTML5_URL in a WebView with JavaScript, DOM storage, file access
 * and multiple windows enabled, and closes the screen from a back area.
 */
package tr.com.torterix.iu.auzef.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;

public class InnerLinkActivity extends Activity{
	private WebView webView;
	private RelativeLayout RLBack;
	public static final String HTML5_URL = "html5_url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_innerlink);

		webView = findViewById(R.id.webView1);
		RLBack = findViewById(R.id.RLBack);

		onClickButtons();
		initHtmlRenderer();
		IUApplication.getInstance().setStatusBarColor(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initHtmlRenderer(){

		// Started without extras, getExtras() returns null and this line throws.
		String html5_url = getIntent().getExtras().getString(HTML5_URL);
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Non-http(s) links return false so the WebView handles them itself; http and
				// https links are loaded in this same view.
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					return false;
				view.loadUrl(url);
				return true;
			}
		});

		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setSupportMultipleWindows(true);
		
		webView.loadUrl(html5_url);
		
	}

	public void onClickButtons(){
		RLBack.setOnClickListener(view -> {
            // Loads an empty URL into the view just before the activity finishes.
            webView.loadUrl("");
            finish();
        });
	}

	@Override 
	public void onBackPressed(){
		super.onBackPressed();
	}

}
