/*
 * Keeps a list of Notification objects as a single Gson JSON array in a private SharedPreferences
 * file, replacing the whole array on each save. getCachedNotifications turns a missing key or a
 * null parse into an empty list.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.pojo.Notification;

public class NotificationCached {

    /**
     * Notification yardımcı class.
     */

   private static final  String NOTIFICATION_CACHE = "notification_cache";

    private SharedPreferences preferences;

    public NotificationCached(Context context) {
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);

    }


    /**
     * Two commits: the key is removed, then the new array is stored; an empty list is stored as
     * "[]".
     */
    public void cachedNotifications(List<Notification> bookItems){
        discachedNotifications();
        SharedPreferences.Editor editor = preferences.edit();
        String json = new Gson().toJson(bookItems);
        editor.putString(NOTIFICATION_CACHE,json);
        editor.commit();
    }

    public void discachedNotifications(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(NOTIFICATION_CACHE);
        editor.commit();

    }

    /**
     * Returns a new list on each call, so edits do not reach storage until the list is passed back
     * to cachedNotifications.
     */
    public List<Notification> getCachedNotifications(){
        String json = preferences.getString(NOTIFICATION_CACHE,"");
        List<Notification> arrayList = null;

        if (json.isEmpty()){
            arrayList = new ArrayList<Notification>();
        }else {
            Type type = new TypeToken<List<Notification>>(){}.getType();
            arrayList = new Gson().fromJson(json,type);
        }

        return arrayList != null ? arrayList :new ArrayList<Notification>();
    }
}
