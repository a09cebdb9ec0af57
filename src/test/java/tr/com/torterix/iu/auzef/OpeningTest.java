/*
 * Checks how the app starts. launch fetches the launcher intent, confirms it targets the splash
 * screen and starts it. keepLogin sets up a kept login whose cache holds just one book and whose
 * stored expiry value is old or current, then clears the in-memory user. The cache holds one book
 * while a fresh fetch gives three, so a test can tell whether the books came from the cache or
 * from a new fetch. Further tests cover the intro path, sign-out, push subscription, token
 * registration, and the hand-over of push extras.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.activities.IntroActivity;
import tr.com.torterix.iu.auzef.activities.LoginActivity;
import tr.com.torterix.iu.auzef.activities.NotificationActivity;
import tr.com.torterix.iu.auzef.activities.Splash;
import tr.com.torterix.iu.auzef.firebase.AuzefFirebaseInstanceIdService;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.User;

public class OpeningTest extends AppTestBase {

    private Splash launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launch intent must resolve to Splash, so the test also guards the manifest's
        // launcher entry.
        assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());
        return start(Splash.class, launcher);
    }

    /** Keeps a student login as a finished login does, with the given books in the cache. */
    private void keepLogin(boolean expired) {
        login("ogrenci1", "sifre1").finish();
        User kept = new User();
        // Only the first of the three fetched books is kept, so a screen filled from the cache
        // shows one book.
        kept.setBooks(new ArrayList<>(app().getUserCached().getAllBooks().subList(0, 1)));
        app().getUserCached().cachedUser(kept);
        // The expiry preference is written directly, with an old fixed value for an expired login
        // or the current time for a fresh one.
        app().getSharedPreferences("tr.com.torterix.iu.auzef.cache.ExpiredTimeCached", Context.MODE_PRIVATE).edit()
                .putString("EXPIRED_TIME_CACHED", expired ? "202001010000" : tr.com.torterix.iu.auzef.devutils.TimeUtils.getDate_yyyyMMddHHmm()).commit();
        // Clearing the in-memory user makes the next launch depend on what is cached.
        app().setUser(null);
    }

    @Test
    public void newUserGoesThroughTheIntroToLogin() {
        launch();
        IntroActivity intro = follow(IntroActivity.class);
        click(intro.findViewById(R.id.txtSkip));
        follow(LoginActivity.class);
    }

    @Test
    public void keptLoginOpensTheMainScreenFromTheCacheUntilTheKeptTimeExpires() {
        keepLogin(false);
        launch();
        follow(FragmentActivity.class);
        // A fresh kept login is served from the cache, so only one book is shown.
        assertEquals(1, app().getCurrentUser().getBooks().size());

        keepLogin(true);
        launch();
        follow(FragmentActivity.class);
        // An expired login fetches again, so three books appear and the cache is refilled with
        // them.
        assertEquals(3, app().getCurrentUser().getBooks().size());
        assertEquals(3, app().getUserCached().getAllBooks().size());
    }

    @Test
    public void withoutNetworkAKeptLoginOpensTheMainScreenFromTheCache() {
        keepLogin(true);
        // When offline, even an expired kept login falls back to the cached single book.
        setOffline();
        launch();
        follow(FragmentActivity.class);
        assertEquals(1, app().getCurrentUser().getBooks().size());
    }

    @Test
    public void afterSignOutTheIntroOpens() {
        keepLogin(false);
        // The logged-out flag wins over a kept, unexpired login.
        app().getLoginCached().setUserLoggedOut(true);
        launch();
        follow(IntroActivity.class);
    }

    @Test
    public void subscribesToTheTopicAndRegistersTheDeviceTokenOfAKeptStudent() throws Exception {
        keepLogin(false);
        launch();
        follow(FragmentActivity.class);
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("auzef"));
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration happens in the background, so the test polls the stub server until the
        // token appears there.
        await("the token to be registered", () -> registrations(token) > 0);
    }

    private static int registrations(String token) {
        try {
            // Splitting the stub's listing on the token with limit -1 keeps trailing empty parts,
            // so parts minus one counts the token's occurrences; for example, two occurrences give
            // three parts and the result 2.
            return fetch("http://mobile-api.example/stub/registrations/?customerOfPublisherId=5001").split(token, -1).length - 1;
        } catch (Exception e) {
            // A failed fetch gives -1, which fails the check for a positive count, so the waiting
            // test keeps polling.
            return -1;
        }
    }

    @Test
    public void aRefreshedTokenIsRegisteredForTheKeptStudent() {
        keepLogin(false);
        String token = FirebaseInstanceId.getInstance().getToken();
        int before = registrations(token);
        Robolectric.setupService(AuzefFirebaseInstanceIdService.class).onTokenRefresh();
        // A token refresh registers the token once more, so the count must grow by exactly one.
        await("the refreshed token to be registered", () -> registrations(token) == before + 1);
    }

    @Test
    public void pushExtrasAreHandedOnToNotificationActivity() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Push data that arrives as launch-intent extras must be bundled into notify_bundle and
        // passed on to NotificationActivity.
        intent.putExtra("ebookId", "1002").putExtra("pageNo", "3");
        start(Splash.class, intent);
        NotificationActivity notification = follow(NotificationActivity.class);
        Bundle bundle = notification.getIntent().getBundleExtra("notify_bundle");
        assertEquals("1002", bundle.getString("ebookId"));
        assertEquals("3", bundle.getString("pageNo"));
    }
}
