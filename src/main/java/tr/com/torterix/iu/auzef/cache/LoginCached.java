/*
 * Saves and restores the signed-in user's login details in a private SharedPreferences file, one
 * key per field. cacheLoginDetails writes the common fields and then the type-specific ones, and
 * getCachedLogin uses the stored TYPE string to choose which Login subclass to rebuild and which
 * keys to read. discacheLogin removes every one of these keys except USER_LOGGED_OUT, a separate
 * flag handled by setUserLoggedOut. A single Editor created in the constructor is shared by all
 * writing methods, and each commit writes every change pending on it.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;

import tr.com.torterix.iu.auzef.pojo.AcademicLogin;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.SenatorLogin;
import tr.com.torterix.iu.auzef.pojo.StudentLogin;

public class LoginCached {

    /**
     * Burda kullanıcının giriş bilgilerini ve yetkilerini tutuyoruz.
     */

    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String TYPE = "TYPE";


    // Okuma yazma yetkisi
    private static final String UNPUBLISHING = "UNPUBLISHING";
    private static final String PUBLISHING = "PUBLISHING";
    private static final String MASTER = "MASTER";
    private static final String LOAD = "LOAD";

    // Kullanıcı sistemi
    private static final String CUSTOMER_OF_PUBLISHER_ID = "CUSTOMER_OF_PUBLISHER_ID";
    private static final String NAME = "NAME";
    private static final String ID = "ID";
    private static final String FACULTY = "FACULTY";

    private static  final String USER_LOGGED_OUT = "USER_LOGGED_OUT";

    private SharedPreferences sharedPreferences;
    /**
     * Created once and reused, so puts from different methods accumulate on the same Editor until
     * a commit.
     */
    private SharedPreferences.Editor editor;
    private Context context;


    public LoginCached(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }


    public void cacheLoginDetails(Login login){
        try {
            editor.putString(USERNAME, login.getUsername());
            editor.putString(PASSWORD, login.getPassword());

            editor.putString(NAME, login.getName());
            editor.putLong(ID, login.getId());

            editor.putString(TYPE, login.getType());


            // Senator logins are cast to StudentLogin here; if the cast or any getter throws, the
            // catch below skips the commit. FACULTY is stored only for the student and senator
            // types.
            if (login.isStudent() || login.isSenator()) {
                editor.putLong(CUSTOMER_OF_PUBLISHER_ID, ((StudentLogin)login).getCustomerOfPublisherId());
                editor.putString(FACULTY, login.getFaculty());

            } else if (login.isAcademic()) {
                // Academic logins store their three rights flags and the master flag instead of a
                // customer id.
                editor.putBoolean(UNPUBLISHING, ((AcademicLogin)login).getRights().isUnpublishing());
                editor.putBoolean(PUBLISHING, ((AcademicLogin)login).getRights().isPublishing());
                editor.putBoolean(LOAD, ((AcademicLogin)login).getRights().isLoading());
                editor.putBoolean(MASTER, ((AcademicLogin)login).isMaster());

            }


            // Committed only after all puts, so an exception above leaves nothing written in this
            // call.
            editor.commit();
        }catch (Exception e){

        }
    }


    public Login getCachedLogin(){
        // An empty TYPE means no login is saved; the method returns null and reads nothing else.
        String type = sharedPreferences.getString(TYPE, "");

        if (type.length() == 0){
            return null;
        }

        Login login = null;

        String username = sharedPreferences.getString(USERNAME, "");
        String password = sharedPreferences.getString(PASSWORD, "");

        // Type names match without regard to case, and "demo" is rebuilt as a StudentLogin;
        // missing numeric keys fall back to -1 and missing rights flags to false.
        if (type.equalsIgnoreCase("academic")) {
            login = new AcademicLogin(username, password, type);

            login.setId(sharedPreferences.getLong(ID, -1));
            login.setName(sharedPreferences.getString(NAME, ""));

            ((AcademicLogin)login).setMaster(sharedPreferences.getBoolean(MASTER, false));
            ((AcademicLogin)login).setRights(
                    sharedPreferences.getBoolean(UNPUBLISHING, false),
                    sharedPreferences.getBoolean(PUBLISHING, false),
                    sharedPreferences.getBoolean(LOAD, false)
            );

        } else if (type.equalsIgnoreCase("student") || type.equalsIgnoreCase("demo")) {

            login = new StudentLogin(username, password, type);

            login.setId(sharedPreferences.getLong(ID, -1));
            login.setName(sharedPreferences.getString(NAME, ""));

            ((StudentLogin)login).setCustomerOfPublisherId(sharedPreferences.getLong(CUSTOMER_OF_PUBLISHER_ID, -1));

        } else if (type.equalsIgnoreCase("senator")){

            login = new SenatorLogin(username, password, type);

            login.setId(sharedPreferences.getLong(ID, -1));
            login.setName(sharedPreferences.getString(NAME, ""));

            ((SenatorLogin)login).setCustomerOfPublisherId(sharedPreferences.getLong(CUSTOMER_OF_PUBLISHER_ID, -1));


        }

        // Faculty is read for every type; an academic login gets "" when no FACULTY key is stored.
        login.setFaculty(sharedPreferences.getString(FACULTY,""));

        return login;
    }


    /**
     * Removes all login keys in one commit and leaves USER_LOGGED_OUT in place; exceptions are
     * swallowed.
     */
    public void discacheLogin(){
        try {
            editor.remove(USERNAME);
            editor.remove(PASSWORD);
            editor.remove(NAME);
            editor.remove(ID);
            editor.remove(CUSTOMER_OF_PUBLISHER_ID);

            editor.remove(UNPUBLISHING);
            editor.remove(PUBLISHING);
            editor.remove(LOAD);
            editor.remove(MASTER);

            editor.remove(TYPE);
            editor.remove(FACULTY);

            editor.commit();
        }catch (Exception e){
        }
    }


    /**
     * Goes through the shared editor, so this commit also writes any other change still pending on
     * it.
     */
    public void setUserLoggedOut(boolean status){
        editor.putBoolean(USER_LOGGED_OUT,status);
        editor.commit();
    }



    /**
     * Defaults to false when the flag has never been set.
     */
    public boolean isUserLoggedOut(){
        return sharedPreferences.getBoolean(USER_LOGGED_OUT,false);
    }
}
