/*
 * Covers the notifications tab and push messages. openTab switches to the tab and waits for its
 * list, and row builds a fresh row from the adapter so a test sees current data rather than a
 * stale on-screen view. push sends a message through the messaging service, checks the posted
 * system notification and fires its tap intent. Tests cover list order and content, read state,
 * paging through the footer, the empty case, and where a tap or a push leads.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.activities.NotificationActivity;
import tr.com.torterix.iu.auzef.activities.Splash;
import tr.com.torterix.iu.auzef.activities.WebsiteActivity;
import tr.com.torterix.iu.auzef.firebase.AuzefFirebaseMessagingService;
import tr.com.torterix.iu.auzef.reader.EpubReaderActivity;

public class NotificationTest extends AppTestBase {

    private ListView openTab(FragmentActivity main) {
        click(main.findViewById(R.id.imgNotifications));
        settle(300);
        ListView list = main.findViewById(R.id.lstListView);
        // The list stays hidden until the notifications have loaded.
        await("the notifications", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static View row(ListView list, int index) {
        // No view is passed for reuse, so each call binds a new row from the adapter's current
        // data.
        return list.getAdapter().getView(index, null, list);
    }

    @Test
    public void theTabListsTheStudentsNotificationsNewestFirstAndKeepsThem() {
        ListView list = openTab(login("ogrenci1", "sifre1"));
        // The adapter count includes the footer row, so 4 means three notifications.
        await("three rows", () -> list.getAdapter().getCount() == 4);
        View first = row(list, 0);
        assertEquals("10", ((TextView) first.findViewById(R.id.txtDayVal)).getText().toString());
        assertEquals("Sosyoloji kitabınızın 3. sayfasına göz atın.", ((TextView) first.findViewById(R.id.txtSummary)).getText().toString());
        // Unread rows use this text colour; the tap test checks that the colour changes once the
        // row is read.
        assertEquals(0xFF363B41, ((TextView) first.findViewById(R.id.txtSummary)).getCurrentTextColor());
        assertEquals("Yeni döneme hoş geldiniz.", ((TextView) row(list, 2).findViewById(R.id.txtSummary)).getText().toString());
        // The loaded notifications are also stored in the notification cache.
        assertEquals(3, app().getNotificationCached().getCachedNotifications().size());
        // Three notifications fit in one page, so the footer is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.txtFooter).getVisibility());
    }

    @Test
    public void theFooterShowsTenMoreWhileMoreRemain() {
        ListView list = openTab(login("ogrenci3", "sifre4"));
        // One page shows twenty notifications plus the footer row, so the count is 21.
        await("the first twenty", () -> list.getAdapter().getCount() == 21);
        TextView footer = list.findViewById(R.id.txtFooter);
        assertEquals(View.VISIBLE, footer.getVisibility());
        click(footer);
        // The footer adds the next page; this user has only five more, so the count becomes 25
        // plus the footer, and the footer hides because nothing remains.
        assertEquals(26, list.getAdapter().getCount());
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void withNoNotificationsTheTabSaysSo() {
        // This login has no notifications, so the tab shows the empty-list message instead of a
        // list.
        FragmentActivity main = login("akademik@campus.example", "sifre3");
        openTab(main);
        TextView message = main.findViewById(R.id.txtWarningMessage2);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app().getString(R.string.bildirim_yok), message.getText().toString());
    }

    @Test
    public void aTapMarksItReadAndOpensItsBookPageOrLink() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        ListView list = openTab(main);
        await("three rows", () -> list.getAdapter().getCount() == 4);
        click(row(list, 0).findViewById(R.id.LLNtfyRow));
        // The read mark is stored by notification id, so it survives a rebuild of the list.
        await("n3 to be kept as read", () -> app().getReadNtfyCached().isNotificationRead("n3"));
        EpubReaderActivity reader = follow(EpubReaderActivity.class);
        // The first row points to book 1002 at page 3, and both reach the reader as intent extras.
        assertEquals(1002, reader.getIntent().getLongExtra("NEWSID-TO-READ", 0));
        assertEquals(3, reader.getIntent().getIntExtra("PAGE_NO", 0));
        // A row rebuilt after the tap shows the read colour.
        assertEquals(0xFF878787, ((TextView) row(list, 0).findViewById(R.id.txtSummary)).getCurrentTextColor());

        // The second row carries a link, so it opens the web screen with the address in URL_TO_GO.
        click(row(list, 1).findViewById(R.id.LLNtfyRow));
        WebsiteActivity web = follow(WebsiteActivity.class);
        assertEquals("http://www.campus.example/takvim", web.getIntent().getStringExtra("URL_TO_GO"));
    }

    @Test
    public void leavingTheTabMarksAllReadAndClearsTheBadge() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        ListView list = openTab(main);
        await("three rows", () -> list.getAdapter().getCount() == 4);
        click(main.findViewById(R.id.imgLessons));
        // Leaving the tab marks every listed notification read, and the badge then hides.
        await("all to be read", () -> app().getReadNtfyCached().isNotificationRead("n1") && app().getReadNtfyCached().isNotificationRead("n2"));
        await("the badge to clear", () -> main.findViewById(R.id.RLNotificationCount).getVisibility() == View.GONE);
    }

    /** Posts a push message and taps its notification; returns the screen the tap opens. */
    private NotificationActivity push(Map<String, String> data) throws Exception {
        // The service is created through Robolectric so its lifecycle and context are set up like
        // a real service.
        AuzefFirebaseMessagingService service = Robolectric.setupService(AuzefFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("auzef", data, "Yeni duyuru"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads the first notification the manager reports and checks its title and text.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.app_name), shadowOf(posted).getContentTitle().toString());
        assertEquals("Yeni duyuru", shadowOf(posted).getContentText().toString());
        // Sending the content intent acts as the user's tap and opens NotificationActivity, which
        // then routes to the final screen.
        posted.contentIntent.send();
        return follow(NotificationActivity.class);
    }

    @Test
    public void aPushMessageOpensItsBookPageForAKeptLogin() throws Exception {
        // A finished login leaves a kept login, so a book push can open the reader.
        login("ogrenci1", "sifre1").finish();
        Robolectric.setupService(AuzefFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("auzef", Map.of("ebookId", "1002", "pageNo", "2"), "Önceki duyuru"));
        push(Map.of("ebookId", "1002", "pageNo", "5"));
        EpubReaderActivity reader = follow(EpubReaderActivity.class);
        assertEquals(1002, reader.getIntent().getLongExtra("NEWSID-TO-READ", 0));
        assertEquals(5, reader.getIntent().getIntExtra("PAGE_NO", 0));
    }

    @Test
    public void aPushMessageOpensItsLinkOrTheStart() throws Exception {
        // A push with an external link opens the web screen even with no kept login.
        push(Map.of("externalPushLink", "http://www.campus.example/takvim"));
        assertEquals("http://www.campus.example/takvim", follow(WebsiteActivity.class).getIntent().getStringExtra("URL_TO_GO"));

        // With no kept login, a book push goes to the splash screen instead of the reader.
        push(Map.of("ebookId", "1002", "pageNo", "5"));
        follow(Splash.class);
    }
}
