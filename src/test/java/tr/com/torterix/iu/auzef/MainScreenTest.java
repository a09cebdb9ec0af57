/*
 * Drives the app's main screen through Robolectric after a login to check its visible behaviour.
 * The helpers at the top are shared with other test classes: groupRow and clickGroup locate and
 * tap a group header, and openRow finds the expanded book row under it. settleDrawer steps the
 * navigation drawer until it rests, and resId reads which drawable resource an image was built
 * from. Each test then covers one area: the lesson list, refetching books, the series dialog, the
 * drawer, the tabs, the back-key rules, the web links and sign-out.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.adapters.SeriesBooksAdapter;
import tr.com.torterix.iu.auzef.activities.InnerLinkActivity;
import tr.com.torterix.iu.auzef.activities.IntroActivity;
import tr.com.torterix.iu.auzef.activities.Splash;
import tr.com.torterix.iu.auzef.activities.WebsiteActivity;
import tr.com.torterix.iu.auzef.fragments.BookmarkFragment;
import tr.com.torterix.iu.auzef.fragments.MainFragment;
import tr.com.torterix.iu.auzef.fragments.NotificationFragment;
import tr.com.torterix.iu.auzef.fragments.SeriesDialogFragment;
import tr.com.torterix.iu.auzef.fragments.SettingsFragment;
import tr.com.torterix.iu.auzef.pojo.Book;

/**
 * Native graphics mode makes Robolectric actually draw bitmaps, which the grey-thumbnail pixel
 * check needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestBase {

    /** The row of the open group's book, as the list shows it. */
    static View openRow(ExpandableListView list) {
        // Only an expanded book row contains txtWeek, so the first on-screen child that has it is
        // the open group's row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.txtWeek) != null)
                return list.getChildAt(i);
        }
        // If no child has that field, no group is open, so the helper fails the test instead of
        // returning null.
        throw new AssertionError("no open group");
    }

    static View groupRow(ExpandableListView list, int group) {
        // getChildAt indexes only the views on screen, so the flat list position is shifted by the
        // first visible position. For example, group 2 at flat position 5 with position 3 as the
        // first visible row is child 2.
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - list.getFirstVisiblePosition());
    }

    static void clickGroup(ExpandableListView list, int group) {
        // The flat position and the group index are passed as position and id, matching what a
        // real tap on the header would report.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(groupRow(list, group), flat, group);
        // The wait lets the expand or collapse finish before the caller checks the group state.
        settle(500);
    }

    /** Pumps the drawer's frames until it has settled open or closed. */
    static void settleDrawer(DrawerLayout drawer, boolean open) {
        await("the drawer to settle", () -> {
            // Each poll calls computeScroll to advance the drawer's slide by one step until the
            // target state is reached.
            drawer.computeScroll();
            // Both checks must agree, because during the slide the drawer can be visible while not
            // yet counted as open.
            return drawer.isDrawerOpen(GravityCompat.START) == open && drawer.isDrawerVisible(GravityCompat.START) == open;
        });
    }

    static int resId(ImageView view) {
        // Uses the shadow's record of the resource id the drawable was built from, so a test can
        // tell the selected icon from the plain one.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lessonsListShowsANumberedGroupPerBookWithTheOpenBooksDetails() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        ExpandableListView list = main.findViewById(R.id.listView);
        // This login has three books, so the list has three groups.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        View first = groupRow(list, 0);
        // Group numbers are shown with two digits and start at one, so group 0 reads "01".
        assertEquals("01", ((TextView) first.findViewById(R.id.txtLessonsNum)).getText().toString());
        assertEquals("Ekonomi", ((TextView) first.findViewById(R.id.txtLessonName)).getText().toString());
        // The first group may already be expanded when the screen opens, so it is only tapped when
        // closed; a tap on an open group would collapse it.
        if (!list.isGroupExpanded(0))
            clickGroup(list, 0);
        assertTrue(list.isGroupExpanded(0));

        View row = openRow(list);
        // The week field holds a relative time that ends with the word "önce".
        assertTrue(((TextView) row.findViewById(R.id.txtWeek)).getText().toString().endsWith("önce"));
        assertEquals(app().getString(R.string.download), ((TextView) row.findViewById(R.id.txtDownloadInfo)).getText().toString());
        // The book size is shown with a trailing " b" unit.
        assertTrue(((TextView) row.findViewById(R.id.txtLessonSize)).getText().toString().endsWith(" b"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgDownload).getVisibility());
        Book book = app().getCurrentUser().getBooks().get(0);
        // The thumbnail file must already be saved on disk before the row can show it.
        assertTrue(new File(book.getThumbsPath()).exists());
        ImageView wide = row.findViewById(R.id.imgLessonThumbFaz2);
        // The wide thumbnail loads later, so the test waits for it to appear and to have grey
        // pixels.
        await("the grey thumbnail", () -> wide.getVisibility() == View.VISIBLE && isGrey(wide));

        // Opening a second group collapses the first, so at most one group is expanded.
        clickGroup(list, 1);
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void withNoUserInMemoryTheBooksAreFetchedAgain() {
        // Finishing the screen keeps the cached login; clearing the in-memory user then makes the
        // next start fetch the books again.
        login("ogrenci1", "sifre1").finish();
        app().setUser(null);
        FragmentActivity main = start(FragmentActivity.class);
        ExpandableListView list = main.findViewById(R.id.listView);
        // The list is ready only once it has an adapter and is visible again.
        await("the books to be fetched again", () -> list.getExpandableListAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals(3, app().getCurrentUser().getBooks().size());

        // With the user cleared a second time, a tap on the warning message must start another
        // fetch, which sets the user again.
        app().setUser(null);
        click(main.findViewById(R.id.txtWarningMessage));
        await("a tap on the warning to fetch them again", () -> app().getCurrentUser() != null);
    }

    @Test
    public void aBookWithASeriesOpensTheSeriesDialog() {
        login("ogrenci1", "sifre1").finish();
        // The third book carries a series; its second series book is stored as downloaded before
        // the screen starts.
        Book second = app().getCurrentUser().getBooks().get(2).getSeriesData().getSerieBooks().get(1);
        app().getDownloadBooksCached().addDownloadBook(second);
        // The controller is kept so the activity can be recreated later while the dialog is open.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity main = screen.get();
        ExpandableListView list = main.findViewById(R.id.listView);
        await("the books to be listed", () -> list.getVisibility() == View.VISIBLE);
        if (!list.isGroupExpanded(2))
            clickGroup(list, 2);
        // Tapping read on a book that has a series opens the series dialog instead of the reader.
        openRow(list).findViewById(R.id.RLReadBook).performClick();
        settle(300);
        DialogFragment series = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SeriesDialogFragment.class.getName());
        ListView books = series.getDialog().findViewById(R.id.lstListView);
        // The series has two books, so the dialog list holds two rows.
        assertEquals(2, books.getAdapter().getCount());
        View first = books.getAdapter().getView(0, null, books);
        assertEquals("Hukuk 1: Anayasa", ((TextView) first.findViewById(R.id.txtLessonName)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgDownload).getVisibility());
        // The counter records data-set notifications from the adapter while a row is rebuilt.
        AtomicInteger changes = changes(books.getAdapter()::registerDataSetObserver);
        // Passing the first row as the view to reuse checks that every field is rebound to book 2,
        // and that reuse fires no change notification.
        View reused = books.getAdapter().getView(1, first, books);
        assertEquals("Hukuk 2: Borçlar", ((TextView) reused.findViewById(R.id.txtLessonName)).getText().toString());
        assertEquals(View.GONE, reused.findViewById(R.id.LLDelete).getVisibility());
        assertEquals(0, changes.get());
        ((SeriesBooksAdapter) books.getAdapter()).setDownloadProgress("42", app().getCurrentUser().getBooks().get(2).getSeriesData().getSerieBooks().get(0));
        assertFalse(((TextView) reused.findViewById(R.id.txtDownload)).getText().toString().contains("42"));
        click(series.getDialog().findViewById(R.id.txtClose));
        settle(300);
        // Close removes the dialog fragment from the fragment manager.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SeriesDialogFragment.class.getName()));

        openRow(list).findViewById(R.id.RLReadBook).performClick();
        settle(300);
        // The dialog is opened again and the activity is recreated; the dialog fragment must not
        // come back after recreation.
        screen.recreate();
        settle(300);
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(SeriesDialogFragment.class.getName()));
    }

    @Test
    public void theDrawerShowsTheUserAndLeadsToSettings() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        click(main.findViewById(R.id.imgMenu));
        // The drawer header shows the user's name, program and section once the drawer has fully
        // opened.
        settleDrawer(main.findViewById(R.id.drawer_layout), true);
        assertEquals("Ayşe Yılmaz", ((TextView) main.findViewById(R.id.txtUserName)).getText().toString());
        // The program text is trimmed before comparing, so surrounding whitespace from the layout
        // or data is ignored.
        assertEquals("İşletme", ((TextView) main.findViewById(R.id.txtUserLessonName)).getText().toString().trim());
        assertEquals("Açık Öğretim", ((TextView) main.findViewById(R.id.txtUserSectionName)).getText().toString());
        ImageView photo = main.findViewById(R.id.imgUserPhoto);
        assertNotNull(photo.getDrawable());

        click(main.findViewById(R.id.txtSettings));
        settle(500);
        // fragContent is the fragment currently shown in the content area.
        assertTrue(main.fragContent instanceof SettingsFragment);
    }

    @Test
    public void theTabsSwitchScreensAndMarkTheirOwnTab() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        // The unread badge appears only after the notifications load; this user has three unread.
        await("the unread badge", () -> main.findViewById(R.id.RLNotificationCount).getVisibility() == View.VISIBLE);
        assertEquals("3", ((TextView) main.findViewById(R.id.txtNotificationCount)).getText().toString());
        // The tab icon of the current screen uses its selected drawable and the other tabs use
        // plain ones.
        assertEquals(R.drawable.dersler_secili, resId(main.findViewById(R.id.imgLessons)));

        click(main.findViewById(R.id.imgBookmarks));
        settle(300);
        assertTrue(main.fragContent instanceof BookmarkFragment);
        assertEquals(R.drawable.yerimi_secili, resId(main.findViewById(R.id.imgBookmarks)));
        assertEquals(R.drawable.derslerim, resId(main.findViewById(R.id.imgLessons)));

        // Tapping the badge area opens the notifications tab just as the icon does.
        click(main.findViewById(R.id.RLNotificationCount));
        settle(300);
        assertTrue(main.fragContent instanceof NotificationFragment);
        assertEquals(R.drawable.bildirim_secili, resId(main.findViewById(R.id.imgNotifications)));

        click(main.findViewById(R.id.imgLessons));
        settle(300);
        assertTrue(main.fragContent instanceof MainFragment);
    }

    @Test
    public void backClosesTheDrawerThenReturnsToLessonsThenAsksForASecondPress() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(main.findViewById(R.id.imgMenu));
        settleDrawer(drawer, true);
        // While the drawer is open, back closes the drawer and does not leave the screen.
        main.onBackPressed();
        settleDrawer(drawer, false);

        click(main.findViewById(R.id.imgBookmarks));
        settle(300);
        // From any other tab, back returns to the lessons tab first.
        main.onBackPressed();
        settle(300);
        assertTrue(main.fragContent instanceof MainFragment);

        // On the lessons tab, the first back only shows a toast asking for a second press.
        main.onBackPressed();
        assertEquals(app().getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The wait lets the second-press window run out, so the next back counts as a new first
        // press: it shows the toast again and does not finish.
        settle(2500);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWithADownloadRunningAsksAndCancelsIt() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        ((tr.com.torterix.iu.auzef.fragments.BaseFragment) main.fragContent).downloadBook(app().getCurrentUser().getBooks().get(1));
        assertEquals(1, app().getDownloads().size());
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        // With a download running, back asks for confirmation instead of showing the second-press
        // toast.
        assertEquals(app().getString(R.string.exit_message), ((TextView) ask.findViewById(R.id.txtMessageContent)).getText().toString());
        click(ask.findViewById(R.id.txtYes));
        // Confirming cancels the running download before the screen finishes.
        assertEquals(0, app().getDownloads().size());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDrawersWebLinksOpenTheirPages() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        click(main.findViewById(R.id.txtAuzefWebpage));
        // Each drawer link opens the web screen with its own address.
        WebsiteActivity auzef = follow(WebsiteActivity.class);
        assertEquals("http://portal.example", shadowOf((WebView) auzef.findViewById(R.id.webView)).getLastLoadedUrl());

        click(main.findViewById(R.id.txtProgramWebpage));
        WebsiteActivity program = follow(WebsiteActivity.class);
        WebView web = program.findViewById(R.id.webView);
        assertEquals("http://www.campus.example/isletme", shadowOf(web).getLastLoadedUrl());
        // This request stands for an image on the page, not the main frame.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://www.campus.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "failed"; }
        });
        // An error for a sub-resource neither shows the warning nor changes the loaded page.
        assertEquals(View.GONE, program.findViewById(R.id.RLWarning).getVisibility());
        assertEquals("http://www.campus.example/isletme", shadowOf(web).getLastLoadedUrl());
        // The older four-argument callback reports an error for the page's own address, and that
        // error does show the warning.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "http://www.campus.example/isletme");
        assertEquals(View.VISIBLE, program.findViewById(R.id.RLWarning).getVisibility());
        // The back area finishes the web screen.
        click(program.findViewById(R.id.RLBack));
        assertTrue(program.isFinishing());
    }

    @Test
    public void innerLinkShowsItsAddressAndClosesFromItsBackArea() {
        // The inner-link screen loads the address passed in the html5_url extra.
        InnerLinkActivity inner = start(InnerLinkActivity.class, new Intent(app(), InnerLinkActivity.class).putExtra("html5_url", "http://www.campus.example/takvim"));
        assertEquals("http://www.campus.example/takvim", shadowOf((WebView) inner.findViewById(R.id.webView1)).getLastLoadedUrl());
        click(inner.findViewById(R.id.RLBack));
        assertTrue(inner.isFinishing());
    }

    @Test
    public void signingOutClosesTheScreenAndTheNextStartShowsTheIntro() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        click(main.findViewById(R.id.txtSignOut));
        // Sign-out first asks for confirmation in a dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.exit), ((TextView) ask.findViewById(R.id.txtMessageContent)).getText().toString());
        click(ask.findViewById(R.id.txtYes));
        assertTrue(main.isFinishing());
        // Confirming stores the logged-out flag, so on the next launch the splash screen routes to
        // the intro instead of the main screen.
        assertTrue(app().getLoginCached().isUserLoggedOut());
        start(Splash.class);
        follow(IntroActivity.class);
    }
}
