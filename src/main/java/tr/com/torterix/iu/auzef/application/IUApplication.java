/*
 * Application-wide singleton that holds the signed-in user, the list of running book downloads,
 * lazily built cache helpers, one image loader and the app's typefaces. onCreate stores the static
 * instance and builds every cache helper and font, so getInstance returns null before it runs.
 * Downloads go into the shared list through addDownload or addUpdateBook, which start each
 * Downloader first. refreshDownloads, removeADownload and cancelActiveDownloads take them out
 * again. logoutUser deletes the download and image folders and clears the caches on a worker
 * thread.
 */
package tr.com.torterix.iu.auzef.application;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.cache.BookmarkBooksCached;
import tr.com.torterix.iu.auzef.cache.BookmarksCached;
import tr.com.torterix.iu.auzef.cache.DownloadBooksCached;
import tr.com.torterix.iu.auzef.cache.ExpiredTimeCached;
import tr.com.torterix.iu.auzef.cache.IntroStatusCache;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.cache.NotificationCached;
import tr.com.torterix.iu.auzef.cache.ReadNtfyCached;
import tr.com.torterix.iu.auzef.cache.ReceiveNotificationsCached;
import tr.com.torterix.iu.auzef.cache.UserCached;
import tr.com.torterix.iu.auzef.devutils.FileUtils;
import tr.com.torterix.iu.auzef.download.Downloader;
import tr.com.torterix.iu.auzef.fragments.BaseFragment;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.User;

public class IUApplication extends MultiDexApplication {


    public boolean panelOpenDummy = true;

    public String userAgent = "Android";
    public static final String TAG = IUApplication.class.getSimpleName();
    /**
     * Set in onCreate, so callers that run before the application is created see null.
     */
    private static IUApplication instance;
    private User user;
    /**
     * Built in the constructor so it exists before onCreate; shared by every add, refresh, remove
     * and cancel method below.
     */
    private List<Downloader> downloads;
    /**
     * Stays null until the first picasso() call builds it.
     */
    private Picasso pInstance;

    /**
     * Created eagerly in onCreate; each getter below builds its helper again if the field is null.
     */
    private UserCached userCached;
    private DownloadBooksCached downloadBooksCached;
    private LoginCached loginCached;
    private ReadNtfyCached readNtfyCached;
    private ReceiveNotificationsCached receiveNotificationsCached;
    private BookmarksCached bookmarksCached;
    private BookmarkBooksCached bookmarkBooksCached;
    private NotificationCached notificationCached;
    private IntroStatusCache introStatusCache;
    private ExpiredTimeCached expiredTimeCached;

    /**
     * Filled once by initFontsFromAsset and handed out by name through getTypFace.
     */
    private Typeface DINbekBold;
    private Typeface DINbekLight;
    private Typeface DINbekMedium;
    private Typeface PFDinTextCompProThin;
    private Typeface SourceSansProBold;
    private Typeface SourceSansProLight;
    private Typeface SourceSansProRegular;
    private Typeface SourceSansProSemibold;
    private Typeface SourceSansProSemiboldItalic;

    /**
     * Context.getDir returns the app-private "Downloads" directory and creates it if needed; book
     * folders, Readers and the logout delete all hang off this root.
     */
    public File getDownloadFolder() {
        return this.getDir("Downloads", MODE_PRIVATE);
    }

    public static int nCount = 0;


    public IUApplication() {
        downloads = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userCached = new UserCached(this);
        downloadBooksCached = new DownloadBooksCached(this);
        loginCached = new LoginCached(this);
        readNtfyCached = new ReadNtfyCached(this);
        receiveNotificationsCached = new ReceiveNotificationsCached(this);
        bookmarksCached = new BookmarksCached(this);
        bookmarkBooksCached = new BookmarkBooksCached(this);
        notificationCached = new NotificationCached(this);
        introStatusCache = new IntroStatusCache(this);
        expiredTimeCached = new ExpiredTimeCached(this);
        initFontsFromAsset();
    }

