/*
 * Fetches notifications for the current user in the background and hands a list to an optional
 * listener on the main thread. Fresh non-empty results replace the cached notifications. When
 * offline, when the fetch gives an empty or null list, or when a null pointer occurs, the cached
 * list is delivered instead.
 */
package tr.com.torterix.iu.auzef.task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import java.util.List;

import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.pojo.Notification;
import tr.com.torterix.iu.auzef.pojo.StudentLogin;
import tr.com.torterix.iu.auzef.restful.HttpUtil;
import tr.com.torterix.iu.auzef.restful.RestfulUtils;

public class NotificationLoaderTask extends AsyncTask<Void, Void, Void> {
    private IUApplication application;
    private Context context;
    List<Notification> notificationList;

    public NotificationLoaderTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The application is looked up here rather than in the constructor, so it is only
        // available once execute has run onPreExecute.
        application = IUApplication.getInstance();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            ConnectionUtils connectionUtils = new ConnectionUtils();
            boolean isOnline = connectionUtils.isNetworkAvailable(context);
            if (isOnline) {
                String notificationUrl = "http://ebook-mobile.example/rest/EbookService/uni/"
                        + "notifications/?customerOfPublisherId=%d";
                // Only student logins supply a customer-of-publisher id; any other type queries
                // with id 0, giving customerOfPublisherId=0.
                String userType = application.getCurrentUser().getLogin().getType();
                long userId = userType.equals("student") ? ((StudentLogin) application.getCurrentUser().getLogin()).getCustomerOfPublisherId() : 0;
                JSONArray jsonArray = HttpUtil.getJSONArrayData(String.format(notificationUrl, userId));
                notificationList = RestfulUtils.getNotificationsFromJsonArray(jsonArray);
            }
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // An empty fetched list is not cached, so it cannot overwrite earlier notifications.
            if (notificationList != null && notificationList.size() > 0) {
                //cached notification list
                application.getNotificationCached().cachedNotifications(notificationList);
            } else {
                notificationList = application.getNotificationCached().getCachedNotifications();
            }
            if (onLoadedListener != null) {
                // In the fallback case the listener gets whatever the notification cache returns.
                onLoadedListener.onLoadedNotification(notificationList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }

    OnLoadedListener onLoadedListener;

    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    public interface OnLoadedListener {
        void onLoadedNotification(List<Notification> list);
    }
}
