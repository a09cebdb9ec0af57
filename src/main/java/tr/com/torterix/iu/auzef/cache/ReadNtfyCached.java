/*
 * Records which notification ids the user has read, grouped by day. Each key is READ_NOTIFICATIONS
 * followed by the date from TimeUtils.getDate_yyyyMMdd, and its value is the day's ids joined with
 * "~~". Lookups scan every such key and merge the ids; marking writes only to today's key, and
 * unmarking removes the id from every day. Writes run on new background threads through
 * synchronized methods, and the constructor first deletes day keys older than EXP_DAY_LIMIT days.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tr.com.torterix.iu.auzef.devutils.TimeUtils;

public class ReadNtfyCached {

    /*
        Okunan bildirimlerin kaydedildiği sınıf.
     */

    private final static String READ_NOTIFICATIONS = "read_notifications";
    /**
     * Day keys whose date is more than this many days before today are removed by clearOldData.
     */
    private static final int EXP_DAY_LIMIT = 100;
    /**
     * Static, so it is shared by every instance; each public method reloads it from storage before
     * use.
     */
    private static List<String> notificationsRead;

    private SharedPreferences sharedPreferences;

    public ReadNtfyCached(Context context) {
        sharedPreferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        clearOldData();
    }


    /**
     * The id is added to the in-memory list at once, but the stored write happens on a new thread.
     * isNotificationRead reloads from storage, so it sees the id only after that thread commits.
     */
    public void markNotificationRead(final String id){
        notificationsRead = getNotificationsRead();
        notificationsRead.add(id);
        Thread thread = new Thread(){
            @Override
            public void run() {
                cacheANotification(id);
            }
        };
        thread.start();
    }

    /**
     * Removes the first occurrence from the in-memory list; the stored removal on the thread
     * covers every day key.
     */
    public void markNotificationUnread(final String id){
        notificationsRead = getNotificationsRead();
        notificationsRead.remove(id);
        Thread thread = new Thread(){
            @Override
            public void run() {
                disCacheANotification(id);
            }
        };
        thread.start();
    }

    public boolean isNotificationRead(String id){
        notificationsRead = getNotificationsRead();
        return notificationsRead.contains(id);
    }

    /**
     * Each key's text after the prefix is taken as its day and compared with today; stale keys are
     * removed in one commit. Because contains is used, any key that contains the prefix is treated
     * as a day key.
     */
    private void clearOldData(){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (Map.Entry<String, ?> stringEntry : sharedPreferences.getAll().entrySet()) {
            String key = stringEntry.getKey();
            if(key.contains(READ_NOTIFICATIONS)){
                long dateDiff = TimeUtils.getDayDifferenceBetweenDatesStart(key.replace(READ_NOTIFICATIONS,""),
                                                            TimeUtils.getDate_yyyyMMdd());
                if(dateDiff > EXP_DAY_LIMIT){
                    edit.remove(key);
                }
            }
        }
        edit.commit();
    }

    /**
     * Removes every day key, clearing all read marks in one commit.
     */
    public void discachedReadNtfy(){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (Map.Entry<String, ?> stringEntry : sharedPreferences.getAll().entrySet()) {
            String key = stringEntry.getKey();
            if(key.contains(READ_NOTIFICATIONS)){
                edit.remove(key);
            }
        }
        edit.commit();
    }

    /**
     * Merges the ids from all days, so an id marked on two days appears twice.
     */
    private List<String> getNotificationsRead(){
        List<String> notificationsList = new ArrayList<String>();
        for (Map.Entry<String, ?> stringEntry : sharedPreferences.getAll().entrySet()) {
            String key = stringEntry.getKey();
            if(key.contains(READ_NOTIFICATIONS)){
                notificationsList.addAll(convertSerializedStringToList(sharedPreferences.getString(key,"")));
            }
        }
        return notificationsList;
    }

    /**
     * synchronized on the instance, so threads started by the same instance do not interleave the
     * read and write of today's key.
     */
    private synchronized void cacheANotification(String id){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        String key = READ_NOTIFICATIONS + TimeUtils.getDate_yyyyMMdd();
        if(sharedPreferences.getString(key,"").length() > 0){
            List<String> previousList = convertSerializedStringToList(sharedPreferences.getString(key,""));
            // Copying is needed because convertSerializedStringToList returns a fixed-size
            // Arrays.asList view, and add on it would throw.
            List<String> newList = new ArrayList<String>();
            for(String s: previousList){
                newList.add(s);
            }
            newList.add(id);
            edit.putString(key,convertListToSerializedString(newList));
        } else{
            edit.putString(key,convertListToSerializedString(Arrays.asList(id)));
        }
        edit.commit();
    }

    private synchronized void disCacheANotification(String id){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // the id may have been marked read on any kept day
        for (String key : sharedPreferences.getAll().keySet()) {
            // Empty values are skipped; a day left with no ids is stored as "" and kept until
            // clearOldData drops it.
            if(key.contains(READ_NOTIFICATIONS) && sharedPreferences.getString(key,"").length() > 0){
                List<String> previousList = convertSerializedStringToList(sharedPreferences.getString(key,""));
                List<String> newList = new ArrayList<String>();
                for(String s: previousList){
                    if(!s.equals(id)){
                        newList.add(s);
                    }
                }
                edit.putString(key,convertListToSerializedString(newList));
            }
        }
        edit.commit();
    }

    private String convertListToSerializedString(List<String> someArrayList){
        // An empty list becomes "", which convertSerializedStringToList maps back to an empty
        // list.
        if(someArrayList.size() == 0){
            return "";
        } else{
            // An id that contains "~~" comes back split into several pieces.
            return TextUtils.join("~~", someArrayList);
        }
    }

    private List<String> convertSerializedStringToList(String someSerializedString){
        List<String> newArray = Arrays.asList(TextUtils.split(someSerializedString, "~~"));
        // An empty string gives a new mutable list; otherwise the fixed-size view is returned, and
        // callers must copy it before adding.
        if(someSerializedString.length() == 0){
            return new ArrayList<String>();
        } else{
            return newArray;
        }
    }
}
