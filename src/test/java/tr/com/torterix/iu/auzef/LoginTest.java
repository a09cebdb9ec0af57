/*
 * Robolectric tests of LoginActivity: a student with one faculty, one choosing between two
 * faculties, the choice dialog when the screen is recreated, a wrong password, empty fields,
 * offline with and without a kept login, a different user after sign-out, and a demo account.
 * submit starts the screen, types both fields and presses Submit, returning at once so each test
 * can await the outcome; login from AppTestBase runs the whole flow through to the main screen.
 * Assertions read the screen's views, the login and user caches, and the next activity started.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.activities.LoginActivity;

public class LoginTest extends AppTestBase {

    private LoginActivity submit(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edtUsername, username);
        type(login, R.id.edtPassword, password);
        click(login.findViewById(R.id.txtSubmit));
        return login;
    }

    @Test
    public void studentInOneFacultyReachesTheMainScreenWithTheirBooks() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        assertEquals("Ayşe Yılmaz", ((TextView) main.findViewById(R.id.txtUserName)).getText().toString());
        ExpandableListView list = main.findViewById(R.id.listView);
        // Three groups: the one book list per course for this student.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("ogrenci1", app().getLoginCached().getCachedLogin().getUsername());
        assertEquals(3, app().getUserCached().getAllBooks().size());
    }

    @Test
    public void studentInTwoFacultiesChoosesOne() {
        LoginActivity login = submit("ogrenci2", "sifre2");
        await("the faculty choice", () -> login.getSupportFragmentManager().findFragmentByTag("login_choice") != null);
        // The faculty choice is a DialogFragment found by its "login_choice" tag once the login
        // reply arrives.
        DialogFragment choice = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("login_choice");
        Spinner spinner = choice.getDialog().findViewById(R.id.spinner1);
        assertEquals(3, spinner.getCount());
        assertEquals("Sosyoloji, (Uzaktan Eğitim)", spinner.getItemAtPosition(2));
        // Choosing index 2 goes on to the main screen with no further click, and the first book
        // listed is then 1002.
        spinner.setSelection(2);
        follow(FragmentActivity.class);
        assertEquals("Sosyoloji, (Uzaktan Eğitim)", app().getLoginCached().getCachedLogin().getFaculty());
        assertEquals(1002, app().getCurrentUser().getBooks().get(0).getNewsId());
    }

    @Test
    public void theFacultyChoiceClosesWhenTheScreenIsRecreated() {
        // The controller is kept so the test can recreate the same activity.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        type(screen.get(), R.id.edtUsername, "ogrenci2");
        type(screen.get(), R.id.edtPassword, "sifre2");
        click(screen.get().findViewById(R.id.txtSubmit));
        await("the faculty choice", () -> screen.get().getSupportFragmentManager().findFragmentByTag("login_choice") != null);
        screen.recreate();
        settle(300);
        // After recreation the faculty choice must not come back.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("login_choice"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsNoLogin() {
        LoginActivity login = submit("ogrenci1", "yanlis");
        await("the error area", () -> login.findViewById(R.id.LLError).getVisibility() == View.VISIBLE);
        // The progress area must be hidden again once the error shows, and no login may be cached.
        assertEquals(View.GONE, login.findViewById(R.id.RLProgressbar).getVisibility());
        assertNull(app().getLoginCached().getCachedLogin());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowTheErrorWithoutARequest() {
        LoginActivity login = submit("ogrenci1", "");
        // The error shows at once with no await, and after the wait no activity has started, so no
        // request was sent.
        assertEquals(View.VISIBLE, login.findViewById(R.id.LLError).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.RLProgressbar).getVisibility());
        settle(500);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void offlineWithoutAKeptLoginShowsTheErrorAndTheNetworkWarning() {
        // Offline before any login, so there is no kept login to fall back on; both the error and
        // the txtOk network dialog appear.
        setOffline();
        LoginActivity login = submit("ogrenci1", "sifre1");
        await("the error area", () -> login.findViewById(R.id.LLError).getVisibility() == View.VISIBLE);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning.findViewById(R.id.txtOk));
    }

    @Test
    public void offlineWithAKeptLoginOpensTheMainScreenFromTheCache() {
        login("ogrenci1", "sifre1").finish();
        setOffline();
        // Offline, the password is checked against the kept login: the wrong one is refused, while
        // the right one opens the main screen with the cached three books.
        LoginActivity wrong = submit("ogrenci1", "yanlis");
        await("the error area", () -> wrong.findViewById(R.id.LLError).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app()).getNextStartedActivity());
        submit("ogrenci1", "sifre1");
        follow(FragmentActivity.class);
        assertEquals(3, app().getCurrentUser().getBooks().size());
    }

    @Test
    public void anotherUserAfterSignOutConfirmsAndWipesTheEarlierUsersData() {
        login("ogrenci1", "sifre1").finish();
        File download = downloads("1002/reader.html");
        download.getParentFile().mkdirs();
        assertTrue(download.getParentFile().isDirectory());
        // The earlier user counts as signed out, which makes a different user's login ask for
        // confirmation first.
        app().getLoginCached().setUserLoggedOut(true);

        submit("akademik@campus.example", "sifre3");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.doYouLogin), ((TextView) confirm.findViewById(R.id.txtMessageContent)).getText().toString());
        click(confirm.findViewById(R.id.txtYes));
        follow(FragmentActivity.class);
        // Confirming wipes the earlier user's downloads, here the 1002 folder; it happens
        // asynchronously, so it is awaited.
        await("the earlier downloads to be wiped", () -> !download.getParentFile().exists());
        // The new login is academic and the signed-out flag is cleared.
        assertTrue(app().getLoginCached().getCachedLogin().isAcademic());
        assertFalse(app().getLoginCached().isUserLoggedOut());
    }

    @Test
    public void reviewerAccountLogsInThroughTheDemoLogin() {
        // This account goes through the demo login instead of the normal one, and comes back with
        // the name "Misafir".
        submit("reviewer@demo.example", "1234");
        follow(FragmentActivity.class);
        assertTrue(app().getCurrentUser().getLogin().isDemo());
        assertEquals("Misafir", app().getCurrentUser().getLogin().getName());
    }
}
