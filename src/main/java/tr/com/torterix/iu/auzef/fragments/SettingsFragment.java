/*
 * Lists downloaded books with their on-disk sizes, lets the user delete one or all of them, and
 * shows and updates the notification preference. loadBooks starts SettingsLoaderTask, which fills
 * the inherited books list off the main thread and then calls onLoadedBook to rebuild the adapter
 * and the empty-state views. Each deletion runs RemoveBookTask, whose onPostExecute calls
 * loadBooks again so the list and sizes are recomputed. The notification icon starts from the
 * cached preference and is reset by changeReceiveNotify from the system permission, read through
 * reflection in isNotificationEnabled.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.adapters.SettingsAdapter;
import tr.com.torterix.iu.auzef.application.MyColors;
import tr.com.torterix.iu.auzef.application.SendTopicToFireBase;
import tr.com.torterix.iu.auzef.cache.ReceiveNotificationsCached;
import tr.com.torterix.iu.auzef.devutils.FileSizeUtils;
import tr.com.torterix.iu.auzef.devutils.FileUtils;
import tr.com.torterix.iu.auzef.pojo.Book;

public class SettingsFragment extends BaseFragment {

    private SettingsAdapter adapter;
    private LinearLayout LLSettings;
    private TextView txtDltAllDwnlad;
    private ImageView imgNtfy;
    /**
     * Member names looked up by reflection on AppOpsManager in isNotificationEnabled.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Cached notification preference: read for the initial icon, written by changeReceiveNotify.
     */
    private ReceiveNotificationsCached receiveNtfy;

    @Override
    public void configureViewComponents(View view) {
        super.configureViewComponents(view);
        receiveNtfy = application.getReceiveNotificationsCached();
        LLSettings = view.findViewById(R.id.LLSettings);
        txtDltAllDwnlad = view.findViewById(R.id.txtDltAllDwnlad);
        txtDltAllDwnlad.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
        imgNtfy = view.findViewById(R.id.imgNtfy);
        txtDltAllDwnlad.setOnClickListener(this);
        imgNtfy.setOnClickListener(this);
        LLSettings.setVisibility(View.VISIBLE);
        LLTopbarBackground.setBackgroundColor(MyColors.CLR_3A3F45);
        // The first icon comes from the cached flag, not from the system state.
        imgNtfy.setImageResource(receiveNtfy.isReceiveNotifications() ? R.drawable.bildirimler_on
                : R.drawable.bildirimler_off);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.txtDltAllDwnlad:
                deleteAllBooks();
                break;
            case R.id.imgNtfy:
                // Delegated to the hosting activity; the stored preference and icon change only in
                // changeReceiveNotify.
                getFragmentActivity().checkNotificationSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the system's current permission as the value to keep. It stores that value in the
     * cache, passes it to SendTopicToFireBase.sendTopic and sets the icon from it, so all three
     * agree.
     */
    public void changeReceiveNotify() {
        boolean receiveNot = isNotificationEnabled();
        receiveNtfy.setReceiveNotification(receiveNot);
        SendTopicToFireBase.sendTopic(receiveNot);
        imgNtfy.setImageResource(receiveNot ? R.drawable.bildirimler_on
                : R.drawable.bildirimler_off);
    }

    @Override
    public void configureListView(View view) {
        listView.setVisibility(View.GONE);
        RLTopBarUnderLine.setVisibility(View.GONE);
        lstListView.setVisibility(View.VISIBLE);
        RLMainBackground.setVisibility(View.VISIBLE);
        RLMainBackground.setBackgroundColor(MyColors.CLR_535A5E);
        txtWarningMessage2.setText(getString(R.string.msg_download));
    }

    @Override
    public void loadThumbs() {
    }

    @Override
    public void loadBooks() {
        // Runs on the shared thread pool rather than AsyncTask's serial default executor, so it
        // does not queue behind other tasks.
        new SettingsLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void changeTopbar() {
        imgLessons.setImageResource(R.drawable.derslerim);
        imgBookmarks.setImageResource(R.drawable.yerimi_dersler);

        imgNotifications.setImageResource(R.drawable.bildirim_dersler);
        imgNotificationsCount.setImageResource(R.drawable.bildirim_dersler2);
        imgMenu.setImageResource(R.drawable.menu);
        txtTitle.setText(getString(R.string.settings));

        LLTopbarBackground.setBackgroundColor(MyColors.CLR_363B41);
        txtTitle.setTextColor(MyColors.CLR_DB5054);

        setAppTheme(true, MyColors.CLR_363B41);
    }

    /**
     * Builds a fresh adapter over the current books on every load, dropping any earlier adapter.
     */
    public void onLoadedBook() {
        adapter = new SettingsAdapter(books, getActivity(), this);
        lstListView.setAdapter(adapter);
        // A null list, as left by a failed load, and an empty list both show the empty message.
        if (books == null || books.size() == 0) {
            txtWarningMessage2.setVisibility(View.VISIBLE);
            txtWarningMessage2.setTextColor(Color.WHITE);
            txtDltAllDwnlad.setVisibility(View.GONE);
        } else {
            txtWarningMessage2.setVisibility(View.GONE);
            // Delete-all appears only with two or more books; with exactly one book it stays
            // hidden.
            txtDltAllDwnlad.setVisibility(books.size() > 1 ? View.VISIBLE : View.GONE);
        }
        onLoadedNotification(null);
        adapter.notifyDataSetChanged();
    }

    private void deleteAllBooks() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_info_dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animationdialog;
        TextView txtMessage = dialog.findViewById(R.id.txtMessageContent);
        TextView txtCancel = dialog.findViewById(R.id.txtCancel);
        TextView txtYes = dialog.findViewById(R.id.txtYes);

        txtMessage.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
        txtCancel.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
        txtYes.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);

        txtMessage.setText(getActivity().getString(R.string.delete_allbook_message));

        txtCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();

            }
        });
        txtYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // adapter is set only after the first load finishes, so before that, confirming
                // just closes the dialog without deleting anything.
                if (adapter != null) {
                    // Passes the fragment's current books list; the task iterates that list
                    // object.
                    new RemoveBookTask(null, books, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Uses the same confirmation layout as delete-all, but with the single-book message;
     * confirming deletes only this book.
     */
    public void showRemoveBookDialog(final Book book) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_info_dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animationdialog;
        TextView txtMessage = dialog.findViewById(R.id.txtMessageContent);
        TextView txtCancel = dialog.findViewById(R.id.txtCancel);
        TextView txtYes = dialog.findViewById(R.id.txtYes);

        txtMessage.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
        txtCancel.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
        txtYes.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);

        txtMessage.setText(getActivity().getString(R.string.delete_book_message));

        txtCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();

            }
        });
        txtYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new RemoveBookTask(book, null, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * Removes one book, or every book in a list, from both the download cache and the download
     * folder, then reloads the screen. isAll decides which constructor argument is used: the list
     * when true, the single book when false.
     */
    class RemoveBookTask extends AsyncTask<Void, Void, Void> {

        Book book;
        List<Book> books;
        boolean isAll = false;

        public RemoveBookTask(Book book, List<Book> books, boolean isAll) {
            this.book = book;
            this.books = books;
            this.isAll = isAll;
        }

        @Override
        protected void onPreExecute() {
            prgLoading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isAll) {
                    // The try wraps the whole loop, so an IOException on one book's folder skips
                    // the books after it. The reload in onPostExecute still shows whatever
                    // remains.
                    for (Book book : books) {
                        application.getDownloadBooksCached().removeDownloadBook(book);
                        // Each book's files sit under the download folder at its own folder path,
                        // the same path SettingsLoaderTask measures.
                        new FileUtils().delete(
                                new File(application.getDownloadFolder().getAbsolutePath() + "/" + book.getBookFolderPath()));
                    }
                } else {
                    application.getDownloadBooksCached().removeDownloadBook(book);
                    new FileUtils().delete(
                            new File(application.getDownloadFolder().getAbsolutePath() + "/" + book.getBookFolderPath()));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Reloading re-reads the cache and recomputes sizes, so the list reflects the
            // deletion.
            loadBooks();
            prgLoading.setVisibility(View.GONE);
            txtWait.setVisibility(View.GONE);
            Toast.makeText(getActivity(),
                    getString(isAll ? R.string.toastAllDelete : R.string.toastDelete),
                    Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the downloaded books and their folder sizes off the main thread. Views are touched
     * only in onPreExecute and onPostExecute, which run on the main thread.
     */
    private class SettingsLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prgLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Assigns the inherited books field from the background thread; onLoadedBook reads
                // it on the main thread after this returns.
                books = application.getDownloadBooksCached().getDownloadBooks();
                for (Book book : books) {
                    book.setBookFileSize(FileSizeUtils.getBookFileSize(new File(application.getDownloadFolder().getAbsolutePath() + "/" + book.getBookFolderPath())));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                onLoadedBook();
                prgLoading.setVisibility(View.GONE);
                txtWait.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void refreshBooks() {
        // Does nothing until the first load has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void removeBook(Book book) {
    }

    
    /**
     * Returns true only when the post-notification app op is MODE_ALLOWED for this app's uid and
     * package. Any of the reflection failures caught below returns false, so the icon then shows
     * notifications as off.
     */
    public boolean isNotificationEnabled() {
        AppOpsManager mAppOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = application.getApplicationInfo();
        String pkg = application.getPackageName();
        int uid = appInfo.uid;
        try {
            // Reads the post-notification app op through reflection
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the object passed to get is ignored; the result is the op
            // code.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // The op code, uid and package name are passed in the (int, int, String) order of the
            // method looked up above.
            return (int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

}
