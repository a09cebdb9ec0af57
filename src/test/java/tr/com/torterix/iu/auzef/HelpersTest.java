package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import tr.com.torterix.iu.auzef.devutils.CryptUtils;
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
        assertEquals("ogrenci1:5001", new String(crypt.decrypt(hex), "UTF-8").trim());
    }

    @Test
    public void bookInfoSurvivesParsingAndAppendsPageData() {
        String url = "http://reader-portal.example/rest/EbookService/uni/saveOrUpdateStudentEBookOperation/?ebookId=1002"
                + "&customerOfPublisherId=5001&pageCounter=1,2&pageTimers=30,40&ebookSession=true&accessTime=202612011000";
        BookInfo info = new BookInfo(url);
        assertEquals(url, info.generateUrl());
        info.update(new BookInfo(url.replace("pageCounter=1,2", "pageCounter=3").replace("pageTimers=30,40", "pageTimers=50")));
        assertEquals("1,2,3", info.getPageCounter());
        assertEquals("30,40,50", info.getPageTimers());
    }

    @Test
    public void bmCmCountsTheBookmarksAndCommentsOfADownloadedBook() throws Exception {
        File storage = downloads("1002/resource/storageData.json");
        storage.getParentFile().mkdirs();
        Files.write(storage.toPath(), "{\"bm\":{\"p1\":\"a\",\"p4\":\"b\",\"p9\":\"c\"},\"cm\":{\"p4\":\"not\"}}".getBytes());
        Book book = new Book();
        book.setNewsId(1002);
        BmCm bmCm = new BmCm(book, app().getDownloadFolder().getAbsolutePath());
        bmCm.create();
        assertEquals(3, bmCm.getBookmarkCount());
        assertEquals(1, bmCm.getCommentCount());
    }

    @Test
    public void booksLoaderTaskKeepsTheKeptLoginsBooks() {
        login("ogrenci1", "sifre1").finish();
        User empty = new User();
        empty.setBooks(new ArrayList<>());
        app().getUserCached().cachedUser(empty);
        app().setUser(null);
        AtomicBoolean refreshed = new AtomicBoolean();
        BooksLoaderTask task = new BooksLoaderTask(app(), app());
        task.setOnLoadedBooksListener(() -> refreshed.set(true));
        task.execute();
        await("the books to be loaded", refreshed::get);
        assertEquals(3, app().getUser_2().getBooks().size());
        assertEquals("Ekonomiye Giriş", app().getUserCached().getAllBooks().get(0).getName());
    }
}
