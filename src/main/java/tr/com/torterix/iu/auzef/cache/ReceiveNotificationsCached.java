/*
 * Persists the user's choice to receive notifications as one boolean in a private
 * SharedPreferences file.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class ReceiveNotificationsCached {

    private static String RECEIVE_NOTIFICATION = "RECEIVE_NOTIFICATION";

    SharedPreferences.Editor editor;

    private SharedPreferences sharedPreferences;

    public ReceiveNotificationsCached(Context context) {
        sharedPreferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }


    /**
     * Defaults to true, so notifications count as enabled when nothing is stored, including after
     * discacheReceiveNotification removes the key.
     */
    public boolean isReceiveNotifications(){
       return sharedPreferences.getBoolean(RECEIVE_NOTIFICATION,true);
    }

    public void setReceiveNotification(boolean status){

        editor = sharedPreferences.edit();
        editor.putBoolean(RECEIVE_NOTIFICATION,status);
        editor.commit();
    }


    public void discacheReceiveNotification(){
        editor = sharedPreferences.edit();
        editor.remove(RECEIVE_NOTIFICATION);
        editor.commit();
    }
}
