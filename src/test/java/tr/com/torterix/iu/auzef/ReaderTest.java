/*
 * Exercises the book readers, the web-based reader and the paged reader, plus the bookmarks tab.
 * findWebView searches the view tree for the reader's WebView, and keepDownloaded writes a
 * placeholder page and marks a book as downloaded. openReader and openFaz2 start the two readers
 * with the book serialized to JSON in the intent. Most checks read the last URL loaded into a
 * WebView, including the javascript: URLs the app uses to talk to the page, or call the
 * WebViewClient callbacks by hand to act out page events.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.application.ConnectivityReceiver;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.BookmarkItem;
import tr.com.torterix.iu.auzef.reader.EpubReaderActivity;
import tr.com.torterix.iu.auzef.reader.Faz2Main;
import tr.com.torterix.iu.auzef.reader.PageFragment;

public class ReaderTest extends AppTestBase {

    /**
     * The online reading address is formatted with the book id twice, once as ebookId and once
     * inside the unique key, and is followed by user and location parameters.
     */
    private static final String READ_NOW = "http://reader-portal.example/servlet/reader/?ebookId=%d&service=saveHistory&udid=0&uniqueKey=key%d&useragent=";

    private static WebView readerWebView(Activity reader) {
        // The reader's WebView has no id lookup here, so it is found by searching the whole
        // window.
        return findWebView(reader.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        // The search is depth-first and returns the first WebView it reaches, or null if the tree
        // has none.
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void keepDownloaded(long newsId, String file) throws Exception {
        // The placeholder page only needs to exist; keepDownloaded also records the book as
        // downloaded so the app chooses the local path.
        File target = downloads(file);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "<html></html>".getBytes());
        app().getDownloadBooksCached().addDownloadBook(app().getUserCached().getBook(newsId));
    }

    private EpubReaderActivity openReader(Book book, int page, boolean downloaded) {
        // A page of -1 means no start page, and the book is passed as JSON in CURR_BOOK.
        return start(EpubReaderActivity.class, new Intent(app(), EpubReaderActivity.class)
                .putExtra("NEWSID-TO-READ", book.getNewsId()).putExtra("PAGE_NO", page)
                .putExtra("IS_DOWNLOADED", downloaded).putExtra("CURR_BOOK", new Gson().toJson(book)));
    }

    @Test
    @Config(qualifiers = "large")
    public void aDownloadedBookOpensInTheSharedReaderFromItsRow() throws Exception {
        login("ogrenci1", "sifre1").finish();
        keepDownloaded(1002, "1002/reader.html");
        new File(app().getReadersFolder(), "Reader_v3").mkdirs();
        // A shared reader page is written too, so a student's downloaded book opens in the shared
        // reader and not in its own page.
        Files.write(new File(app().getReadersFolder(), "Reader_v3/reader.html").toPath(), "<html></html>".getBytes());
        FragmentActivity main = start(FragmentActivity.class);
        await("the books to be listed", () -> main.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        ExpandableListView list = main.findViewById(R.id.listView);
        if (!list.isGroupExpanded(1))
            MainScreenTest.clickGroup(list, 1);
        click(MainScreenTest.openRow(list).findViewById(R.id.RLReadBook));
        EpubReaderActivity reader = follow(EpubReaderActivity.class);
        WebView web = readerWebView(reader);
        // The shared reader gets the book folder as a URL-encoded relative dataPath, plus v=4 for
        // a student.
        assertEquals("file://" + app().getReadersFolder() + "/Reader_v3/reader.html?dataPath=..%2F..%2F1002&v=4", shadowOf(web).getLastLoadedUrl());

        View loading = reader.findViewById(R.id.RLLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The loading overlay stays until the page reports that it has finished.
        assertEquals(View.GONE, loading.getVisibility());

        // Back does not close the reader; it tells the page to click its back button.
        reader.onBackPressed();
        assertEquals("javascript:document.getElementById('backToApp').click()", shadowOf(web).getLastLoadedUrl());
        assertFalse(reader.isFinishing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "func://backToLibrary"));
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void theReaderAddressFollowsDownloadPageAndLogin() throws Exception {
        login("ogrenci1", "sifre1").finish();
        app().setUser(app().getCurrentUser());
        Book book = app().getUserCached().getBook(1002);
        keepDownloaded(1002, "1002/reader.html");
        File shared = new File(app().getReadersFolder(), "Reader_v3/reader.html");
        // The shared reader is downloaded in the background, so the test waits for it and then
        // deletes it to force the book's own page.
        await("the shared reader to be fetched", shared::exists);
        assertTrue(shared.delete());

        WebView ownReader = readerWebView(openReader(book, 5, true));
        // Page numbers are one-based but pageInd is zero-based, so page 5 loads with pageInd=4.
        assertEquals("file://" + downloads("1002") + "/reader.html?v=4&pageInd=4", shadowOf(ownReader).getLastLoadedUrl());

        // A book that is not downloaded reads online from the formatted address with the user's
        // parameters.
        WebView online = readerWebView(openReader(book, -1, false));
        String url = shadowOf(online).getLastLoadedUrl();
        assertTrue(url, url.startsWith(String.format(READ_NOW, 1002, 1002)));
        assertTrue(url, url.endsWith("&userid=539&price=0&currency=TRY&longitude=0.0&latitude=0.0&customerOfPublisherId=5001"));

        login("akademik@campus.example", "sifre3").finish();
        Files.write(new File(app().getReadersFolder(), "Reader_v3/reader.html").toPath(), "<html></html>".getBytes());
        // For the academic login, a shared reader gives the dataPath form without v, and page 2
        // becomes pageInd=1.
        WebView academic = readerWebView(openReader(app().getUserCached().getBook(1002), 2, true));
        assertEquals("file://" + app().getReadersFolder() + "/Reader_v3/reader.html?dataPath=..%2F..%2F1002&pageInd=1", shadowOf(academic).getLastLoadedUrl());
        assertTrue(new File(app().getReadersFolder(), "Reader_v3/reader.html").delete());
        WebView academicOwn = readerWebView(openReader(app().getUserCached().getBook(1002), 2, true));
        // Without the shared reader, the academic login falls back to the book's own page, also
        // without v.
        assertEquals("file://" + downloads("1002") + "/reader.html?pageInd=1", shadowOf(academicOwn).getLastLoadedUrl());
    }

    @Test
    public void aMyBooksLinkClosesTheReader() throws Exception {
        login("ogrenci1", "sifre1").finish();
        EpubReaderActivity reader = openReader(app().getUserCached().getBook(1002), -1, false);
        WebView web = readerWebView(reader);
        // The my-books link is not consumed by the reader, but it still closes the reader.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://reader-portal.example/mybooks.xhtml"));
        assertTrue(reader.isFinishing());
    }

    private Faz2Main openFaz2(Book book, boolean downloaded) {
        // The paged reader always starts without a page number, so its start page comes from the
        // book's bookmark index.
        return start(Faz2Main.class, new Intent(app(), Faz2Main.class).putExtra("PAGE_NO", -1)
                .putExtra("IS_DOWNLOADED", downloaded).putExtra("CURR_BOOK", new Gson().toJson(book)));
    }

    private static PageFragment page(Faz2Main faz2, int index) {
        // A page counts only when it is the pager's current item, has a view and is marked visible
        // to the user, so an off-screen neighbour is never returned.
        for (Fragment fragment : faz2.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageFragment && fragment.getView() != null
                    && ((ViewPager) faz2.findViewById(R.id.customViewpager)).getCurrentItem() == index
                    && fragment.getUserVisibleHint())
                return (PageFragment) fragment;
        }
        throw new AssertionError("no page " + index);
    }

    private static WebView web(PageFragment page) {
        return page.getView().findViewById(R.id.pageWebView);
    }

    @Test
    public void aFaz2BookShowsItsPagesAndTheToolbarTalksToThePage() {
        login("ogrenci1", "sifre1").finish();
        Book book = app().getUserCached().getBook(1001);
        Faz2Main faz2 = openFaz2(book, true);
        settle(300);
        ViewPager pager = faz2.findViewById(R.id.customViewpager);
        // This book has 15 pages, one per pager item.
        assertEquals(15, pager.getAdapter().getCount());
        assertEquals("Ekonomi", ((TextView) faz2.findViewById(R.id.txtAuzefTitle)).getText().toString());
        WebView first = web(page(faz2, 0));
        assertEquals("file://" + downloads("ekonomi") + "/index.html", shadowOf(first).getLastLoadedUrl());

        shadowOf(first).getWebViewClient().onPageFinished(first, "file://" + downloads("ekonomi") + "/index.html");
        // After a page loads, the reader tells it whether the device is online.
        assertEquals("javascript:controlInternetConnection('on', 'offline')", shadowOf(first).getLastLoadedUrl());
        click(faz2.findViewById(R.id.imgMenu));
        // The toolbar buttons act by calling functions in the current page through javascript:
        // URLs.
        assertEquals("javascript:toggleNav()", shadowOf(first).getLastLoadedUrl());
        click(faz2.findViewById(R.id.imgLessons));
        assertEquals("javascript:ekKaynaklaraGit();", shadowOf(first).getLastLoadedUrl());
        setOffline();
        // The connectivity broadcast makes the reader send the offline state to the page.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(100);
        assertEquals("javascript:controlInternetConnection('off', 'offline')", shadowOf(first).getLastLoadedUrl());

        // A link to a numbered local folder is consumed and moves the pager there, so the link to
        // folder 3 shows page index 3.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "file://" + downloads("ekonomi") + "/3/index.html"));
        settle(300);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("file://" + downloads("ekonomi") + "/3/index.html", shadowOf(web(page(faz2, 3))).getLastLoadedUrl());
        // An external address leaves the current page unchanged.
        faz2.onOverrideUrlLoading("http://www.campus.example/");
        assertEquals(3, pager.getCurrentItem());

        // Back from a later page returns to the first page; back on the first page finishes with
        // RESULT_OK.
        faz2.onBackPressed();
        settle(300);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(faz2.isFinishing());
        faz2.onBackPressed();
        assertTrue(faz2.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(faz2).getResultCode());
        // isRefresh is false because no bookmark changed during this visit.
        assertFalse(shadowOf(faz2).getResultIntent().getBooleanExtra("isRefresh", true));
    }

    @Test
    public void closingTheFaz2ReaderOnItsFirstPageStopsThePagePolling() {
        login("ogrenci1", "sifre1").finish();
        // The threads running before the reader opens are noted, so only timers the reader starts
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Faz2Main faz2 = openFaz2(app().getUserCached().getBook(1001), true);
        settle(300);
        WebView first = web(page(faz2, 0));
        shadowOf(first).getWebViewClient().onPageFinished(first, shadowOf(first).getLastLoadedUrl());
        faz2.onBackPressed();
        assertTrue(faz2.isFinishing());
        // java.util.Timer names its threads "Timer-" followed by a number, so a new thread with
        // that prefix means the page polling is still running.
        await("the page timer to stop", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")));
    }

    @Test
    public void aFaz2BookNotDownloadedReadsOnlineAndOpensAtItsBookmark() {
        login("ogrenci1", "sifre1").finish();
        app().setUser(app().getCurrentUser());
        Book book = app().getUserCached().getBook(1001);
        // A bookmark index of 4 makes the reader open at page index 4.
        book.setBookmarkIndex(4);
        Faz2Main faz2 = openFaz2(book, false);
        settle(300);
        assertEquals(4, ((ViewPager) faz2.findViewById(R.id.customViewpager)).getCurrentItem());
        String url = shadowOf(web(page(faz2, 4))).getLastLoadedUrl();
        assertTrue(url, url.startsWith(String.format(READ_NOW, 1001, 1001)));
        // Online pages append the page's bookmark path to the reading address.
        assertTrue(url, url.endsWith("&customerOfPublisherId=5001&bookmark=4/index.html"));
    }

    @Test
    public void aReportedPageCanBeBookmarkedAndUnbookmarked() {
        login("ogrenci1", "sifre1").finish();
        Book book = app().getUserCached().getBook(1001);
        book.setBookmarkIndex(2);
        Faz2Main faz2 = openFaz2(book, true);
        settle(300);
        ImageView bookmark = faz2.findViewById(R.id.imgBookmark);
        // The bookmark button stays hidden until the page reports its content.
        assertEquals(View.INVISIBLE, bookmark.getVisibility());
        WebView web = web(page(faz2, 2));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // After the page loads, a timer asks it for its HTML through the processHTML interface.
        await("the timer's call", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.INTERFACE.processHTML"));
        // The test acts as the page and reports HTML; its title becomes the bookmark title.
        page(faz2, 2).processHTML("<html><head><title>Ünite 2: Piyasa</title></head><body></body></html>");
        await("the bookmark button", () -> bookmark.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.bookmark_pasif, MainScreenTest.resId(bookmark));

        // Each tap toggles the bookmark: the first adds the item and the book to their caches, the
        // second removes both.
        click(bookmark);
        assertEquals(R.drawable.bookmark_active, MainScreenTest.resId(bookmark));
        BookmarkItem kept = app().getBookmarksCached().getBookmarkItems().get(0);
        assertEquals(2, kept.getBookmarkIndex());
        assertEquals("Ünite 2: Piyasa", kept.getBookmarkTitle());
        assertTrue(app().getBookmarkBooksCached().isBook(book));

        click(bookmark);
        assertEquals(R.drawable.bookmark_pasif, MainScreenTest.resId(bookmark));
        assertTrue(app().getBookmarksCached().getBookmarkItems().isEmpty());
        assertFalse(app().getBookmarkBooksCached().isBook(book));

        // Two presses are needed because the reader is on page index 2 and the first back returns
        // to page 0.
        faz2.onBackPressed();
        faz2.onBackPressed();
        assertTrue(faz2.isFinishing());
        // isRefresh is true because a bookmark changed, so the opening screen knows to reload its
        // bookmarks.
        assertTrue(shadowOf(faz2).getResultIntent().getBooleanExtra("isRefresh", false));
        // Finishing the reader also unregisters its connectivity receiver.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof ConnectivityReceiver));
    }

    @Test
    public void onASmallScreenTheReaderTellsThePage() {
        login("ogrenci1", "sifre1").finish();
        WebView web = readerWebView(openReader(app().getUserCached().getBook(1002), -1, false));
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(String.format(READ_NOW, 1002, 1002)));
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // On the default, not large, screen, a finished page gets the small-screen flag through a
        // javascript: URL.
        assertEquals("javascript:window.Android={smallScreen:true}", shadowOf(web).getLastLoadedUrl());
    }

    private static View childRow(ExpandableListView list) {
        // Only bookmark rows contain LLBookmarkRow, so the first child that has it is the first
        // bookmark.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.LLBookmarkRow) != null)
                return list.getChildAt(i);
        }
        throw new AssertionError("no bookmark row");
    }

    @Test
    public void theBookmarksTabListsTheBookmarksAndOpensThem() {
        login("ogrenci1", "sifre1").finish();
        Book book = app().getUserCached().getBook(1001);
        // Two bookmarks for the same book give one group whose number shows the bookmark count, 2.
        for (int index : new int[]{2, 3}) {
            BookmarkItem item = new BookmarkItem();
            item.setNewsId(1001);
            item.setBookmarkIndex(index);
            item.setBookmarkTitle("Ünite " + index);
            item.setBookmarkUrl("file:///ekonomi/" + index + "/index.html");
            app().getBookmarksCached().addBookmark(item);
        }
        // The book must also be in the bookmarked-books cache for its group to appear.
        app().getBookmarkBooksCached().addBook(book);
        FragmentActivity main = start(FragmentActivity.class);
        click(main.findViewById(R.id.imgBookmarks));
        settle(300);
        ExpandableListView list = main.findViewById(R.id.listView);
        await("the bookmarked books", () -> list.getExpandableListAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View group = MainScreenTest.groupRow(list, 0);
        assertEquals("2", ((TextView) group.findViewById(R.id.txtBookmarkGroupNo)).getText().toString());
        assertEquals("Ekonomi", ((TextView) group.findViewById(R.id.txtBookmarkGroupTitle)).getText().toString());
        View first = childRow(list);
        assertEquals("2", ((TextView) first.findViewById(R.id.txtBookmarkNo)).getText().toString());
        assertEquals("Ünite 2", ((TextView) first.findViewById(R.id.txtBookmarkTitle)).getText().toString());

        // Tapping a bookmark opens the paged reader at that bookmark's index.
        click(first.findViewById(R.id.LLBookmarkRow));
        Faz2Main faz2 = follow(Faz2Main.class);
        settle(300);
        assertEquals(2, ((ViewPager) faz2.findViewById(R.id.customViewpager)).getCurrentItem());

        // One bookmark is removed and the reader's result is delivered with isRefresh set, so the
        // tab must reload and the group count must fall to 1.
        app().getBookmarksCached().removeBookmark(app().getBookmarksCached().getBookmarkItems().get(0));
        shadowOf(main).receiveResult(faz2.getIntent(), Activity.RESULT_OK, new Intent().putExtra("isRefresh", true));
        await("the bookmarks to reload", () -> "1".equals(((TextView) MainScreenTest.groupRow(list, 0).findViewById(R.id.txtBookmarkGroupNo)).getText().toString()));
    }

    @Test
    public void withNoBookmarksTheTabSaysSo() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        click(main.findViewById(R.id.imgBookmarks));
        settle(300);
        TextView message = main.findViewById(R.id.txtWarningMessage2);
        await("the message", () -> message.getVisibility() == View.VISIBLE);
        // With no bookmarks the tab shows its message in the shared warning field.
        assertEquals(app().getString(R.string.msg_ntfy), message.getText().toString());
    }
}
