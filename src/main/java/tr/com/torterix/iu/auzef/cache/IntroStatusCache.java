/*
 * Persists one boolean flag saying whether the intro should be shown, in a private
 * SharedPreferences file.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class IntroStatusCache {

   static final String INTRO_STATUS_CACHE = "INTRO_STATUS_CACHE";

    SharedPreferences  preferences;
    SharedPreferences.Editor  editor;

    public IntroStatusCache(Context context) {
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    public void cacheIntroStatus(boolean status){
        editor = preferences.edit();
        editor.putBoolean(INTRO_STATUS_CACHE,status);
        editor.commit();
    }

    /**
     * Defaults to true, so the intro counts as showing until cacheIntroStatus(false) has been
     * committed.
     */
    public boolean isIntroShowing(){
       return preferences.getBoolean(INTRO_STATUS_CACHE,true);
    }
}
