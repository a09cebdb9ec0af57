/*
 * Signs the user in against a REST login service and, on success, caches the account and opens the
 * main screen. onClickLogin checks the fields, may ask for confirmation before a different user
 * replaces a cached one, then starts LoginTask, which fetches either a list of accounts or a
 * single account in the background. Several accounts go through LoginChoiceFragment, whose pick
 * returns via onFacultySelected; a single account goes straight to cacheSuccessfulLogin, which
 * stores it off the main thread and then calls navigateNextScreen. When the request fails without
 * a server message, noServerGetFromCache lets the last cached user in offline. The remaining code
 * keeps the form scrolled above the soft keyboard.
 */
package tr.com.torterix.iu.auzef.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.customcomponents.VerticalScrollview;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.fragments.LoginChoiceFragment;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.restful.HttpUtil;
import tr.com.torterix.iu.auzef.restful.RestfulUtils;

public class LoginActivity extends androidx.fragment.app.FragmentActivity implements LoginChoiceFragment.OnFacultySelectListener, View.OnTouchListener {

    EditText edtUsername, edtPassword;
    TextView txtSubmit, txtError, txtAppName;
    ProgressBar prgLogin;
    IUApplication application;
    /**
     * Holds the cached login and the logged-out flag that decide whether a confirmation prompt or
     * an offline login is possible.
     */
    LoginCached loginCached;
    LinearLayout LLError;
    RelativeLayout RLProgressbar;
    VerticalScrollview loginScroll;
    String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login1);
        application = IUApplication.getInstance();
        loginCached = application.getLoginCached();
        prgLogin = findViewById(R.id.prgLogin);
        txtSubmit = findViewById(R.id.txtSubmit);
        txtAppName = findViewById(R.id.txtAppName);
        txtError = findViewById(R.id.txtError);
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        LLError = findViewById(R.id.LLError);
        RLProgressbar = findViewById(R.id.RLProgressbar);

        txtAppName.setTypeface(application.getTypFace("DINbekBold"));
        txtSubmit.setTypeface(application.getTypFace("DINbekMedium"));
        txtError.setTypeface(application.getTypFace("SourceSansProBold"));
        edtUsername.setTypeface(application.getTypFace("SourceSansProLight"));
        edtPassword.setTypeface(application.getTypFace("SourceSansProLight"));

        loginScroll = findViewById(R.id.loginScroll);


        // A tap on the submit text runs the whole login flow.
        txtSubmit.setOnClickListener(v -> onClickLogin());

        // Touches on the fields make them focusable again, and a touch on the scroll view drops
        // focus; see onTouch.
        edtUsername.setOnTouchListener(this);
        edtPassword.setOnTouchListener(this);
        loginScroll.setOnTouchListener(this);

        // Each field registers a layout listener that tracks the keyboard and adjusts the scroll
        // view.
        focusOnView(edtPassword);
        focusOnView(edtUsername);


        // The keyboard is hidden at start; the catch covers the input service or a window token
        // being unavailable.
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtUsername.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void focusOnView(final EditText editText) {
        // The listener runs after every layout pass of the window, which includes the resize when
        // the keyboard opens or closes.
        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    final boolean isOpen = keyboardShown(editText.getRootView());
                    // The scroll change is posted so it runs once the current layout pass has
                    // finished, not from inside it.
                    new Handler().post(() -> {
                        loginScroll.setScrollingEnabled(isOpen);
                        // With the keyboard up the form can scroll and is moved 100 px down its
                        // content; with it down scrolling is locked at the top.
                        loginScroll.scrollTo(0, isOpen ? 100 : 0);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });
    }

    /**
     * Compares the root view's bottom with the bottom of the visible window frame; the gap is the
     * part hidden by the keyboard. The threshold of 100 is in dp: at density 2.0 it becomes 200
     * px, so a 700 px gap returns true while a 96 px gap returns false.
     */
    boolean keyboardShown(View rootView) {

        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }


    public void onClickLogin() {
        boolean isValidUser = false;

        if (edtUsername.getText().toString().trim().equals("reviewer@demo.example") && edtPassword.getText().toString().trim().equals("1234")) {
            isValidUser = true;
        }

        // An empty username or password shows the error row and never starts a request.
        if (edtUsername.getText().toString().trim().isEmpty() || edtPassword.getText().toString().trim().isEmpty()) {
            LLError.setVisibility(View.VISIBLE);
            prgLogin.setVisibility(View.GONE);
            RLProgressbar.setVisibility(View.GONE);
        } else {
            if (isValidUser) {
                loginCached.setUserLoggedOut(false);
                // The fields are cleared before execute(), so onPreExecute reads empty strings and
                // doInBackground takes the request without credentials.
                edtUsername.setText("");
                edtPassword.setText("");
                new LoginTask().execute();
            } else {

                //a different user logging in over a cached login has to confirm before the cached data is removed
                if (loginCached.isUserLoggedOut() && loginCached.getCachedLogin() != null) {
                    // The prompt appears only when the cached login has a non-empty type and a
                    // username that differs, ignoring case, from the one typed; the same user, or
                    // a cached login with an empty type, logs in directly.
                    if (!loginCached.getCachedLogin().getType().isEmpty()) {
                        if (!loginCached.getCachedLogin().getUsername().equalsIgnoreCase(edtUsername.getText().toString())) {
                            final Dialog dialog = new Dialog(LoginActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.delete_info_dialog);
                            // The dialog uses its own enter and exit animation style.
                            dialog.getWindow().getAttributes().windowAnimations = R.style.animationdialog;

                            TextView txtMessageContent = dialog.findViewById(R.id.txtMessageContent);
                            TextView txtCancel = dialog.findViewById(R.id.txtCancel);
                            TextView txtYes = dialog.findViewById(R.id.txtYes);

                            txtMessageContent.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
                            txtCancel.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
                            txtYes.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);

                            txtMessageContent.setText(getString(R.string.doYouLogin));

                            txtCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            // Confirming wipes the previous user's data through logoutUser before
                            // the new login starts; cancel only closes the dialog and leaves both
                            // the cache and the form as they were.
                            txtYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    application.logoutUser();
                                    loginCached.setUserLoggedOut(false);
                                    new LoginTask().execute();
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        } else {
                            loginCached.setUserLoggedOut(false);
                            new LoginTask().execute();
                        }
                    } else {
                        loginCached.setUserLoggedOut(false);
                        new LoginTask().execute();
                    }

                } else {
                    // Every path that starts LoginTask clears the logged-out flag first.
                    loginCached.setUserLoggedOut(false);

                    new LoginTask().execute();
                }


            }
        }
    }

    /**
     * Runs one login request. The result is true when an account list or a single account was
     * parsed, and false on no network, a server failure message, no usable response or any
     * exception.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private List<User> users;
        private User academicuser = new User();
        /**
         * Keeps the sentinel nonError unless the server sent a failure message; onPostExecute uses
         * that to tell a server rejection from a connection or response problem.
         */
        private String error = "nonError";
        private String password;
        private String userName;
        private String urlNew;

        @Override
        protected void onPreExecute() {

            prgLogin.setVisibility(View.VISIBLE);
            RLProgressbar.setVisibility(View.VISIBLE);
            // Credentials are read here on the main thread so doInBackground never touches the
            // views.
            password = edtPassword.getText().toString().trim();
            userName = edtUsername.getText().toString().trim();
            LLError.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(Void... strings) {

            if (new ConnectionUtils().isNetworkAvailable(getApplicationContext())) {
                // Uri.encode escapes characters such as & or spaces in the credentials so they
                // cannot break the query string.
                if (!userName.isEmpty() || !password.isEmpty())
                    urlNew = String.format("https://mobile.campus.example/rest/EbookService/uni/loginList/?username=%s&password=%s&faz2Enabled=true",
                            Uri.encode(userName),
                            Uri.encode(password));
                else
                    urlNew = "http://mobile.campus.example/rest/EbookService/uni/demologin/?faz2Enabled=true";

                try {
                    // The service may answer with an array of accounts for this user; that form is
                    // tried first and, when parsed, ends the task.
                    JSONArray jsonArray = HttpUtil.getJSONArrayData(urlNew);
                    if (jsonArray != null) {
                        RestfulUtils restfulUtils = new RestfulUtils();
                        restfulUtils.context = LoginActivity.this;
                        restfulUtils.userAgent = application.userAgent;
                        users = restfulUtils.parseUsers(userName, password, jsonArray);
                        return true;
                    }


                    // When no array came back the same URL is fetched again and read as one
                    // object, holding either a failure result with a message or a single account.
                    JSONObject jsonObject = HttpUtil.getJSONObjectData(urlNew);
                    if (jsonObject != null) {

                        JSONObject jObject = jsonObject.getJSONObject("@login");
                        //ERROR
                        if (jObject.getString("@result").equalsIgnoreCase("failure")) {
                            error = jObject.getString("@message");
                            return false;
                        }

                        //NORMAL LOGIN
                        RestfulUtils restfulUtils = new RestfulUtils();
                        restfulUtils.context = LoginActivity.this;
                        restfulUtils.userAgent = application.userAgent;
                        academicuser = restfulUtils.parseUser(userName, password, jsonObject);

                        // The current time goes into the expiry cache only on the single-account
                        // path; the array path returns before this.
                        application.getExpiredTimeCached().cacheCurrentTimeString();

                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean loginSuccessful) {
            // Any exception while updating the screen is caught so a bad response cannot crash the
            // activity.
            try {
                if (loginSuccessful) {
                    // users stays null on the single-object path and academicuser starts as an
                    // empty User, so this branch runs whenever no list was parsed. Several
                    // accounts need a choice by the user; exactly one is cached directly.
                    if (users == null && academicuser != null) {
                        cacheSuccessfulLogin(academicuser);
                    } else if (users != null && users.size() > 1) {
                        showLoginChoiceFragment(users);
                    } else if (users != null && users.size() == 1) {
                        cacheSuccessfulLogin(users.get(0));
                    }

                } else {
                    Log.i("TAG", "onPostExecute--ERROR : ");

                    // nonError means the server gave no failure message, so the failure came from
                    // the network or the response, and an offline login from the cache is tried.
                    if (error.equals("nonError")) {
                        noServerGetFromCache();
                    } else {
                        LLError.setVisibility(View.VISIBLE);
                        prgLogin.setVisibility(View.GONE);
                        RLProgressbar.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(loginSuccessful);
        }

    }

    /**
     * Offline login: the typed username must match the cached one ignoring case and the password
     * must match exactly, so typed user ABC matches cached abc, but password Abc does not match
     * abc.
     */
    public void noServerGetFromCache() {
        //SERVER ERROR
        Login cachedLogin = application.getLoginCached().getCachedLogin();
        //only the kept user, with the kept password, gets in from the cache
        if (cachedLogin != null && cachedLogin.getUsername() != null && cachedLogin.getUsername().length() > 0
                && cachedLogin.getUsername().equalsIgnoreCase(edtUsername.getText().toString().trim())
                && edtPassword.getText().toString().trim().equals(cachedLogin.getPassword())) {
            Log.i(TAG, "noServerGetFromCache: ");

            // The user is rebuilt from the cached login, books and lessons and set as the current
            // user before leaving the screen.
            User user = new User();
            user.setLogin(cachedLogin);
            user.setBooks(application.getUserCached().getAllBooks());
            user.setLessons(application.getUserCached().getLesson());
            application.setUser(user);
            navigateNextScreen();
        } else {
            //Show the login error, and a network warning if there is no connection
            LLError.setVisibility(View.VISIBLE);
            prgLogin.setVisibility(View.GONE);
            RLProgressbar.setVisibility(View.GONE);
            if (!new ConnectionUtils().isNetworkAvailable(LoginActivity.this))
                new ConnectionUtils().showWarningNetwork(LoginActivity.this);
        }
    }

    /**
     * Shows message in a dialog that back or an outside touch cannot close; the OK button only
     * closes it, since the builder dismisses on any button.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok2), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    public void cacheSuccessfulLogin(final User user) {
        // The caches are written on the thread pool and navigation waits for onPostExecute on the
        // main thread, so the next screen starts only after the user and login details are stored.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                application.setUser(user);
                Login login = user.getLogin();
                loginCached.cacheLoginDetails(login);
                application.getUserCached().cachedUser(user);
                application.getLoginCached().setUserLoggedOut(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                navigateNextScreen();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void navigateNextScreen() {
        // FragmentActivity here is the class of that name in this package, since the androidx one
        // is written out in full in the extends clause. CLEAR_TOP closes any activities above an
        // existing instance of it, and this screen finishes so back does not return to the form.
        Intent i = new Intent(LoginActivity.this, FragmentActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void showLoginChoiceFragment(List<User> users) {
        // The chooser lists the accounts; the one picked comes back through onFacultySelected.
        LoginChoiceFragment loginChoiceFragment = new LoginChoiceFragment(users);
        loginChoiceFragment.setOnFacultySelectListener(this);
        loginChoiceFragment.show(getSupportFragmentManager(), "login_choice");
    }

    @Override
    public void onFacultySelected(User user) {
        // A picked account takes the same caching and navigation path as a single-account login.
        cacheSuccessfulLogin(user);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touched fields are made focusable again and receive a click; a touch on the scroll view
        // clears focus from whichever child holds it.
        switch (view.getId()) {
            case R.id.edtPassword:
            case R.id.edtUsername:
                view.setFocusable(true);
                view.performClick();
                view.setFocusableInTouchMode(true);

                break;

            case R.id.loginScroll:
                loginScroll.clearFocus();
                break;
        }
        // Returning false leaves the event to the view's own handling, so typing and scrolling
        // behave as normal.
        return false;
    }
}