    /**
     * The listener logs every failed image load under the tag PICASSO; the exception is
     * concatenated to "" so a null still logs as text.
     */
    private void configurePicasso() {
        final OkHttpClient okClient = new OkHttpClient();

        pInstance = new Picasso.Builder(this).downloader(new OkHttpDownloader(okClient)).
                listener(((picasso, uri, exception) -> {

                    Log.e("PICASSO", "" + exception);
                })).build();
    }

    /**
     * The first call builds the instance and later calls reuse it.
     */
    public Picasso picasso() {

        if (pInstance == null)
            configurePicasso();

        return pInstance;
    }


    public void initFontsFromAsset() {
        DINbekBold = Typeface.createFromAsset(getAssets(), "din/DINbekBold.otf");
        DINbekLight = Typeface.createFromAsset(getAssets(), "din/DINbekLight.otf");
        DINbekMedium = Typeface.createFromAsset(getAssets(), "din/DINbekMedium.otf");
        PFDinTextCompProThin = Typeface.createFromAsset(getAssets(), "din/PFDinTextCompPro-Thin.ttf");
        SourceSansProBold = Typeface.createFromAsset(getAssets(), "sans/SourceSansPro-Bold.ttf");
        SourceSansProLight = Typeface.createFromAsset(getAssets(), "sans/SourceSansPro-Light.ttf");
        SourceSansProRegular = Typeface.createFromAsset(getAssets(), "sans/SourceSansPro-Regular.ttf");
        SourceSansProSemibold = Typeface.createFromAsset(getAssets(), "sans/SourceSansPro-Semibold.ttf");
        SourceSansProSemiboldItalic = Typeface.createFromAsset(getAssets(), "sans/SourceSansPro-SemiboldItalic.ttf");
    }

    public static IUApplication getInstance() {
        return instance;
    }


    /**
     * A single-level mkdir is enough because getDir has already created the parent; the File is
     * returned even if mkdir returns false.
     */
    public File getReadersFolder() {
        File readersFolder = new File(getDownloadFolder() + File.separator + "Readers");
        if (!readersFolder.exists())
            readersFolder.mkdir();
        return readersFolder;
    }

    /**
     * Resolves to the same directory as getDownloadFolder.
     */
    public File getAssetsFolder() {
        File assetsFolder = new File(getDownloadFolder().getAbsolutePath());
        if (!assetsFolder.exists())
            assetsFolder.mkdir();
        return assetsFolder;
    }

