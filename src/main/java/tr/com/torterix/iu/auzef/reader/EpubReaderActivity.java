package tr.com.torterix.iu.auzef.reader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.io.File;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.devutils.CompatibilityUtils;
import tr.com.torterix.iu.auzef.download.ReaderVersioner;
import tr.com.torterix.iu.auzef.pojo.Book;

public class EpubReaderActivity extends Activity {

	protected IUApplication application;
	protected int pageNo;
	private String readerVersion;
	private boolean isDownload = false;
	private Book book = null;
	private String absReaderPath;
	private String absDownloadPath;
	protected HTML5ReaderWebView html5ReaderWebView;
	protected long newsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		application = IUApplication.getInstance();

		newsId = getIntent().getExtras().getLong("NEWSID-TO-READ");

		// PAGE_NO is one-based and pageInd zero-based, so PAGE_NO 5 gives pageInd=4; a missing
		// extra gives -2, and since only pageNo >= 0 appends pageInd, the page then opens without
		// one.
		pageNo = getIntent().getExtras().getInt("PAGE_NO", -1) - 1;

		Gson gson = new Gson();
		book = gson.fromJson(getIntent().getExtras().getString("CURR_BOOK", null), Book.class);

		isDownload = getIntent().getExtras().getBoolean("IS_DOWNLOADED", false);

		readerVersion = new ReaderVersioner(application).generateReaderVersionOfBook(newsId);

		this.absReaderPath = application.getReadersFolder().getAbsolutePath();
		this.absDownloadPath = application.getDownloadFolder().getAbsolutePath();

		html5ReaderWebView = new HTML5ReaderWebView(this);
		View view = html5ReaderWebView.getLayout();
		setContentView(view);

		html5ReaderWebView.setWebViewClient(new ReaderWebClient());

		html5ReaderWebView.loadUrl(getUrlPath());

		application.setStatusBarColor(this);
	}

	private String getUrlPath() {
	    String urlPath4Local = "";

	    if(isDownload){
            // Shared-reader form: with newsId 42, version "&v=4" and pageNo 3 this is
            // ".../reader.html?dataPath=..%2F..%2F42&v=4&pageInd=3", as Uri.encode escapes the
            // slashes.
            urlPath4Local = absReaderPath + File.separator + readerVersion + File.separator + "reader.html?dataPath=" + Uri.encode("../../") + newsId
                    + getReaderVersion() + (pageNo >= 0 ? "&pageInd=" + pageNo : "");
            // reader.html has no query here, so the first '&', of the version parameter or else of
            // pageInd, becomes '?'.
            String urlPath4Download = absDownloadPath + File.separator + newsId + File.separator + "reader.html" + (getReaderVersion() + (pageNo >= 0 ? "&pageInd=" + pageNo : "")).replaceFirst("&", "?");
            // fall back to the reader bundled with the download when the shared reader is missing
            File pathFile = new File(absReaderPath + File.separator + readerVersion + File.separator + "reader.html");
            if (!pathFile.exists())
                urlPath4Local = urlPath4Download;

            // The scheme is added after the choice so that both the shared and the bundled path
            // become file URLs.
            urlPath4Local = "file://" + urlPath4Local;

        } else {
            // A book whose own id is 0 gets its URL built from the id passed in the extras
            // instead.
            if(book.getNewsId() == 0) {
                urlPath4Local = book.getReadNowUrlWithNewsId(application, application.getLoginCached(), newsId) + (pageNo >= 0 ? "&pageInd=" + pageNo : "");
            } else {
                urlPath4Local = book.getReadNowUrl(application, application.getLoginCached()) + (pageNo >= 0 ? "&pageInd=" + pageNo : "");
            }
        }

        return urlPath4Local;
    }

    private class ReaderWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            html5ReaderWebView.getLayout().findViewById(R.id.RLLoading).setVisibility(View.GONE);
            // set on the loaded page, as a script run before it would be replaced with it
            if (!CompatibilityUtils.isTablet(getApplicationContext())) {
                html5ReaderWebView.loadUrl("javascript:window.Android={smallScreen:true}");
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer callback is reduced to the four-argument form, so both error paths end in
            // the same handler.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.endsWith("mybooks.xhtml")) {
                html5ReaderWebView.loadUrl("about:blank");
                navigateBack();
            }

            // Returning true keeps the WebView from trying to load the func scheme itself; only
            // backToLibrary acts, and other func links are dropped.
            if (url.startsWith("func://")) {
                if (url.startsWith("func://backToLibrary")) {
                    navigateBack();
                }
                return true;
            } else {
                return false;
            }
        }
    }


    public void receivedError() {
        html5ReaderWebView.loadUrl("about:blank");
        html5ReaderWebView.clearCache(true);
        html5ReaderWebView.RLWarning.setVisibility(View.VISIBLE);
    }

    private String getReaderVersion() {
	    // Demo and academic logins get no version parameter; every other login gets "&v=4".
	    if(application.getCurrentUser().getLogin().isDemo() || application.getCurrentUser().getLogin().isAcademic())
	        return "";
	    else
	        return "&v=4";
    }

	/**
	 * The finally block closes the activity even if the orientation or web view cleanup throws; it
	 * calls super.onBackPressed because the override below would only pass the key back to the
	 * page.
	 */
	public void navigateBack() {
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			html5ReaderWebView.loadUrl("about:blank");
			html5ReaderWebView.clearCache(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			overridePendingTransition(0, R.anim.slide_out_right);
			super.onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
	    // Before onCreate has built the web view there is no page to ask, so the activity closes
	    // directly.
	    if(html5ReaderWebView == null) {
            overridePendingTransition(0, R.anim.slide_out_right);
            super.onBackPressed();
        } else {
            // let the reader page handle the back navigation itself
            html5ReaderWebView.loadUrl("javascript:document.getElementById('backToApp').click()");
        }
	}
}
