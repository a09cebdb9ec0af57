/*
 * Handles a tap on a push notification without showing a screen of its own: it reads the
 * notify_bundle extra, starts the matching activity and finishes itself. A cached login not marked
 * as logged out is turned back into the current user, so a book id in the payload can open that
 * book directly. An external link opens WebsiteActivity, and anything else, or no usable login,
 * goes to Splash. readBook looks the book up among the user's books or the downloaded ones and
 * picks Faz2Main or EpubReaderActivity by the book's deployment.
 */
package tr.com.torterix.iu.auzef.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.reader.EpubReaderActivity;
import tr.com.torterix.iu.auzef.reader.Faz2Main;

public class NotificationActivity extends Activity {

    private IUApplication application;
    /**
     * -1 marks a missing or unparseable value in the notification payload.
     */
    private long newsId = -1;
    private int pageNo = -1;
    public static final String TAG = "NotificationActivity";
    public static final String TAG_NOTIFY_BUNDLE = "notify_bundle";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = IUApplication.getInstance();


        try {
            // A throwaway WebView supplies the default user-agent string, stored on the
            // application for later requests.
            WebView wv = new WebView(this);
            application.userAgent = wv.getSettings().getUserAgentString();
        } catch (Exception e) {
            e.printStackTrace();
        }


        LoginCached loginCached = application.getLoginCached();
        Login cachedLogin = loginCached.getCachedLogin();

        // The user is rebuilt only for a logged-in cache; the same condition guards readBook
        // below, so getBook runs only after a user has been set here.
        if (cachedLogin != null && !loginCached.isUserLoggedOut()) {
            User user = new User();
            user.setLogin(cachedLogin);
            user.setLessons(application.getUserCached().getLesson());
            user.setBooks(application.getUserCached().getAllBooks());
            application.setUser(user);
        }

        Bundle bundle = getIntent().getBundleExtra(TAG_NOTIFY_BUNDLE);

        try {
            // The payload holds ids as strings. A missing key gives -1, and a non-numeric value
            // throws and is caught, keeping -1; if only pageNo fails the book id still stands, so
            // ebookId 42 with pageNo abc opens book 42 at page -1. A null bundle also throws here
            // and is caught.
            newsId = Long.parseLong(bundle.getString("ebookId", "-1"));
            pageNo = Integer.parseInt(bundle.getString("pageNo", "-1"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bundle != null) {
            try {
                Log.i(TAG, "onCreate: "+bundle);
                Log.i(TAG, "onCreate: "+newsId);
                Log.i(TAG, "onCreate: "+pageNo     );
                // An external link takes priority over a book id.
                if (bundle.getString("externalPushLink", null) != null) {
                     startWebView(bundle.getString("externalPushLink", "http://www.campus.example"));
                } else if (newsId != -1) {
                    if (cachedLogin != null && !loginCached.isUserLoggedOut())
                        readBook(newsId, pageNo);
                    else
                        startSplash();
                } else
                    startSplash();
            } catch (Exception e) {
                // Any failure while routing falls back to the splash screen.
                startSplash();
                e.printStackTrace();
            }

        }
        // The activity finishes in every case; with no bundle nothing else is started.
        finish();
    }

    private void startSplash() {
        startActivity(new Intent(this, Splash.class));
    }

    private void startWebView(String link) {
        startActivity(new Intent(this, WebsiteActivity.class).putExtra("URL_TO_GO", link));
    }

    /**
     * An unknown id does nothing. A downloaded book opens offline; otherwise a connection is
     * required, and without one a network warning is shown instead.
     */
    public void readBook(long newsId, int pageNo) {

        Book book = getBook(newsId);
        if (book != null) {
            boolean isDownloaded = application.getDownloadBooksCached().isDownloadBook(book.getNewsId());
            if (isDownloaded || new ConnectionUtils().isNetworkAvailable(this)) {
                // Books deployed as faz2 open in Faz2Main; all others open in the epub reader.
                if (book.getDeployment().equals("faz2"))
                    readFaz2Act(book, pageNo, Constants.FRG_NOTIFICATION, isDownloaded);
                else
                    readerAct(book, pageNo, Constants.FRG_NOTIFICATION, isDownloaded);
            } else
                new ConnectionUtils().showWarningNetwork(NotificationActivity.this);
        }


    }

    public void readerAct(Book book, int pageNo, int action, boolean isDownloaded) {
        // The book travels as Gson JSON so the reader can rebuild it without a lookup, and
        // FRG_NOTIFICATION is passed as the request code.
        startActivityForResult(new Intent(this, EpubReaderActivity.class)
                        .putExtra("NEWSID-TO-READ", book.getNewsId())
                        .putExtra("PAGE_NO", pageNo)
                        .putExtra("IS_DOWNLOADED", isDownloaded)
                        .putExtra("CURR_BOOK", new Gson().toJson(book))
                        .putExtra("READ_ROTATION", book.getOrientation())
                , action);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
    }

    public void readFaz2Act(Book book, int pageNo, int action, boolean isDownloaded) {
        startActivityForResult(
                new Intent(this, Faz2Main.class)
                        .putExtra("PAGE_NO", pageNo)
                        .putExtra("IS_DOWNLOADED", isDownloaded)
                        .putExtra("CURR_BOOK", new Gson().toJson(book)),
                action);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
    }

    /**
     * Searches the current user's books, falling back to the downloaded books only when the user
     * has none; returns null when no book has the id.
     */
    private Book getBook(long newsId) {
        List<Book> allBooks = application.getCurrentUser().getBooks();
        if (allBooks.size() == 0)
            allBooks = application.getDownloadBooksCached().getDownloadBooks();
        for (Book book : allBooks) {
            if (book.getNewsId() == newsId) {
                return book;
            }
        }
        return null;
    }
}