    public File getImageCacheFolder() {
        return this.getDir("ImageCache", MODE_PRIVATE);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getCurrentUser() {
        return user;
    }

    public List<Downloader> getDownloads() {
        return downloads;
    }


    /**
     * Scans the whole list and skips the book when any tracked Downloader has a book with the same
     * news id, so one book is never downloaded twice at once. The target is
     * Downloads/<bookFolderPath>, created with mkdirs so missing parents are made too. The
     * Downloader is given the fragment's adapters and the fragment itself so it can refresh the
     * UI. It is started before it is added to the list.
     */
    public void addDownload(Book bookToDownload, BaseFragment fragment) {
        Log.i(TAG, "addDownload: " + bookToDownload);
        boolean canDownload = true;
        for (Downloader anActiveDownload : downloads) {
            if (anActiveDownload.getBookToDownload().getNewsId() == bookToDownload.getNewsId())
                canDownload = false;
        }
        if (canDownload) {
            File saveFile = new File(getDownloadFolder().getAbsolutePath() + "/" + bookToDownload.getBookFolderPath());
            if (!saveFile.exists()) saveFile.mkdirs();


            Downloader d = new Downloader(bookToDownload.getUrl(), saveFile.getAbsolutePath() + "/", bookToDownload.getBookFolderPath() + "");
            d.setAdapterToRefresh(fragment.getMainAdapter());
            d.setSeriesBooksAdapter(fragment.getSeriesBooksAdapter());
            d.setApplication(this);
            d.setBookToDownload(bookToDownload);
            d.setFragParent(fragment);
            d.start();
            getDownloads().add(d);
        }
    }

    /**
     * Unlike addDownload there is no duplicate check, the folder name is prefixed with "<newsId>_"
     * and no series adapter is set. The child fragment is the parent, and the update flag is on.
     */
    public void addUpdateBook(Book bookToDownload, String fromPos, BaseFragment parent, Fragment childFragment) {
        File saveFile = new File(getDownloadFolder().getAbsolutePath() + "/" + bookToDownload.getNewsId() + "_" + bookToDownload.getBookFolderPath());
        if (!saveFile.exists()) saveFile.mkdirs();


        // The URL ends with the news id and fromPos with ".zip" stripped, so fromPos "12.zip"
        // becomes the last path segment "12".
        String sUrl = "https://books.example/rest/EbookService/uni/downloadPartial/539/" + bookToDownload.getNewsId() + "/" + fromPos.replace(".zip", "");
        Downloader d = new Downloader(sUrl, saveFile.getAbsolutePath() + "/", bookToDownload.getBookFolderPath() + "");
        d.setAdapterToRefresh(parent.getMainAdapter());
        d.setApplication(this);
        d.setBookToDownload(bookToDownload);
        d.setFragParent(childFragment);
        d.setUpdateProcess(true);
        d.start();
        getDownloads().add(d);

    }

    /**
     * Works in two passes, first collecting matches and then removing them, because removing from
     * an ArrayList inside a for-each loop over it throws ConcurrentModificationException.
     */
    public void refreshDownloads() {

        List<Downloader> toRemove = new ArrayList<>();
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).isDownloadCompleted()) {
                // A completed book is recorded in the downloaded-books cache before it leaves the
                // list; canceled ones below are only dropped.
                getDownloadBooksCached().addDownloadBook(downloads.get(i).getBookToDownload());
                toRemove.add(downloads.get(i));
            }
        }
        for (Downloader r : toRemove) {
            downloads.remove(r);
        }

        List<Downloader> toRemoveCanceled = new ArrayList<>();
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).isDownloadCanceled())
                toRemoveCanceled.add(downloads.get(i));
        }
        for (Downloader r : toRemoveCanceled)
            downloads.remove(r);
    }

    /**
     * Removes only the first entry with a matching news id, through Iterator.remove so the loop
     * stays valid; it does not call any cancel method on the Downloader.
     */
    public void removeADownload(Book bookToDownload) {
        Iterator<Downloader> it = getDownloads().iterator();
        while (it.hasNext()) {
            Downloader aDownload = it.next();
            if (aDownload.getBookToDownload().getNewsId() == bookToDownload.getNewsId()) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Runs on the shared thread-pool executor so file deletion does not block the calling thread.
     * Every exception is printed and swallowed, so if a delete throws, clearCachedData is skipped
     * for that logout.
     */
    public void logoutUser() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FileUtils f = new FileUtils();
                    f.delete(getDownloadFolder());
                    f.delete(getImageCacheFolder());
                    clearCachedData();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Clears the user, login, downloaded-book, bookmark, read-notification, notification and
     * receive-notification caches; the intro-status and expired-time caches are left as they are.
     */
    public void clearCachedData() {
        getUserCached().discachedUser();
        getDownloadBooksCached().discacheDownloadBooks();
        getLoginCached().discacheLogin();
        getBookmarkBooksCached().discachedBook();
        getReadNtfyCached().discachedReadNtfy();
        getBookmarksCached().discachedBookmarkItem();
        getNotificationCached().discachedNotifications();
        getReceiveNotificationsCached().discacheReceiveNotification();
        getNotificationCached().discachedNotifications();
    }

    /**
     * cancelWithoutObjectRemove leaves the list alone, so the loop can run over it safely and the
     * list is emptied once afterwards.
     */
    public void cancelActiveDownloads() {
        if (this.getDownloads() != null) {
            for (Downloader aDownloadToCancel : this.getDownloads()) {
                aDownloadToCancel.cancelWithoutObjectRemove();
            }
        }
        this.getDownloads().clear();
    }

    public UserCached getUserCached() {
        if (userCached == null)
            userCached = new UserCached(this);
        return userCached;
    }

    public DownloadBooksCached getDownloadBooksCached() {
        if (downloadBooksCached == null)
            downloadBooksCached = new DownloadBooksCached(this);
        return downloadBooksCached;
    }

    public LoginCached getLoginCached() {
        if (loginCached == null)
            loginCached = new LoginCached(this);
        return loginCached;
    }

    public ReadNtfyCached getReadNtfyCached() {
        if (readNtfyCached == null)
            readNtfyCached = new ReadNtfyCached(this);
        return readNtfyCached;
    }

    public ReceiveNotificationsCached getReceiveNotificationsCached() {
        if (receiveNotificationsCached == null)
            receiveNotificationsCached = new ReceiveNotificationsCached(this);
        return receiveNotificationsCached;
    }

    public BookmarksCached getBookmarksCached() {
        if (bookmarksCached == null)
            bookmarksCached = new BookmarksCached(this);
        return bookmarksCached;
    }

    public BookmarkBooksCached getBookmarkBooksCached() {
        if (bookmarkBooksCached == null)
            bookmarkBooksCached = new BookmarkBooksCached(this);
        return bookmarkBooksCached;
    }

    public NotificationCached getNotificationCached() {
        if (notificationCached == null)
            notificationCached = new NotificationCached(this);
        return notificationCached;
    }

    public IntroStatusCache getIntroStatusCache() {
        if (introStatusCache == null) introStatusCache = new IntroStatusCache(this);
        return introStatusCache;
    }

    public ExpiredTimeCached getExpiredTimeCached() {
        if (expiredTimeCached == null) expiredTimeCached = new ExpiredTimeCached(this);
        return expiredTimeCached;
    }

    /**
     * Matches exact, case-sensitive names; any other name falls back to DINbekMedium, and a null
     * name throws NullPointerException.
     */
    public Typeface getTypFace(String s) {

        if (s.equals("DINbekBold")) return DINbekBold;
        if (s.equals("DINbekLight")) return DINbekLight;
        if (s.equals("DINbekMedium")) return DINbekMedium;
        if (s.equals("PFDinTextCompProThin")) return PFDinTextCompProThin;
        if (s.equals("SourceSansProBold")) return SourceSansProBold;
        if (s.equals("SourceSansProLight")) return SourceSansProLight;
        if (s.equals("SourceSansProRegular")) return SourceSansProRegular;
        if (s.equals("SourceSansProSemibold")) return SourceSansProSemibold;
        if (s.equals("SourceSansProSemiboldItalic")) return SourceSansProSemiboldItalic;
        return DINbekMedium;
    }

    /**
     * Window.setStatusBarColor exists only from API 21 (Lollipop), so on older versions this does
     * nothing.
     */
    public void setStatusBarColor(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.menu_bg));
        }
    }

    /**
     * Adapts a ViewCompat compat listener to the platform View.OnUnhandledKeyEventListener by
     * passing each call and its result straight through.
     */
    private static class OnUnhandledKeyEventListenerWrapper implements
            View.OnUnhandledKeyEventListener {
        private ViewCompat.OnUnhandledKeyEventListenerCompat mCompatListener;

        OnUnhandledKeyEventListenerWrapper(
                ViewCompat.OnUnhandledKeyEventListenerCompat compatListener) {
            mCompatListener = compatListener;
        }

        @Override
        public boolean onUnhandledKeyEvent(View v, KeyEvent event) {
            return mCompatListener.onUnhandledKeyEvent(v, event);
        }
    }
}
