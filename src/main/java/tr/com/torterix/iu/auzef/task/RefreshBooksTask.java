/*
 * Refreshes the signed-in user's books and lessons in the background and installs the resulting
 * User in the application. Online with an expired time stamp, it logs in again with the cached
 * credentials, as a login request does; otherwise it rebuilds the user from the cached login,
 * books and lessons. isUpdateData, set only when the network is available, decides whether
 * onPostExecute writes the user back to the user cache. onPostExecute calls refreshBooks on both
 * success and failure, and nonUser is posted when no usable login is cached while online.
 */
package tr.com.torterix.iu.auzef.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.restful.HttpUtil;
import tr.com.torterix.iu.auzef.restful.RestfulUtils;

public class RefreshBooksTask extends AsyncTask<Void, Void, Boolean> {
    private User user;
    private Context context;
    private LoginCached loginCached;
    private Login cachedLogin;
    private IUApplication application;
    /**
     * Set true whenever the network is available, even if the user is then rebuilt from cache
     * rather than fetched.
     */
    private boolean isUpdateData = false;

    public RefreshBooksTask(Context context, IUApplication application) {
        this.context = context;
        this.application = application;
    }

    @Override
    protected void onPreExecute() {
        // loginCached is only assigned here, so the task has to be started through execute before
        // doInBackground can use it.
        loginCached = application.getLoginCached();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ConnectionUtils connectionUtils = new ConnectionUtils();
        if (connectionUtils.isNetworkAvailable(context)) {
            isUpdateData = true;
            // This local shadows the cachedLogin field, which is assigned only in the offline
            // branch and in onPostExecute.
            Login cachedLogin = loginCached.getCachedLogin();
            // With no cached login or after a logout while online, nonUser is posted and false is
            // returned; onPostExecute later still calls refreshBooks.
            if (cachedLogin == null || loginCached.isUserLoggedOut()) {
                if (onRefreshBooksListener != null) {
                    // the listener changes the screen, so it runs on the main thread
                    new Handler(Looper.getMainLooper()).post(onRefreshBooksListener::nonUser);
                }
                return false;
            }
            // A new login request is made only once the cached time has expired; until then the
            // cached books and lessons are reused without a network call.
            if (application.getExpiredTimeCached().isTimeExpired()) {
                String userName = cachedLogin.getUsername();
                String password = cachedLogin.getPassword();
                // Empty username and password together select the demo login; otherwise both are
                // URL-encoded into the query.
                String url = (userName.isEmpty() && password.isEmpty())
                        ? "http://ebook-mobile.example/rest/EbookService/uni/demologin/?faz2Enabled=true"
                        : String.format("https://ebook-mobile.example/rest/EbookService/uni/loginList/?username=%s&password=%s&faz2Enabled=true",
                        Uri.encode(userName),
                        Uri.encode(password));
                try {
                    //objects in array at faculty
                    JSONArray jsonArray = HttpUtil.getJSONArrayData(url);
                    if (jsonArray != null) {
                        RestfulUtils restfulUtils = new RestfulUtils();
                        restfulUtils.context = context;
                        restfulUtils.userAgent = application.userAgent;
                        //parse json
                        user = restfulUtils.parseUserAtFaculty(userName, password, jsonArray, cachedLogin.getFaculty());
                        return true;
                    } else {
                        //object at {} brackets
                        JSONObject jsonObject = HttpUtil.getJSONObjectData(url);
                        if (jsonObject != null) {
                            // A failure result returns false, and onPostExecute then falls back to
                            // the cached login.
                            if (jsonObject.getJSONObject("@login").getString("@result").equalsIgnoreCase("failure"))
                                return false;
                            RestfulUtils restfulUtils = new RestfulUtils();
                            restfulUtils.context = context;
                            restfulUtils.userAgent = application.userAgent;
                            //parse json
                            user = restfulUtils.parseUser(userName, password, jsonObject);
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Because isUpdateData is already true, onPostExecute writes this cache-built user
                // back to the user cache.
                Login cachedLogin1 = loginCached.getCachedLogin();
                if (cachedLogin1 != null) {
                    user = new User();
                    user.setLogin(cachedLogin1);
                    user.setBooks(application.getUserCached().getAllBooks());
                    user.setLessons(application.getUserCached().getLesson());
                    // A logged-out flag turns the rebuilt user into a false result, and the
                    // fallback in onPostExecute checks the same flag, so such a user is not
                    // installed.
                    return !loginCached.isUserLoggedOut();
                }
            }
        } else {
            // Offline, the field is refreshed and the user is built purely from cache;
            // isUpdateData stays false, so nothing is written back.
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
            // user can still be null here when no branch built one.
            Log.i("TAG", "onPostExecutePP: " + user);
            if (result) {
                if (isUpdateData) {
                    application.getUserCached().cachedUser(user);
                }

                application.setUser(user);
                if (onRefreshBooksListener != null) {
                    onRefreshBooksListener.refreshBooks();
                }

            } else {
                //fall back to the cached login
                cachedLogin = loginCached.getCachedLogin();
                // The fallback installs a cache-built user only when a login exists and the user
                // has not logged out; otherwise the application's user is left as it was.
                if (cachedLogin != null && !loginCached.isUserLoggedOut()) {
                    user = new User();
                    user.setLogin(cachedLogin);
                    user.setBooks(application.getUserCached().getAllBooks());
                    user.setLessons(application.getUserCached().getLesson());
                    application.setUser(user);
                }
                // refreshBooks is called even when nothing was installed, so the listener may run
                // with the previous user or with none.
                if (onRefreshBooksListener != null) {
                    onRefreshBooksListener.refreshBooks();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }

    OnRefreshBooksListener onRefreshBooksListener;

    public void setOnRefreshBooksListener(OnRefreshBooksListener onRefreshBooksListener) {
        this.onRefreshBooksListener = onRefreshBooksListener;
    }

    /**
     * nonUser is posted to the main looper from doInBackground, while refreshBooks is called from
     * onPostExecute.
     */
    public interface OnRefreshBooksListener {
        void refreshBooks();

        void nonUser();
    }
}
