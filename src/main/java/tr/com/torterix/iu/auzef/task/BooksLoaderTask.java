/*
 * Logs a user in off the main thread and, on success, stores the resulting User in the application
 * and its user cache, then tells an optional listener to refresh. Credentials come either from the
 * cached login or from the caller, and an empty username with an empty password selects the demo
 * login. The response is read first as a JSON array of faculties and, if that yields nothing, as a
 * single JSON object.
 */
package tr.com.torterix.iu.auzef.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.restful.HttpUtil;
import tr.com.torterix.iu.auzef.restful.RestfulUtils;

public class BooksLoaderTask extends AsyncTask<Void, Void, Boolean> {
    String userName;
    String password;
    /**
     * Stays null when the four-argument constructor is used, and doInBackground then passes a null
     * faculty to the parser.
     */
    Login cachedLogin;
    private Context context;
    private IUApplication application;
    private User user = new User();
    private LoginCached loginCached;

    /**
     * Credentials are read from the cached login right away, so a cached login has to exist before
     * this constructor runs.
     */
    public BooksLoaderTask(Context context, IUApplication application) {
        loginCached = application.getLoginCached();
        cachedLogin = loginCached.getCachedLogin();
        this.context = context;
        this.application = application;
        this.userName = cachedLogin.getUsername();
        this.password = cachedLogin.getPassword();
    }

    /**
     * Uses the given credentials and leaves cachedLogin unset, so no faculty is preferred when the
     * array response is parsed.
     */
    public BooksLoaderTask(Context context, IUApplication application, String userName, String password) {
        this.context = context;
        this.application = application;
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        loginCached = application.getLoginCached();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Only when both values are empty is the demo login used; otherwise both are URL-encoded
        // into the query, so a password such as a&b is sent as a%26b and cannot split into extra
        // parameters.
        String url = userName.isEmpty() && password.isEmpty() ?
                "http://ebook-mobile.example/rest/EbookService/uni/demologin/?faz2Enabled=true" :
                String.format("https://ebook-mobile.example/rest/EbookService/uni/loginList/?username=%s&password=%s&faz2Enabled=true",
                        Uri.encode(userName),
                        Uri.encode(password));
        try {
            //objects in array at faculty
            JSONArray jsonArray = HttpUtil.getJSONArrayData(url);
            // A null array means the body was not read as a JSON array, and the same URL is then
            // requested a second time and read as an object.
            if (jsonArray != null) {
                RestfulUtils restfulUtils = new RestfulUtils();
                restfulUtils.context = context;
                restfulUtils.userAgent = application.userAgent;
                //parse json object login information
                user = restfulUtils.parseUserAtFaculty(userName, password, jsonArray, cachedLogin == null ? null : cachedLogin.getFaculty());
                return true;
            } else {
                //object at {} brackets
                JSONObject jsonObject = HttpUtil.getJSONObjectData(url);
                if (jsonObject != null) {
                    // A result of failure, in any letter case, ends the task with false and no
                    // user; a missing @login or @result key throws and also ends in false.
                    if (jsonObject.getJSONObject("@login").getString("@result").equalsIgnoreCase("failure"))
                        return false;
                    RestfulUtils restfulUtils = new RestfulUtils();
                    restfulUtils.context = context;
                    restfulUtils.userAgent = application.userAgent;
                    user = restfulUtils.parseUser(userName, password, jsonObject);
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On a false result nothing is stored and no listener is called, so the application keeps
        // its previous user.
        if (result) {
            try {

                // The user is cached and set on the application before the listener runs, so
                // refreshBooks is called only after both updates.
                application.getUserCached().cachedUser(user);
                application.setUser(user);
                if (onLoadedBooksListener != null) {
                    onLoadedBooksListener.refreshBooks();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(result);
    }

    OnLoadedBooksListener onLoadedBooksListener;

    public void setOnLoadedBooksListener(OnLoadedBooksListener onLoadedBooksListener) {
        this.onLoadedBooksListener = onLoadedBooksListener;
    }

    public interface OnLoadedBooksListener {
        void refreshBooks();
    }
}
