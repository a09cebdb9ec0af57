/*
 * Runs the launch screen: it subscribes to the "auzef" push topic, starts the registration upload,
 * stores the WebView user agent on the application, and then starts LoginCachedTask after a short
 * delay. The task decides which user data to use. Offline, it builds the user from cache. Online
 * with an expired timer, it logs in again over the network. Online otherwise, it builds the user
 * from cache. onPostExecute then opens the main screen or the intro/login screen and finally
 * forwards any notification extras. The field isUpdateData links the two phases, because it tells
 * onPostExecute whether to write the user back to the cache.
 */
package tr.com.torterix.iu.auzef.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.firebase.SendRegistrationToServer;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.restful.HttpUtil;
import tr.com.torterix.iu.auzef.restful.RestfulUtils;

public class Splash extends androidx.fragment.app.FragmentActivity {

    private IUApplication application;

    /**
     * Set on the worker thread whenever the network is available, including when the user is then
     * built only from cache, and read in onPostExecute.
     */
    private boolean isUpdateData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try {
            application = IUApplication.getInstance();

            FirebaseMessaging.getInstance().subscribeToTopic("auzef");
            new SendRegistrationToServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            WebView webView = new WebView(this);
            // A temporary WebView exists only to read the default user agent, which RestfulUtils
            // later receives for its requests.
            application.userAgent = webView.getSettings().getUserAgentString();

            // The task starts half a second after creation and sleeps another half second, so the
            // splash stays up about a second before any navigation.
            new Handler().postDelayed(() -> new LoginCachedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR), 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens NotificationActivity only when the launch extras carry "ebookId" or
     * "externalPushLink", and passes the whole extras bundle under "notify_bundle". It runs after
     * the next screen has been started, so it opens above that screen.
     */
    public void showNotificationPage() {
        Log.i("TAG", "showNotificationPage: " + getIntent().getExtras());
        if (getIntent().getExtras() != null && (getIntent().getExtras().containsKey("ebookId") || getIntent().getExtras().containsKey("externalPushLink"))) {
            Intent in = new Intent(this, NotificationActivity.class);
            in.putExtra("notify_bundle", getIntent().getExtras());
            startActivity(in);
        }
    }

    /**
     * Only the login path sets the slide/scale transition; the intro opens with the default
     * animation.
     */
    private void startLoginActivity() {
        if (application.getIntroStatusCache().isIntroShowing()) {
            startActivity(new Intent(getApplicationContext(), IntroActivity.class));
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
        }
    }

    private void startMainActivity() {
        finish();
        startActivity(new Intent(this, FragmentActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
    }

    /**
     * Produces a Boolean that means "enter the app". The field user is filled on the worker thread
     * and consumed in onPostExecute on the UI thread.
     */
    private class LoginCachedTask extends AsyncTask<Void, Boolean, Boolean> {

        private User user;
        private Login cachedLogin;
        private LoginCached loginCached;

        @Override
        protected void onPreExecute() {
            // The cache handle is fetched on the UI thread before doInBackground reads it.
            loginCached = application.getLoginCached();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (new ConnectionUtils().isNetworkAvailable(Splash.this)) {
                isUpdateData = true;
                Login login = loginCached.getCachedLogin();

                // With no cached login, or after an explicit logout, the result falls through to
                // false and the login screen follows.
                if (login != null && !loginCached.isUserLoggedOut()) {

                    if (application.getExpiredTimeCached().isTimeExpired()) {
                        String username = login.getUsername();
                        String password = login.getPassword();
                        String jsonUrl;
                        // Empty username and password select the demo-login endpoint. Otherwise
                        // both values are URI-encoded into the query string.
                        if (username.isEmpty() && password.isEmpty())
                            jsonUrl = "http://mobile-service.example/rest/EbookService/uni/demologin/?faz2Enabled=true";
                        else
                            jsonUrl = String.format("https://mobile-service.example/rest/EbookService/uni/loginList/?username=%s&password=%s&faz2Enabled=true", Uri.encode(username), Uri.encode(password));
                        try {
                            // The response is tried first as an array, which is narrowed to the
                            // cached faculty. If that yields null, the same URL is fetched again
                            // and parsed as an object.
                            JSONArray jsonArray = HttpUtil.getJSONArrayData(jsonUrl);

                            if (jsonArray != null) {
                                RestfulUtils restfulUtils = new RestfulUtils();
                                restfulUtils.context = Splash.this;
                                restfulUtils.userAgent = application.userAgent;
                                user = restfulUtils.parseUserAtFaculty(username, password, jsonArray, login.getFaculty());
                                return true;
                            } else {
                                JSONObject jsonObject = HttpUtil.getJSONObjectData(jsonUrl);
                                if (jsonObject != null) {

                                    // An object whose "@login"."@result" equals "failure"
                                    // (ignoring case) makes the result false. Any exception in
                                    // this block also ends in false.
                                    if (jsonObject.getJSONObject("@login").getString("@result").equalsIgnoreCase("failure"))
                                        return false;

                                    RestfulUtils restfulUtils = new RestfulUtils();
                                    restfulUtils.context = Splash.this;
                                    restfulUtils.userAgent = application.userAgent;
                                    user = restfulUtils.parseUser(username, password, jsonObject);
                                    return true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Before the timer expires, no request is made; the user is rebuilt from
                        // the cached login, books and lessons.
                        Login cachedLogin = loginCached.getCachedLogin();
                        if (cachedLogin != null) {
                            user = new User();
                            user.setLogin(cachedLogin);
                            user.setBooks(application.getUserCached().getAllBooks());
                            user.setLessons(application.getUserCached().getLesson());
                            return !loginCached.isUserLoggedOut();
                        }
                    }
                }
            } else {
                cachedLogin = loginCached.getCachedLogin();
                if (cachedLogin != null) {
                    user = new User();
                    user.setLogin(cachedLogin);
                    user.setBooks(application.getUserCached().getAllBooks());
                    user.setLessons(application.getUserCached().getLesson());
                    return !loginCached.isUserLoggedOut();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The login and logout state is checked again on the UI thread. A failed refresh
                // with a cached login still enters the main screen with cached data, so a network
                // failure does not send the user back to login.
                if (loginCached.getCachedLogin() != null && !loginCached.isUserLoggedOut()) {
                    if (result) {
                        // Only when the network was reachable is the user written back to the user
                        // cache.
                        if(isUpdateData)
                            application.getUserCached().cachedUser(user);
                        application.setUser(user);
                        startMainActivity();
                    } else {
                        Login cachedLogin = loginCached.getCachedLogin();
                        if (cachedLogin != null && !loginCached.isUserLoggedOut()) {
                            user = new User();
                            user.setLogin(cachedLogin);
                            user.setBooks(application.getUserCached().getAllBooks());
                            user.setLessons(application.getUserCached().getLesson());
                            application.setUser(user);
                            startMainActivity();
                        } else startLoginActivity();
                    }
                } else {
                    startLoginActivity();
                }
                showNotificationPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

}
