package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.activities.LoginActivity;
import tr.com.torterix.iu.auzef.application.IUApplication;

/**
 * What the tests share: the app under Robolectric, waiting for its looper and background tasks,
 * following the activities it starts, and logging in against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected IUApplication app() {
        return (IUApplication) RuntimeEnvironment.getApplication();
    }

    /** A file in the app's download folder. */
    protected File downloads(String path) {
        return new File(app().getDownloadFolder(), path);
    }

    /** Runs the main looper, with its clock, for about the given time while background tasks go on. */
    protected static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds of real time. */
    protected static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(app(), activity));
    }

    /** Waits for the app to start an activity of the given class, and starts it. */
    protected <T extends Activity> T follow(Class<T> activity) {
        Intent[] next = new Intent[1];
        await(activity.getSimpleName() + " to be started", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return start(activity, next[0]);
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(View view) {
        assertNotNull(view);
        view.performClick();
    }

    /** Logs in on LoginActivity and returns the main screen it opens, with its books loaded. */
    protected FragmentActivity login(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edtUsername, username);
        type(login, R.id.edtPassword, password);
        click(login.findViewById(R.id.txtSubmit));
        FragmentActivity main = follow(FragmentActivity.class);
        await("the books to be listed", () -> main.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Whether the view shows its image without colour (needs the NATIVE graphics mode). */
    protected static boolean isGrey(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable))
            return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }

    /** Counts the changes an adapter reports from now on; register is its registerDataSetObserver. */
    protected static AtomicInteger changes(Consumer<DataSetObserver> register) {
        AtomicInteger count = new AtomicInteger();
        register.accept(new DataSetObserver() {
            @Override
            public void onChanged() {
                count.incrementAndGet();
            }
        });
        return count;
    }

    /** Reads what the server stand-in answers at a URL. */
    protected static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
