/*
 * Tracks one minute-resolution timestamp in a private SharedPreferences file and reports whether
 * more than EXPIRE_MINUTE minutes have passed since it. isTimeExpired both checks and, when it
 * reports expiry, stores the current time. A true result therefore starts a new window, and later
 * calls return false until that window passes.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tr.com.torterix.iu.auzef.devutils.TimeUtils;

public class ExpiredTimeCached {

    /**
     * Kaydedilen zamandan bu yana EXPIRE_MINUTE dakikadan fazla geçtiyse
     * ya da kayıt yoksa süre dolmuş sayılır ve şimdiki zaman kaydedilir.
     */

    private static final int EXPIRE_MINUTE = 60;
    /**
     * Key of the stored time string, as produced by TimeUtils.getDate_yyyyMMddHHmm.
     */
    private final static String EXPIRED_TIME_CACHED = "EXPIRED_TIME_CACHED";
    private SharedPreferences preferences;

    public ExpiredTimeCached(Context context) {
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);

    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getString right after it already sees the new value.
     */
    public void cacheCurrentTimeString(){

        try {
            String date = TimeUtils.getDate_yyyyMMddHHmm();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(EXPIRED_TIME_CACHED,date);
            editor.apply();

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public boolean isTimeExpired(){

        try {
            boolean isExpired = false;

            String currentTime = TimeUtils.getDate_yyyyMMddHHmm();
            String cachedTime = preferences.getString(EXPIRED_TIME_CACHED,"empty");

            Log.i("TAG", "isTimeExpired: " +cachedTime);

            // The "empty" default marks a missing key; an empty stored string is treated the same
            // way, and both count as expired and start a new window.
            if (!cachedTime.equals("empty") && cachedTime.length() != 0){

                long diiffTime = TimeUtils.getMinuteDifferenceBetweenExpiredDates(cachedTime,currentTime);

                // The comparison is strict: a difference of 60 is not expired, while 61 is, and
                // only then is the time refreshed.
                if (diiffTime > EXPIRE_MINUTE){
                    cacheCurrentTimeString();
                    isExpired = true;
                    Log.d("TAG", "isTimeExpired-CCC: ");
                }

            }else{
                cacheCurrentTimeString();
                isExpired = true;
                Log.d("TAG", "isTimeExpired-CCC: ");
            }

            return isExpired;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }



}
