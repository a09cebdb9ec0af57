/*
 * Shows a book as a pager of PAGE_SIZE pages, each a PageFragment whose URL comes from urlList.
 * onCreate runs configureView, loadExtras, onCreateUrls and initUI in that order, as the URLs need
 * the book and the pager needs the URLs. Fragments report back through the listener methods:
 * onLoadWebviewContent starts a timer that pushes page HTML to the page's script interface,
 * onRunBookmarkTask stops it and derives a bookmark from the page URL, and onOverrideUrlLoading
 * jumps to a page. Page index, timer flag, change flag and URLs are static and shared, so
 * resetItems clears them on exit.
 */
package tr.com.torterix.iu.auzef.reader;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.ConnectivityReceiver;
import tr.com.torterix.iu.auzef.application.IShowOrStopFragment;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.customcomponents.CustomViewPager;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.BookmarkItem;

public class Faz2Main extends FragmentActivity implements View.OnClickListener, PageFragment.OnFragmentListener, ConnectivityReceiver.ConnectivityReceiverListener {

    static final String TAG = "FragmentActivity-TAG";
    static final String EMPTY_PAGE = "EMPTY_PAGE";
    static final String ABOUT_BLANK = "about:blank";
    /**
     * Fixes both the adapter's page count and the length of urlList, so valid positions are 0 to
     * 14.
     */
    static final int PAGE_SIZE = 15;
    /**
     * Static, so it keeps its value between instances until loadExtras or resetItems sets it
     * again.
     */
    static int CURRENT_PAGE_INDEX = 0;
    /**
     * Set when a bookmark is toggled and handed back to the caller as the isRefresh result.
     */
    static boolean anyChanges = false;
    /**
     * Read by the timer's thread and by UI callbacks; true makes the HTML timer stop on its next
     * run.
     */
    static boolean stopTimer = false;
    static String FIRST_LOAD_PAGE_URL;
    static String CURRENT_URL;

    ImageView imgBack;
    ImageView imgMenu;
    ImageView imgLessons;
    ImageView imgBookmark;
    TextView txtAuzefTitle;
    CustomViewPager customViewPager;
    MyPagerAdapter mPagerAdapter;
    BookmarkItem currBookmarkItem;
    Bundle bundle;
    String bookFolderPath;
    int pageNo;
    Book book;
    /**
     * Filled by onCreateUrls and read by position when a page is shown.
     */
    static String[] urlList = new String[PAGE_SIZE];
    IUApplication application;

