/*
 * Robolectric tests that drive the book download, update, delete and notification-settings flows
 * end to end, checking the files under the downloads folder, the kept-downloads cache and the list
 * rows. Each test logs in or starts FragmentActivity, opens a book row with openBook, clicks
 * views, and uses await or settle to let background work finish before asserting.
 * keepEkonomiVersion1 seeds both the disk and the cache with an older copy of the book with id
 * 1001, for the update and settings tests. serveOnce answers one request from a local socket, so a
 * test can feed the downloader a cut-off reply or a broken archive. The tests rely on group 0
 * holding book 1001 and group 1 holding book 1002.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.download.Downloader;
import tr.com.torterix.iu.auzef.fragments.SettingsFragment;
import tr.com.torterix.iu.auzef.pojo.Book;

/**
 * Native graphics mode makes Robolectric draw real bitmaps, so the thumbnail drawables checked for
 * grey or colour hold actual pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends AppTestBase {

    /** Logs in and opens the group of the given book; returns its row. */
    private View openBook(FragmentActivity main, int group) {
        ExpandableListView list = main.findViewById(R.id.listView);
        // Clicking a group header toggles it, so the click is made only while the group is
        // collapsed; otherwise a second call would close it again.
        if (!list.isGroupExpanded(group))
            MainScreenTest.clickGroup(list, group);
        View row = MainScreenTest.openRow(list);
        // Both the normal and the faz2 thumbnails fill in asynchronously, and the grey and colour
        // checks in the tests would read null drawables without this wait.
        await("the thumbnail", () -> ((ImageView) row.findViewById(R.id.imgLessonThumb)).getDrawable() != null
                && ((ImageView) row.findViewById(R.id.imgLessonThumbFaz2)).getDrawable() != null);
        return row;
    }

    /** Keeps the faz2 book as downloaded at version 1, with that version's files. */
    private void keepEkonomiVersion1() throws Exception {
        // Copies every regular file under the stub ekonomi_v1 tree into downloads/ekonomi, keeping
        // each file's relative path.
        Path from = Paths.get("stubs/server/books/ekonomi_v1");
        try (Stream<Path> files = Files.walk(from)) {
            // A Stream is not Iterable, so its iterator method reference is cast to Iterable for
            // the for-each loop; it can be walked only once.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path to = downloads("ekonomi").toPath().resolve(from.relativize(file).toString());
                // Files.copy creates no parent folders, and it throws if the target already
                // exists, so this should run once on a fresh downloads folder.
                Files.createDirectories(to.getParent());
                Files.copy(file, to);
            }
        }
        // Needs a cached user, so a login must have run first; 1001 is the faz2 book in group 0.
        Book old = app().getUserCached().getBook(1001);
        // Marking the kept copy as "ekonomi_1" is what makes the update button appear, since the
        // update test then waits for "ekonomi_2".
        old.setFaz2Version("ekonomi_1");
        app().getDownloadBooksCached().addDownloadBook(old);
    }

    @Test
    public void downloadingABookUnpacksItAndShowsItDownloaded() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        View row = openBook(main, 1);
        ImageView thumb = row.findViewById(R.id.imgLessonThumb);
        // A book that is not yet downloaded shows a grey thumbnail; waiting for it here makes the
        // later colour check mean the download changed it.
        await("the grey thumbnail", () -> isGrey(thumb));
        click(row.findViewById(R.id.imgDownload));
        await("the book to be kept as downloaded", () -> app().getDownloadBooksCached().isDownloadBook(1002));
        assertTrue(downloads("1002/reader.html").exists());
        assertTrue(downloads("1002/resource/storageData.json").exists());
        // The zip is deleted only after unpacking, so this wait comes after the unpacked files are
        // checked.
        await("the zip to be removed", () -> !downloads("1002/1002.zip").exists());
        settle(500);
        // The row is fetched again because the list may have redrawn after the download ended,
        // leaving the old row view stale.
        View shown = MainScreenTest.openRow(main.findViewById(R.id.listView));
        assertEquals(app().getString(R.string.lessonDownloaded), ((TextView) shown.findViewById(R.id.txtDownloadInfo)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.txtLessonSize)).getText().toString().startsWith("("));
        assertEquals(View.GONE, shown.findViewById(R.id.imgDownload).getVisibility());
        ImageView shownThumb = shown.findViewById(R.id.imgLessonThumb);
        await("the thumbnail in colour", () -> shownThumb.getDrawable() != null && !isGrey(shownThumb));
        ExpandableListView list = main.findViewById(R.id.listView);
        // changes counts data-set notifications; rebinding the downloaded row with getChildView
        // must notify no one, so that drawing a row does not set off another redraw.
        AtomicInteger changes = changes(list.getExpandableListAdapter()::registerDataSetObserver);
        list.getExpandableListAdapter().getChildView(1, 0, true, shown, list);
        assertEquals(0, changes.get());
    }

    /** Answers the next request on the socket with the given bytes, then closes the connection. */
    private static void serveOnce(ServerSocket server, String head, byte[] body) {
        // Runs on its own thread because accept blocks until the app connects, while the test
        // thread goes on to click Download.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Skips the request line and headers up to the blank line that ends them; the
                // request itself is not checked.
                while (!request.readLine().isEmpty()) {
                }
                // head carries the status line and headers, and for the chunked reply also the
                // first chunk-size line; body is then written raw.
                socket.getOutputStream().write(head.getBytes());
                socket.getOutputStream().write(body);
            } catch (IOException e) {
                // Runnable cannot throw checked exceptions, so socket errors are rethrown
                // unchecked on the server thread.
                throw new UncheckedIOException(e);
            }
        }).start();
    }

    @Test
    public void aDownloadCutOffOrWithABrokenArchiveLeavesTheBookToDownloadAgain() throws Exception {
        // Builds a one-entry zip whose reader.html is 20000 seeded random bytes, so the archive is
        // the same on every run and barely compresses.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("reader.html"));
            byte[] page = new byte[20000];
            new Random(1).nextBytes(page);
            out.write(page);
        }
        byte[] archive = zip.toByteArray();
        FragmentActivity main = login("ogrenci1", "sifre1");
        ExpandableListView list = main.findViewById(R.id.listView);
        View row = openBook(main, 1);
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            // Points the book at index 1, the book with id 1002, at the local server instead of
            // the stub server.
            app().getCurrentUser().getBooks().get(1).setUrl(":" + server.getLocalPort() + "/1002.zip");
            // the connection drops after the entries, before the archive's last bytes
            byte[] cut = Arrays.copyOf(archive, archive.length - 10);
            // The chunk-size line announces exactly cut.length bytes, but no terminating zero-size
            // chunk follows before the socket closes, so the transfer ends unfinished.
            serveOnce(server, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(cut.length) + "\r\n", cut);
            // a row whose thumbnail never loaded
            ((ImageView) row.findViewById(R.id.imgLessonThumb)).setImageDrawable(null);
            click(row.findViewById(R.id.imgDownload));
            // The downloads list empties when the download ends, whether or not it succeeded.
            await("the download to end", () -> app().getDownloads().isEmpty());
            settle(500);
            assertFalse(app().getDownloadBooksCached().isDownloadBook(1002));
            // The Download button must be visible again, so the user can retry.
            assertEquals(View.VISIBLE, MainScreenTest.openRow(list).findViewById(R.id.imgDownload).getVisibility());

            // the whole reply comes, but the archive breaks off inside its entry
            serveOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n", Arrays.copyOf(archive, 1000));
            // serveOnce accepts a single connection, so each download attempt needs its own
            // serveOnce call on the same server.
            click(MainScreenTest.openRow(list).findViewById(R.id.imgDownload));
            await("the download to end", () -> app().getDownloads().isEmpty());
            settle(500);
            // With Content-Length 1000 matching the 1000 bytes sent, the HTTP transfer completes
            // and only unpacking fails, which must still leave the book not kept.
            assertFalse(app().getDownloadBooksCached().isDownloadBook(1002));
            assertEquals(View.VISIBLE, MainScreenTest.openRow(list).findViewById(R.id.imgDownload).getVisibility());
        }
    }

    @Test
    public void cancellingRemovesThePartialFolderAndRestoresTheButton() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        View row = openBook(main, 1);
        click(row.findViewById(R.id.imgDownload));
        // Cancels straight after starting, while the download is still running.
        click(row.findViewById(R.id.imgCancelDownload));
        assertEquals(app().getString(R.string.toastCancelDownload), ShadowToast.getTextOfLatestToast());
        // The partial folder can outlive the cancel click for a moment, so its removal is awaited.
        await("the partial folder to be removed", () -> !downloads("1002").exists());
        settle(300);
        assertFalse(app().getDownloadBooksCached().isDownloadBook(1002));
        assertEquals(View.VISIBLE, MainScreenTest.openRow(main.findViewById(R.id.listView)).findViewById(R.id.imgDownload).getVisibility());
    }

    @Test
    public void aFifthDownloadShowsTheLimit() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        View row = openBook(main, 1);
        // Fills the downloads list with four queued Downloader objects for ids 2000 to 2003, none
        // of them started, so the next click is the fifth.
        for (int i = 0; i < 4; i++) {
            Downloader running = new Downloader("http://reader-portal.example/books/100" + i + ".zip", "", "");
            Book book = new Book();
            book.setNewsId(2000 + i);
            running.setBookToDownload(book);
            app().getDownloads().add(running);
        }
        click(row.findViewById(R.id.imgDownload));
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.downloadCountMessage), shadowOf(limit).getMessage().toString());
        // The count staying at four shows that the click added no download.
        assertEquals(4, app().getDownloads().size());
    }

    @Test
    public void withoutNetworkTheWarningShowsAndNothingStarts() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        View row = openBook(main, 1);
        // Goes offline after the row is open, so only the download click sees the missing network.
        setOffline();
        click(row.findViewById(R.id.imgDownload));
        // A dialog with a txtOk view is the network warning; the list staying empty shows that no
        // download started.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.txtOk) != null);
        assertEquals(0, app().getDownloads().size());
    }

    @Test
    public void updatingAFaz2BookAppliesWhatChangedSinceItsVersion() throws Exception {
        // Logs in to fill the caches, then finishes the screen so a new FragmentActivity starts
        // with the seeded older version.
        login("ogrenci1", "sifre1").finish();
        keepEkonomiVersion1();
        FragmentActivity main = start(FragmentActivity.class);
        await("the books to be listed", () -> main.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        // Group 0 holds the faz2 book with id 1001.
        View row = openBook(main, 0);
        TextView update = row.findViewById(R.id.txtUpdate);
        assertEquals(View.VISIBLE, update.getVisibility());
        click(update);
        // get(0) is the only kept book here, so its faz2 version shows when the update has been
        // recorded.
        await("the new version to be kept", () -> "ekonomi_2".equals(app().getDownloadBooksCached().getDownloadBooks().get(0).getFaz2Version()));
        // Checks each kind of change: page 3 added, page 2 rewritten with new text, eski_not.html
        // removed, and the 1001_ekonomi working folder cleaned up.
        assertTrue(downloads("ekonomi/3/index.html").exists());
        assertTrue(new String(Files.readAllBytes(downloads("ekonomi/2/index.html").toPath()), "UTF-8").contains("denge fiyatı"));
        await("the removed page to go", () -> !downloads("ekonomi/eski_not.html").exists());
        await("the update folder to go", () -> !downloads("1001_ekonomi").exists());
        settle(300);
        assertEquals(View.GONE, MainScreenTest.openRow(main.findViewById(R.id.listView)).findViewById(R.id.txtUpdate).getVisibility());
    }

    private SettingsFragment openSettings(FragmentActivity main) {
        click(main.findViewById(R.id.txtSettings));
        // The settings fragment sets the list adapter once it has loaded, so a non-null adapter
        // means the fragment is ready.
        await("the settings list", () -> ((ListView) main.findViewById(R.id.lstListView)).getAdapter() != null);
        // fragContent is the fragment currently shown in the activity, which after the click is
        // SettingsFragment.
        return (SettingsFragment) main.fragContent;
    }

    @Test
    public void settingsListsTheDownloadedBooksAndDeletesThem() throws Exception {
        login("ogrenci1", "sifre1").finish();
        keepEkonomiVersion1();
        // Adds a second kept book, 1002, with a 2048-byte reader.html, which is why its size text
        // is expected to contain "2".
        downloads("1002").mkdirs();
        Files.write(downloads("1002/reader.html").toPath(), new byte[2048]);
        app().getDownloadBooksCached().addDownloadBook(app().getUserCached().getBook(1002));
        FragmentActivity main = start(FragmentActivity.class);
        openSettings(main);
        ListView list = main.findViewById(R.id.lstListView);
        // Two rows: ekonomi from keepEkonomiVersion1 and 1002 added above.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtDltAllDwnlad).getVisibility());
        View second = list.getAdapter().getView(1, null, list);
        // The book with id 1002 is listed as "Sosyoloji".
        assertEquals("Sosyoloji", ((TextView) second.findViewById(R.id.txtLessonName)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.txtDelete)).getText().toString().contains("2"));

        click(second.findViewById(R.id.imgDelete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.delete_book_message), ((TextView) confirm.findViewById(R.id.txtMessageContent)).getText().toString());
        click(confirm.findViewById(R.id.txtYes));
        await("the book to be deleted", () -> app().getString(R.string.toastDelete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(downloads("1002").exists());
        assertFalse(app().getDownloadBooksCached().isDownloadBook(1002));
        await("the list to reload", () -> list.getAdapter().getCount() == 1);
        // Delete-all is visible with two kept books and hidden once only one is left.
        assertEquals(View.GONE, main.findViewById(R.id.txtDltAllDwnlad).getVisibility());

        // Re-adds 1002 to the cache only, with no folder, and opens a new screen so that settings
        // reload with two books and show delete-all.
        app().getDownloadBooksCached().addDownloadBook(app().getUserCached().getBook(1002));
        FragmentActivity again = start(FragmentActivity.class);
        openSettings(again);
        click(again.findViewById(R.id.txtDltAllDwnlad));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txtYes));
        await("all books to be deleted", () -> app().getString(R.string.toastAllDelete).equals(ShadowToast.getTextOfLatestToast()));
        // Delete-all removes the ekonomi folder as well as emptying the cache.
        assertFalse(downloads("ekonomi").exists());
        assertTrue(app().getDownloadBooksCached().getDownloadBooks().isEmpty());
        await("the no-downloads message", () -> again.findViewById(R.id.txtWarningMessage2).getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.msg_download), ((TextView) again.findViewById(R.id.txtWarningMessage2)).getText().toString());
    }

    @Test
    public void theNotificationsSwitchKeepsWhatTheSystemReports() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        openSettings(main);
        ImageView icon = main.findViewById(R.id.imgNtfy);
        // Notifications start switched on after login.
        assertEquals(R.drawable.bildirimler_on, MainScreenTest.resId(icon));
        click(icon);
        // Clicking the icon opens the system notification settings for a result instead of
        // toggling the preference directly.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());

        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // The shadow AppOpsManager reports posting notifications as ignored, which stands for the
        // user turning them off in system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_IGNORED);
        // RESULT_CANCELED still makes the screen read the system state, so the icon follows what
        // the system reports, not the result code.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.bildirimler_off, MainScreenTest.resId(icon));
        assertFalse(app().getReceiveNotificationsCached().isReceiveNotifications());
        // Leaving the "auzef" topic happens asynchronously, so it is awaited.
        await("the topic to be left", () -> !FirebaseMessaging.getInstance().isSubscribed("auzef"));

        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowed again with RESULT_OK, the icon turns back on and the topic is joined again.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(R.drawable.bildirimler_on, MainScreenTest.resId(icon));
        await("the topic to be joined", () -> FirebaseMessaging.getInstance().isSubscribed("auzef"));
    }

    @Test
    public void theMainScreenKeepsTheReadersAndAssetsCurrent() throws Exception {
        // A stale assets folder dated 20250101 is planted before login, so the test can check that
        // the newer one replaces it.
        downloads("assetsTimestamp_20250101").mkdirs();
        login("ogrenci1", "sifre1");
        File reader = new File(app().getReadersFolder(), "Reader_v3/reader.html");
        // Logging in starts fetching the reader and the assets in the background; both are
        // awaited.
        await("the reader to be fetched", reader::exists);
        await("the assets to be fetched", () -> downloads("assetsTimestamp_20261201").isDirectory());
        assertTrue(downloads("common/style.css").exists());
        assertFalse(downloads("assetsTimestamp_20250101").exists());
        // listFiles returns null for a path that is not a directory, which includes a path that no
        // longer exists.
        assertNull(new File(app().getReadersFolder(), "Reader_v3.zip").listFiles());
    }
}
