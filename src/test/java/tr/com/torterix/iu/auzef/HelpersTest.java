/*
 * Tests helpers used across the app, each building its input directly: CryptUtils encryption round
 * trips through hex, TimeUtils relative dates, ReadNtfyCached's per-day read lists in shared
 * preferences, BookInfo URL parsing and merging, BmCm counts read from a book's storageData.json,
 * and BooksLoaderTask reloading books from the kept login. Tests that touch the app context get it
 * from app() in AppTestBase.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import tr.com.torterix.iu.auzef.cache.ReadNtfyCached;
import tr.com.torterix.iu.auzef.devutils.CryptUtils;
import tr.com.torterix.iu.auzef.devutils.TimeUtils;
import tr.com.torterix.iu.auzef.pojo.BmCm;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.BookInfo;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.task.BooksLoaderTask;

public class HelpersTest extends AppTestBase {

    @Test
    public void aTextSurvivesEncryptionAsHex() throws Exception {
        CryptUtils crypt = new CryptUtils();
        String hex = CryptUtils.bytesToHex(crypt.encrypt("ogrenci1:5001"));
        assertNotEquals("ogrenci1:5001", hex);
        // trim drops trailing characters at or below space, such as zero bytes, that the decrypted
        // block may end with.
        assertEquals("ogrenci1:5001", new String(crypt.decrypt(hex), "UTF-8").trim());
        // Turkish letters check that non-ASCII text survives the UTF-8 round trip.
        String turkish = CryptUtils.bytesToHex(crypt.encrypt("Ayşe Yılmaz"));
        assertEquals("Ayşe Yılmaz", new String(crypt.decrypt(turkish), "UTF-8").trim());
    }

    @Test
    public void aBookDateShowsTheMinutesSinceIt() {
        // The date is formatted to the minute, the same form the helper parses.
        String fiveMinutesAgo = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() - 5 * 60000));
        String shown = TimeUtils.getFormattedDate(app(), fiveMinutesAgo);
        // Either 5 or 6 is accepted, because the time is cut to the minute: five minutes before
        // 10:09:59.9 formats as 10:04, and checking at 10:10:00.1 gives 6.
        assertTrue(shown, shown.equals(app().getString(R.string.dakika, "5")) || shown.equals(app().getString(R.string.dakika, "6")));
    }

    @Test
    public void aNotificationReadOnAnEarlierDayCanBeMarkedUnread() {
        // Read lists are kept per day under a key ending in yyyyMMdd, so the key here belongs to
        // yesterday.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        // The preferences file is named after ReadNtfyCached, and the ids read on that day are
        // joined with "~~".
        app().getSharedPreferences(ReadNtfyCached.class.getName(), Context.MODE_PRIVATE).edit()
                .putString("read_notifications" + yesterday, "n1~~n2").commit();
        ReadNtfyCached read = app().getReadNtfyCached();
        read.markNotificationUnread("n1");
        // The change may be stored asynchronously, so it is awaited; n2 in the same day's list
        // must stay read.
        await("n1 to be unread", () -> !read.isNotificationRead("n1"));
        assertTrue(read.isNotificationRead("n2"));
    }

    @Test
    public void bookInfoSurvivesParsingAndAppendsPageData() {
        String url = "http://reader-portal.example/rest/EbookService/uni/saveOrUpdateStudentEBookOperation/?ebookId=1002"
                + "&customerOfPublisherId=5001&pageCounter=1,2&pageTimers=30,40&ebookSession=true&accessTime=202612011000";
        BookInfo info = new BookInfo(url);
        // Parsing and then regenerating must give back the exact same URL.
        assertEquals(url, info.generateUrl());
        // update appends the other info's page data with commas: "1,2" plus "3" gives "1,2,3", and
        // "30,40" plus "50" gives "30,40,50".
        info.update(new BookInfo(url.replace("pageCounter=1,2", "pageCounter=3").replace("pageTimers=30,40", "pageTimers=50")));
        assertEquals("1,2,3", info.getPageCounter());
        assertEquals("30,40,50", info.getPageTimers());
    }

    @Test
    public void bmCmCountsTheBookmarksAndCommentsOfADownloadedBook() throws Exception {
        File storage = downloads("1002/resource/storageData.json");
        storage.getParentFile().mkdirs();
        // bm has three page keys and cm one, so the expected counts are 3 and 1.
        Files.write(storage.toPath(), "{\"bm\":{\"p1\":\"a\",\"p4\":\"b\",\"p9\":\"c\"},\"cm\":{\"p4\":\"not\"}}".getBytes());
        Book book = new Book();
        book.setNewsId(1002);
        // BmCm is given the downloads root and the book id, and finds
        // 1002/resource/storageData.json under it.
        BmCm bmCm = new BmCm(book, app().getDownloadFolder().getAbsolutePath());
        bmCm.create();
        assertEquals(3, bmCm.getBookmarkCount());
        assertEquals(1, bmCm.getCommentCount());
    }

    @Test
    public void booksLoaderTaskKeepsTheKeptLoginsBooks() {
        login("ogrenci1", "sifre1").finish();
        // After a real login, the cached user is replaced with an empty book list and the current
        // user is cleared, so finding three books shows that the task reloaded them through the
        // kept login.
        User empty = new User();
        empty.setBooks(new ArrayList<>());
        app().getUserCached().cachedUser(empty);
        app().setUser(null);
        AtomicBoolean refreshed = new AtomicBoolean();
        BooksLoaderTask task = new BooksLoaderTask(app(), app());
        task.setOnLoadedBooksListener(() -> refreshed.set(true));
        task.execute();
        await("the books to be loaded", refreshed::get);
        assertEquals(3, app().getCurrentUser().getBooks().size());
        assertEquals("Ekonomiye Giriş", app().getUserCached().getAllBooks().get(0).getName());

        AtomicBoolean chosen = new AtomicBoolean();
        // ogrenci2 belongs to two faculties; with explicit credentials the task still calls back,
        // once the first faculty's books are loaded.
        BooksLoaderTask another = new BooksLoaderTask(app(), app(), "ogrenci2", "sifre2");
        another.setOnLoadedBooksListener(() -> chosen.set(true));
        another.execute();
        await("the first faculty's books", chosen::get);
        assertEquals("ogrenci2", app().getCurrentUser().getLogin().getUsername());
    }
}