    /**
     * Counts HTML posts made by the timer and is reset to 0 when the timer cancels itself.
     */
    int counter = 0;
    /**
     * Web view of the page last reported by a fragment; the menu, lessons and connectivity scripts
     * are sent to it.
     */
    WebView currWebView;
    ConnectivityReceiver connectivityReceiver;
    boolean isDownload;
    long newsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faz);

        configureView();
        loadExtras();
        onCreateUrls();
        initUI();
        application.setStatusBarColor(this);
    }

    void configureView() {
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityListener(this);
        // The receiver is unregistered in resetItems on the way out.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        CURRENT_URL = ABOUT_BLANK;

        application = IUApplication.getInstance();

        customViewPager = findViewById(R.id.customViewpager);

        imgBack = findViewById(R.id.imgBack);
        imgMenu = findViewById(R.id.imgMenu);
        imgLessons = findViewById(R.id.imgLessons);
        imgBookmark = findViewById(R.id.imgBookmark);
        txtAuzefTitle = findViewById(R.id.txtAuzefTitle);

        imgBack.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        imgLessons.setOnClickListener(this);
        imgBookmark.setOnClickListener(this);
    }

    void loadExtras() {
        Gson gson = new Gson();
        Bundle bundle = getIntent().getExtras();
        this.book = gson.fromJson(bundle.getString("CURR_BOOK", null), Book.class);
        this.newsId = this.book.getNewsId();
        this.bookFolderPath = this.book.getBookFolderPath();
        // Same conversion as the reader activity: PAGE_NO 5 becomes pageInd 4, and a missing value
        // becomes -2, which adds no pageInd.
        this.pageNo = bundle.getInt("PAGE_NO", -1) - 1;
        this.isDownload = bundle.getBoolean("IS_DOWNLOADED", false);

        // The static index is reset first, so a bookmark index of 0 leaves the pager on page 0
        // rather than on a page from an earlier book.
        CURRENT_PAGE_INDEX = 0;

        if (book != null) {
            if (book.getLesson() != null)
                txtAuzefTitle.setText(book.getLesson().getName());
        }

        if (book != null) {
            if (book.getBookmarkIndex() != 0) {
                CURRENT_PAGE_INDEX = book.getBookmarkIndex();
            }
        }
    }

    public void initUI() {

        try {
            mPagerAdapter = new Faz2Main.MyPagerAdapter(getSupportFragmentManager());
            customViewPager.setAdapter(mPagerAdapter);
            // One page on each side stays alive, and those are the neighbours that onPageScrolled
            // stops.
            customViewPager.setOffscreenPageLimit(1);

            customViewPager.setCurrentItem(CURRENT_PAGE_INDEX, true);
            // The page-change listener is only added further down, so the start page is shown by
            // this direct call; instantiateItem returns the fragment for that position, creating
            // it through getItem if needed.
            Fragment fragment = (Fragment) mPagerAdapter.instantiateItem(customViewPager, CURRENT_PAGE_INDEX);

            if (fragment instanceof IShowOrStopFragment) {
                IShowOrStopFragment showable = (IShowOrStopFragment) fragment;
                showable.onShowedFragment(this, urlList[CURRENT_PAGE_INDEX], customViewPager, CURRENT_PAGE_INDEX);
            }
            mPagerAdapter.notifyDataSetChanged();
            customViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    CURRENT_PAGE_INDEX = position;
                    Log.i(TAG, "onPageSelected: " + position);
                    // Toolbar buttons stay hidden until the new page's bookmark task finds an item
                    // and setImgBookmarkImage shows them again.
                    onShowOrHide(false);
                    System.gc();
                    Fragment fragment = (Fragment) mPagerAdapter.instantiateItem(customViewPager, position);
                    if (fragment instanceof IShowOrStopFragment) {
                        IShowOrStopFragment showable = (IShowOrStopFragment) fragment;
                        showable.onShowedFragment(Faz2Main.this, urlList[position], customViewPager, position);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // once the page has settled, stop the neighbouring pages
                    if (positionOffset == 0) {
                        try {
                            // The bounds keep position - 1 and position + 1 inside 0 to PAGE_SIZE
                            // - 1.
                            if (position > 0) {
                                Fragment fragment = (Fragment) mPagerAdapter.instantiateItem(customViewPager, position - 1);
                                if (fragment instanceof IShowOrStopFragment) {
                                    IShowOrStopFragment showable = (IShowOrStopFragment) fragment;
                                    showable.onStopFragment();
                                }
                            }
                            if (position < PAGE_SIZE - 1) {
                                Fragment fragment = (Fragment) mPagerAdapter.instantiateItem(customViewPager, position + 1);
                                if (fragment instanceof IShowOrStopFragment) {
                                    IShowOrStopFragment showable = (IShowOrStopFragment) fragment;
                                    showable.onStopFragment();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            customViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    // Alpha is ||position| - 1|: 1 at the centre, 0.5 at ±0.5, 0 at ±1, so a page
                    // fades out as it slides away.
                    view.setAlpha(Math.abs(Math.abs(position) - 1));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCreateUrls() {
        try {
            if (isDownload) {
                String non_zero_suffix;
                for (int i = 0; i < PAGE_SIZE; i++) {
                    // Page 0 maps to "<bookFolderPath>/index.html" and page 3 to
                    // "<bookFolderPath>/3/index.html" under the download folder.
                    non_zero_suffix = (i != 0) ? "/" + i + "/index.html" : "/index.html";
                    urlList[i] = "file://" + application.getDownloadFolder().getAbsolutePath() + "/" + bookFolderPath + non_zero_suffix;
                }
            } else {
                String non_zero_suffix;
                for (int i = 0; i < PAGE_SIZE; i++) {
                    // Online pages share the read-now URL; page 0 adds nothing and page 3 adds
                    // "&bookmark=3/index.html".
                    non_zero_suffix = (i != 0) ? "&bookmark=" + i + "/index.html" : "";

                    String bookWebUrl = book.getReadNowUrl(application, application.getLoginCached()) + (pageNo >= 0 ? "&pageInd=" + pageNo : "");
                    // The newsId here is the book's own id, so a book with id 0 gets the other URL
                    // builder.
                    if(newsId == 0) {
                        bookWebUrl = book.getReadNowUrlWithNewsId(application, application.getLoginCached(), newsId) + (pageNo >= 0 ? "&pageInd=" + pageNo : "");
                    }

                    bookWebUrl += non_zero_suffix;
                    urlList[i] = bookWebUrl;

                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                // The back icon goes through onBackPressed so it also steps back to page 0 first.
                onBackPressed();
                break;
            case R.id.imgMenu:
                toggleNav();
                break;
            case R.id.imgLessons:
                goToAdditionalSources();
                break;
            case R.id.imgBookmark:
                onClickBookmark();
                break;
        }
    }

    void goToAdditionalSources() {
        Log.i(TAG, "goToAdditionalSources");
        if (currWebView != null) {
            // Calls a script function defined by the loaded page; nothing happens before a page
            // has reported its web view.
            currWebView.loadUrl("javascript:ekKaynaklaraGit();");
        }
    }

    void toggleNav() {
        Log.i(TAG, "toggleNav: ");
        if (currWebView != null) {
            currWebView.loadUrl("javascript:toggleNav()");
        }
    }

    void onClickBookmark() {
        // Stays null until a bookmark task has found a numbered page, so the button does nothing
        // before then.
        if (currBookmarkItem != null) {
            anyChanges = true;
            // Toggles: an existing bookmark is removed and the icon goes inactive, otherwise it is
            // added along with the book.
            if (isBookmark(currBookmarkItem)) {
                // drop the book from the bookmarked books when its last bookmark is removed
                if (application.getBookmarksCached().bookmarkSize(currBookmarkItem.getNewsId()) < 2) {
                    application.getBookmarkBooksCached().removeBook(book);
                }
                application.getBookmarksCached().removeBookmark(currBookmarkItem);
                imgBookmark.setImageResource(R.drawable.bookmark_pasif);
            } else {
                application.getBookmarksCached().addBookmark(currBookmarkItem);
                application.getBookmarkBooksCached().addBook(book);
                imgBookmark.setImageResource(R.drawable.bookmark_active);
            }
        }
    }

    boolean isBookmark(BookmarkItem bookmarkItem) {
        return application.getBookmarksCached().isBookmarkItem(bookmarkItem);
    }


    @Override
    public void onBackPressed() {
        try {
            // Stops the HTML timer whether the press leaves or only moves to page 0.
            stopTimer = true;
            // From any later page the key only returns to page 0; a second press from page 0
            // leaves the reader.
            if (CURRENT_PAGE_INDEX != 0) {
                customViewPager.setCurrentItem(0, true);
                return;
            } else {
                if (currWebView != null)
                    currWebView.loadUrl(ABOUT_BLANK);
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("isRefresh", anyChanges);
            setResult(RESULT_OK, resultIntent);
            // Clears the shared static state and unregisters the connectivity receiver before the
            // activity closes.
            resetItems();

        } catch (NullPointerException e) {
            e.printStackTrace();
            super.onBackPressed();
        }
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);

    }


    class BookmarkTask extends AsyncTask<Void, Void, Void> {

        BookmarkItem bookmarkItem;
        String title;
        String currentUrl;
        Book book;

        /**
         * Also makes the given web view the activity's current one, so toolbar scripts go to this
         * page.
         */
        BookmarkTask(Book book, WebView webView, String title, String currentUrl) {
            this.book = book;
            this.title = title;
            this.currentUrl = currentUrl;
            currWebView = webView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.i(TAG, "doInBackground: ");
                // The page number is the second-to-last path segment: ".../book/3/index.html"
                // gives "3" and index 3; on page 0 that segment is the book folder, so usually no
                // item is made. An empty segment counts as digits, parseInt then throws, and the
                // catch leaves no item.
                String[] data = currentUrl.split("/");
                if (data.length >= 2) {
                    String secondToLastPart = data[data.length - 2];

                    if (TextUtils.isDigitsOnly(secondToLastPart)) {
                        bookmarkItem = new BookmarkItem();
                        bookmarkItem.setBookmarkIndex(Integer.parseInt(secondToLastPart));
                        bookmarkItem.setBookmarkTitle(title);
                        bookmarkItem.setBookmarkUrl(currentUrl);
                        bookmarkItem.setNewsId(book.getNewsId());
                    }
                } else {
                    bookmarkItem = null;
                }
                Log.i(TAG, "doInBackground: " + bookmarkItem);
            } catch (NumberFormatException nfex) {
                nfex.printStackTrace();
            } catch (NullPointerException npex) {
                npex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Only a found item updates the bookmark icon and shows the toolbar buttons.
                if (bookmarkItem != null) {
                    setImgBookmarkImage(bookmarkItem);
                }
            } catch (Exception nex) {
                nex.printStackTrace();
            }
            super.onPostExecute(aVoid);
        }
    }


    @Override
    public void onShowOrHide(boolean show) {
        Log.i(TAG, "onShowOrHide: " + show);
        imgMenu.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
        imgLessons.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
        imgBookmark.setVisibility((!show) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onLoadWebviewContent(WebView webView) {
        // Clears a stop left by an earlier page so the new page's timer can run.
        stopTimer = false;
        currWebView = webView;
        // Sends the current connection state to the newly loaded page.
        controlInternetConnection();
        try {
            // periodically pull the page HTML into the JS interface until stopped or 60 runs pass
            final Timer t = new Timer();
            // The first run is after 100 ms, then one every 500 ms. counter only rises on pages
            // other than 0 while not stopped. After it passes 60 (about 30 s of posts), or once
            // the reader is closing, the timer cancels itself.
            t.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Faz2Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread, as WebView calls must; page 0 is never
                            // posted.
                            if (!stopTimer) {
                                if (CURRENT_PAGE_INDEX != 0) {
                                    counter++;
                                    Log.i(TAG, "runXXXY: " + counter);
                                    webView.loadUrl(
                                            "javascript:window.INTERFACE.processHTML('<html>'+"
                                                    + "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                                }
                            }
                        }
                    });

                    // Checked on the timer thread after the post is queued, so the counter seen
                    // here may trail the UI thread's increments.
                    if (stopTimer || counter > 60 || isFinishing()) {
                        counter = 0;
                        t.cancel();
                        t.purge();
                    }
                }
            }, 100, 500);
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        }
    }

    @Override
    public void onRunBookmarkTask(WebView webView, String title, String currentUrl) {
        currWebView = webView;
        // Stops the HTML timer before the bookmark is worked out.
        stopTimer = true;
        // The thread pool lets this task run alongside other AsyncTasks instead of waiting in the
        // serial queue.
        new BookmarkTask(book, webView, title, currentUrl).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onOverrideUrlLoading(String url) {

        // "empty" is a non-digit default, so URLs with fewer than three segments leave the index
        // as it is.
        String secondToLastPart = "empty";
        String[] jumpParts = url.split("/");
        if (jumpParts.length > 2) {
            secondToLastPart = jumpParts[jumpParts.length - 2];
        }
        if (!secondToLastPart.isEmpty() && TextUtils.isDigitsOnly(secondToLastPart)) {
            // A link to ".../7/index.html" moves to page 7; a number of 15 or more is ignored.
            if (Integer.parseInt(secondToLastPart) < Faz2Main.PAGE_SIZE)
                CURRENT_PAGE_INDEX = Integer.parseInt(secondToLastPart);
        }
        // Runs in every case, so an unmatched link just re-selects the current page.
        customViewPager.setCurrentItem(CURRENT_PAGE_INDEX, true);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Log.i(TAG, "onNetworkConnectionChanged: " + isConnected);
        Log.i(TAG, "onNetworkConnectionChanged: " + connectivityReceiver);
        if (connectivityReceiver != null)
            controlInternetConnection();
    }

    void controlInternetConnection() {
        boolean connected = false;
        if (connectivityReceiver != null)
            connected = connectivityReceiver.isConnected(getApplicationContext());
        // The "on"/"off" and "offline"/"online" words are put into the string resource, and the
        // result is loaded into the current web view as a URL.
        String text = getString(R.string.controlInternetConnection, ((connected) ? "on" : "off"), ((isDownload) ? "offline" : "online"));
        Log.i(TAG, "controlInternetConnection: " + text);
        Log.i(TAG, "controlInternetConnectionccc: " + connectivityReceiver);
        if (currWebView != null) {
            currWebView.loadUrl(text);
        }
    }

    void setImgBookmarkImage(BookmarkItem bookmarkItem) {
        boolean isBookmark = isBookmark(bookmarkItem);
        // Recorded so that the bookmark button acts on this page's item.
        currBookmarkItem = bookmarkItem;
        imgBookmark.setImageResource((isBookmark) ? R.drawable.bookmark_active : R.drawable.bookmark_pasif);
        onShowOrHide(true);
    }

    void resetItems() {
        CURRENT_PAGE_INDEX = 0;
        anyChanges = false;
        stopTimer = false;
        CURRENT_URL = "";
        FIRST_LOAD_PAGE_URL = EMPTY_PAGE;
        counter = 0;
        currWebView = null;
        unregisterReceiver(connectivityReceiver);
        // With the receiver null, onNetworkConnectionChanged no longer pushes the state to a page.
        connectivityReceiver = null;
    }

    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new fragment; its URL reaches it later through onShowedFragment
            // with urlList[position].
            PageFragment pageFragment = PageFragment.create();
            pageFragment.setOnFragmentListener(Faz2Main.this);
            return pageFragment;
        }

        @Override
        public int getCount() {
            return PAGE_SIZE;
        }

    }
}
