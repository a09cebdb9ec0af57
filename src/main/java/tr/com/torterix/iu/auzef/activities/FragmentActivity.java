/*
 * Hosts one content fragment at a time inside a navigation drawer whose header shows the logged-in
 * user's name, faculty and photo. onCreate restores the saved fragment or starts on MainFragment,
 * drops outdated downloaded books, and then shows the fragment through switchContent, which every
 * screen change goes through. Leaving the notification screen starts a background task that marks
 * the cached notifications read. The static isRefreshing flag is set in onPause and consumed in
 * onResume to make the current fragment refresh, and onActivityResult clears it first. Back
 * presses close the drawer, return to the main screen, warn about active downloads, or need a
 * second press within two seconds to exit.
 */
package tr.com.torterix.iu.auzef.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Objects;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.ReadNtfyCached;
import tr.com.torterix.iu.auzef.customcomponents.RoundedImageView;
import tr.com.torterix.iu.auzef.download.AssetVersioner;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.download.ReaderVersioner;
import tr.com.torterix.iu.auzef.fragments.BaseFragment;
import tr.com.torterix.iu.auzef.fragments.BookmarkFragment;
import tr.com.torterix.iu.auzef.fragments.MainFragment;
import tr.com.torterix.iu.auzef.fragments.NotificationFragment;
import tr.com.torterix.iu.auzef.fragments.SettingsFragment;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.Lesson;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.Notification;
import tr.com.torterix.iu.auzef.pojo.User;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity implements View.OnClickListener{

	/**
	 * Key under which the shown fragment is written to the saved-state bundle and read back in
	 * onCreate.
	 */
	public static final String TAG_FRAGMENT = "content_id";
	public static final String TAG = "FragmentActivity";
	/**
	 * Static, so it is shared by every instance of this activity: a pause in an earlier instance
	 * also makes the next resume refresh.
	 */
	private static boolean isRefreshing;
	/**
	 * onResume casts this to BaseFragment without a catch; onActivityResult and
	 * MarkReadNotification cast it to specific fragment types inside try blocks.
	 */
	public Fragment fragContent;
	private IUApplication application;
	private TextView txtUserName;
	private TextView txtUserLessonName;
	private TextView txtUserSectionName;
	RoundedImageView imgUserPhoto;
	/**
	 * Static faculty page URL set by loadUserInfo, empty for non-student logins, and sent to
	 * WebsiteActivity by the program webpage entry.
	 */
	private static String webPageurl="";
	/**
	 * Set by the first back press on the main screen and reset by a delayed handler after 2000 ms.
	 */
	boolean doubleBackToExitPressedOnce = false;
	private DrawerLayout drawer;
	private NavigationView navigationView;
	private View navHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_fragment);
		application = IUApplication.getInstance();
		if (savedInstanceState != null) {
			// Restore the fragment's instance
			fragContent = getSupportFragmentManager().getFragment(savedInstanceState,
					TAG_FRAGMENT);
		}
		// Still null when there is no saved state or nothing was stored under TAG_FRAGMENT, so the
		// main screen is the default.
		if (fragContent == null) {
			fragContent = new MainFragment();
		}
		// Must run before loadUserInfo, which writes into the header views looked up here.
		configurationView();
		User user = application.getCurrentUser();

		// Drop downloaded books that were replaced by a newer edition in the same folder
		if(user != null && user.getBooks() != null && user.getBooks().size() > 0) {
			List<Book> downloadBooks = application.getDownloadBooksCached().getDownloadBooks();
			for (Book bookFromWS : user.getBooks()) {
				for (Book book : downloadBooks) {
					// A downloaded book matches a web-service book when its thumbs path equals the
					// service book's folder path; a differing news id means a new edition, e.g.
					// folder "a" with news id 7 from the service against a download of "a" with id
					// 5 removes that download and its bookmark.
					if (bookFromWS.getBookFolderPath().equals(book.getThumbsPath())) {
						if (bookFromWS.getNewsId() != book.getNewsId()) {
							application.removeADownload(book);
							application.getBookmarkBooksCached().removeBook(book);
						}
					}
				}
			}
		}

		loadUserInfo();
		// Goes through switchContent so the restored or default fragment replaces the content
		// frame like any other screen change.
		switchContent(fragContent);
	}

	public void configurationView() {
		// A missing view throws NullPointerException here, the remaining setup is skipped, and
		// fields assigned before it keep their values.
		try {
			drawer = findViewById(R.id.drawer_layout);
			navigationView = findViewById(R.id.nav_view);

			// Navigation view header
			navHeader = navigationView.getHeaderView(0);
			txtUserName = navHeader.findViewById(R.id.txtUserName);
			txtUserLessonName = navHeader.findViewById(R.id.txtUserLessonName);
			txtUserSectionName = navHeader.findViewById(R.id.txtUserSectionName);
			imgUserPhoto =  navHeader.findViewById(R.id.imgUserPhoto);

			TextView txtAuzefWebpage = navHeader.findViewById(R.id.txtAuzefWebpage);
			TextView txtProgramWebpage = navHeader.findViewById(R.id.txtProgramWebpage);
			TextView txtSettings = navHeader.findViewById(R.id.txtSettings);
			TextView txtSignOut = navHeader.findViewById(R.id.txtSignOut);

			txtAuzefWebpage.setOnClickListener(this);
			txtProgramWebpage.setOnClickListener(this);
			txtSettings.setOnClickListener(this);
			txtSignOut.setOnClickListener(this);

			txtUserName.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
			txtUserLessonName.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
			txtUserSectionName.setTypeface(application.getTypFace("DINbekLight"), Typeface.NORMAL);
			txtAuzefWebpage.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
			txtProgramWebpage.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
			txtSettings.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
			txtSignOut.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public DrawerLayout getDrawer(){
		return drawer;
	}

	public void loadUserInfo(){
		try {
			application = IUApplication.getInstance();
			// A null user, login or header view is caught below, leaving the header only partly
			// filled.
			Login login = application.getCurrentUser().getLogin();

			txtUserName.setText(login.getName());

			if(login.getType().equals("student")){
	    		webPageurl = application.getCurrentUser().getLogin().getFacultyWeb();

				// Faculty comes as "Lesson, (Section)"
				String[] splitArray = login.getFaculty().split("\\(");
				if (splitArray.length >= 2) {
					txtUserLessonName.setText(splitArray[0].replace(",", ""));
					txtUserSectionName.setText(splitArray[1].replace("(", "").replace(")", ""));
				}
			}else {
				// Non-student logins hide the lesson and section lines and get an empty faculty
				// URL.
				txtUserLessonName.setVisibility(View.GONE);
				txtUserSectionName.setVisibility(View.GONE);
	    		webPageurl = "";
	    	}

			// The placeholder image is shown until the photo at the login's URL is loaded into the
			// header image view.
			application.picasso()
					.load(login.getPhoto())
					.placeholder(R.drawable.empty_user_image)
					.into(imgUserPhoto);

		}  catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null in every case.
	 */
	public Lesson getLastSelectedLesson() {
		return null;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the activity itself to the framework as the object retained across a configuration
		// change.
		return this;
	}

	public void openMenu() {
		drawer.openDrawer(navigationView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume creates and starts a fresh pair of versioner instances.
		new ReaderVersioner(application).start();
		new AssetVersioner(application).start();

		if(fragContent != null){
			((BaseFragment) fragContent).loadNotification();
		}
	
		// True only when a pause happened since the last resume and no activity result cleared it,
		// so returning from a started activity with a result does not refresh.
		if (isRefreshing) {
			isRefreshing = false;
			if(fragContent != null)
				((BaseFragment) fragContent).startRefreshTask();
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the same fragment after the activity is recreated.
		getSupportFragmentManager().putFragment(outState, TAG_FRAGMENT, fragContent);

	}

	public void switchContent(Fragment fragment) {
		
		// Checks the outgoing fragment before it is replaced, so only leaving the notification
		// screen marks notifications read.
		if (fragContent instanceof NotificationFragment) {
			// The thread-pool executor keeps this task from waiting behind other AsyncTasks on the
			// default serial executor.
			new MarkReadNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Assigned before the task finishes, so the task's onPostExecute sees the new fragment,
		// not the notification screen.
		fragContent = fragment;
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragContent).commit();

	}

	public void signOut(){
		final Dialog dialog = new Dialog(FragmentActivity.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_info_dialog);
		Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.animationdialog;
		TextView messageView = dialog.findViewById(R.id.txtMessageContent);
		TextView cancelView = dialog.findViewById(R.id.txtCancel);
		TextView yesView = dialog.findViewById(R.id.txtYes);

		messageView.setTypeface(application.getTypFace("SourceSansProRegular"),
				Typeface.NORMAL);
		cancelView.setTypeface(application.getTypFace("DINbekMedium"),
				Typeface.NORMAL);
		yesView.setTypeface(application.getTypFace("DINbekMedium"),
				Typeface.NORMAL);
		String message = getResources().getString(R.string.exit);
		// The stronger exit_message warning is used when downloads are still active.
		if (application.getDownloads().size() > 0) {
			message = getResources().getString(R.string.exit_message);
		}
		messageView.setText(message);

		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();// close dialog
			}
		});

		// Confirming cancels active downloads, marks the user logged out in the login cache, then
		// closes the dialog and finishes the activity.
		yesView.setOnClickListener(v -> {
            if (application.getDownloads().size() > 0) {
                application.cancelActiveDownloads();
            }
            application.getLoginCached().setUserLoggedOut(true);
            dialog.dismiss();
            finish();
        });

		dialog.show();// open dialog
	}

	/**
	 * Shown only from the main screen when downloads are active; confirming cancels them and
	 * performs the default back action.
	 */
	public void showActiveDownloadAlertOnBack(){
		final Dialog dialog = new Dialog(FragmentActivity.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_info_dialog);
		Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.animationdialog;
		TextView messageView = dialog.findViewById(R.id.txtMessageContent);
		TextView cancelView = dialog.findViewById(R.id.txtCancel);
		TextView yesView = dialog.findViewById(R.id.txtYes);


		messageView.setTypeface(application.getTypFace("SourceSansProRegular"),
				Typeface.NORMAL);
		cancelView.setTypeface(application.getTypFace("DINbekMedium"),
				Typeface.NORMAL);
		yesView.setTypeface(application.getTypFace("DINbekMedium"),
				Typeface.NORMAL);
		String message = getResources().getString(R.string.exit_message);
		
		messageView.setText(message);

		cancelView.setOnClickListener(v -> dialog.cancel());

		yesView.setOnClickListener(v -> {
    		application.cancelActiveDownloads();
    		dialog.cancel();// close dialog
			// Calls the superclass directly so this class's onBackPressed checks do not run again
			// and reopen the dialog.
			FragmentActivity.super.onBackPressed();
		});

		dialog.show();// open dialog	
	
		
	}
	

	@Override
	public void onBackPressed() {
		try {
			// Order of precedence: close an open drawer, else go back to the main screen, else
			// apply the exit rules.
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawers();
			} else {
				if (!(fragContent instanceof MainFragment))
					switchContent(new MainFragment());
				else {
					// Exits at once only on a second press inside the window with no downloads
					// running.
					if ((application.getDownloads() == null || application.getDownloads().size() == 0)
							&& doubleBackToExitPressedOnce) {
						super.onBackPressed();
						return;
					}
					// If getDownloads() returned null on a first press, this call throws and the
					// catch below performs the default back action.
					if (application.getDownloads().size() > 0) {
						showActiveDownloadAlertOnBack();
						return;
					}
			    	if (doubleBackToExitPressedOnce) {
			    		super.onBackPressed();
			    		return;
			    	}
			    	// First press: arm the flag and show the hint; e.g. a second press 1.5 s later
			    	// exits, while one 2.5 s later counts as a new first press.
			    	this.doubleBackToExitPressedOnce = true;
			    	Toast.makeText(this, getString(R.string.back_again_to_exit), Toast.LENGTH_SHORT).show();
			 
			    	// A Handler created without a looper posts to the calling thread's looper,
			    	// here the main thread, so the reset runs on the UI thread.
			    	new Handler().postDelayed(new Runnable() {
			 
			        @Override
			        public void run() {
							FragmentActivity.this.doubleBackToExitPressedOnce = false;
			        }
			    	}, 2000);
				}
			}
		} catch (Exception e) {
			// Any exception in the rules above falls back to the default back behaviour.
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data );
		try {
			// onActivityResult runs before onResume, so clearing the flag here stops the following
			// resume from starting a refresh.
			isRefreshing = false;
			Log.i(TAG, "onActivityResult: " + requestCode);
			Log.i(TAG, "onActivityResult: " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// FRG_BOOKMARK reloads bookmarks and FRG_BASE resets to the main screen, only on
				// RESULT_OK with an isRefresh extra. A null intent or a different current fragment
				// throws and is logged below.
				if (requestCode == Constants.FRG_BOOKMARK) {
					boolean isBookmarkRefresh = data.getBooleanExtra("isRefresh",false);
					if(isBookmarkRefresh){
						
						Log.i(TAG, resultCode + "APP_NOTIFICATION_SETTINGS: ");
						
						((BookmarkFragment) fragContent).loadBooks();
					}
					
				} else if (requestCode == Constants.FRG_BASE) {
					boolean isRefresh = data.getBooleanExtra("isRefresh",false);
					if(isRefresh){
						
						Log.i(TAG, resultCode + "APP_NOTIFICATION_SETTINGS: ");
						
						switchContent(new MainFragment());
					}
					
				}
			}
			// APP_NOTIFICATION_SETTINGS comes from checkNotificationSettings and is handled whatever
			// the result code.
			if(requestCode == Constants.APP_NOTIFICATION_SETTINGS) {
				((SettingsFragment) fragContent).changeReceiveNotify();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * API 26 and up use the standard package extra; 21 to 25 pass "app_package" and "app_uid";
	 * older versions fall back to the app details screen. The result arrives under
	 * APP_NOTIFICATION_SETTINGS.
	 */
	public void checkNotificationSettings() {
		Intent settingsIntent = new Intent();

		if(Build.VERSION.SDK_INT > 25){
			settingsIntent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());

		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settingsIntent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settingsIntent.putExtra("app_package", getPackageName());
			settingsIntent.putExtra("app_uid", getApplicationInfo().uid);

		} else {
			settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			settingsIntent.setData(Uri.parse("package:" + getPackageName()));

		}

		startActivityForResult(settingsIntent, Constants.APP_NOTIFICATION_SETTINGS);
	}

	/**
	 * Inner task: reads the cached notifications, marks each id read off the main thread, then
	 * resets the unread count and hides the icon on the UI thread.
	 */
	public class MarkReadNotification extends AsyncTask<Void, Void, Void>
	{
		private IUApplication application;
		List<Notification> notificationList;

		@Override
		protected void onPreExecute() {
			// Fetched on the UI thread before the background step runs.
			application = IUApplication.getInstance();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A null cache or list throws here and is caught, so nothing is marked but
				// onPostExecute still runs.
				notificationList = application.getNotificationCached().getCachedNotifications();
				ReadNtfyCached readNtfyCached = application.getReadNtfyCached();

				Log.i(TAG, "MarkReadNotification: ");

				for (Notification notification : notificationList) {
					readNtfyCached.markNotificationRead(notification.getId());
				}

			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			try {
				// The static unread counter is set to 0 even when marking failed in the background
				// step.
				IUApplication.nCount=0;

				((BaseFragment)fragContent).ntfyIconVisiblity(0);

			} catch(Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onClick(View v) {
		// Ids not listed below are ignored.
		switch(v.getId()){
			case R.id.txtAuzefWebpage:
				// Opens WebsiteActivity with no URL extra, and only when a connection is
				// available.
				if(new ConnectionUtils().connectionSuccess(this)){
					Intent newAuzef = new Intent(this, WebsiteActivity.class);
					startActivity(newAuzef);
					overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
				}
				break;
			case R.id.txtProgramWebpage:
				try{
					if(new ConnectionUtils().connectionSuccess(this)){
						Intent newProgram = new Intent(this, WebsiteActivity.class);
						// Empty for non-student logins, as set by loadUserInfo.
						newProgram.putExtra("URL_TO_GO", webPageurl);
						startActivity(newProgram);
						overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
					}
				}
				catch (NullPointerException e){
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.txtSettings:
				switchContent(new SettingsFragment());
				// The drawer is closed after the settings screen is committed.
				drawer.closeDrawers();
				break;
			case R.id.txtSignOut:
				signOut();
				break;
		}

	}


	@Override
	protected void onPause() {
		super.onPause();
		// Arms a refresh of the current fragment for the next resume.
		isRefreshing = true;
	}
}
