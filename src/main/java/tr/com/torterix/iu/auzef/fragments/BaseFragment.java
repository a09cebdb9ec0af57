/*
 * Shows the current user's lessons in an animated expandable list under a top bar with lessons,
 * bookmarks, notifications and menu buttons, and handles the book actions started from the list:
 * read, download, update, cancel, and the series dialog. onCreateView binds the views, shows the
 * unread badge, and builds the list adapter from the user's books. onViewCreated then fills books
 * and starts ThumbDownloaderTask, which fetches missing thumbnails in the background; when it
 * finishes, it reveals the list, recounts unread notifications and hides the progress views. When
 * there is no user, RefreshBooksTask runs first and its refreshBooks callback repeats that load.
 * The static fields previousGroup, clicable and isRefresh are shared by every instance.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.adapters.MainAdapter;
import tr.com.torterix.iu.auzef.adapters.SeriesBooksAdapter;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.application.MyColors;
import tr.com.torterix.iu.auzef.cache.ReadNtfyCached;
import tr.com.torterix.iu.auzef.customcomponents.AnimatedExpandableListView2;
import tr.com.torterix.iu.auzef.devutils.DisplayUtils;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.download.Downloader;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.Notification;
import tr.com.torterix.iu.auzef.pojo.User;
import tr.com.torterix.iu.auzef.reader.EpubReaderActivity;
import tr.com.torterix.iu.auzef.reader.Faz2Main;
import tr.com.torterix.iu.auzef.task.NotificationLoaderTask;
import tr.com.torterix.iu.auzef.task.RefreshBooksTask;

public class BaseFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, RefreshBooksTask.OnRefreshBooksListener, NotificationLoaderTask.OnLoadedListener {

    private static final String TAG = "FRG_BaseFragment";


    protected IUApplication application;
    protected ProgressBar prgLoading;
    protected ImageView imgLessons, imgBookmarks, imgNotifications, imgMenu;
    protected LinearLayout LLTopbarBackground;
    protected RelativeLayout RLMainBackground;
    protected RelativeLayout RLTopBarUnderLine;
    protected TextView txtWarningMessage, txtWarningMessage2;
    protected TextView txtTitle;
    /**
     * Filled from the current user by loadBooks and iterated on a background thread by
     * ThumbDownloaderTask; null until loadBooks assigns it.
     */
    protected List<Book> books;
    protected AnimatedExpandableListView2 listView;
    protected ListView lstListView;
    protected TextView txtWait;
    protected TextView txtProgress;
    /**
     * Stays null when configureListView finds no user or no books; refreshBooks builds it later
     * for MainFragment.
     */
    private MainAdapter adapter;
    private SeriesBooksAdapter seriesBooksAdapter;
    /**
     * Index of the group last expanded. Because it is static, a newly created fragment re-expands
     * the same group.
     */
    private static int previousGroup;
    /**
     * Set to false while the list reports a move event and back to true on any other event;
     * readOrDownloadBook does nothing while it is false.
     */
    static boolean clicable = true;
    /**
     * Set by startRefreshTask and cleared either in onCreateView or once ThumbDownloaderTask has
     * shown the empty-list warning.
     */
    static boolean isRefresh = false;
    /**
     * Assigned by showSeries; seriesFragmentClose dismisses it, so it needs showSeries to have run
     * first.
     */
    SeriesDialogFragment seriesDialogFragment;
    private TextView txtNotificationCount;
    protected RelativeLayout RLNotificationCount;
    protected ImageView imgNotificationsCount;
    private RelativeLayout RLMenu;
    private RelativeLayout RLLessons;
    private RelativeLayout RLBookmarks;
    private RelativeLayout RLNotification;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadBooks must fill books before loadThumbs starts the task that iterates it.
        loadBooks();
        loadThumbs();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate: ");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // The views are inflated without attaching them; Fragment adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        Log.i(TAG, "onCreateView: ");

        // Starts each new view with no refresh pending, so the empty-list warning only follows a
        // refresh started from this view.
        isRefresh = false;
        // Must be set before configureViewComponents, which reads a typeface from it, and before
        // configureListView, which reads the user.
        application = IUApplication.getInstance();

        configureViewComponents(view);

        // Uses the count kept in the static field by the last notification load, so the badge is
        // right before any new load finishes.
        ntfyIconVisiblity(IUApplication.nCount);
        changeTopbar();

        configureListView(view);


        return view;
    }


    /**
     * Binds every view field and puts the screen in its loading state: progress and wait text
     * visible, warning hidden. For each tab, both the icon and the layout around it route to
     * onClick, which treats the two ids alike.
     */
    public void configureViewComponents(View view) {

        imgMenu = view.findViewById(R.id.imgMenu);
        imgLessons = view.findViewById(R.id.imgLessons);
        imgBookmarks = view.findViewById(R.id.imgBookmarks);
        imgNotifications = view.findViewById(R.id.imgNotifications);
        prgLoading = view.findViewById(R.id.prgLoading);
        txtWait = view.findViewById(R.id.txtWait);
        txtProgress = view.findViewById(R.id.txtProgress);
        txtWarningMessage = view.findViewById(R.id.txtWarningMessage);
        txtWarningMessage2 = view.findViewById(R.id.txtWarningMessage2);
        RLMainBackground = view.findViewById(R.id.RLMainBackground);
        RLTopBarUnderLine = view.findViewById(R.id.RLTopBarUnderLine);
        txtTitle = view.findViewById(R.id.txtTitle);
        LLTopbarBackground = view.findViewById(R.id.LLTopbarBackground);
        listView = view.findViewById(R.id.listView);
        lstListView = view.findViewById(R.id.lstListView);
        txtNotificationCount = view.findViewById(R.id.txtNotificationCount);
        RLNotificationCount = view.findViewById(R.id.RLNotificationCount);
        imgNotificationsCount = view.findViewById(R.id.imgNotificationsCount);
        RLMenu = view.findViewById(R.id.RLMenu);
        RLLessons = view.findViewById(R.id.RLLessons);
        RLBookmarks = view.findViewById(R.id.RLBookmarks);
        RLNotification = view.findViewById(R.id.RLNotification);

        txtTitle.setText(getString(R.string.derslerim));
        txtWarningMessage.setText(getString(R.string.msg_no_download));
        txtWarningMessage.setVisibility(View.GONE);

        LLTopbarBackground.setBackgroundColor(Color.WHITE);
        txtTitle.setTextColor(MyColors.CLR_DB5054);

        prgLoading.setVisibility(View.VISIBLE);
        txtWait.setVisibility(View.VISIBLE);

        txtTitle.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);


        imgMenu.setOnClickListener(this);
        imgLessons.setOnClickListener(this);
        imgBookmarks.setOnClickListener(this);
        imgNotifications.setOnClickListener(this);

        RLNotificationCount.setOnClickListener(this);
        // A tap on the warning starts a refresh; see onClick.
        txtWarningMessage.setOnClickListener(this);

        RLMenu.setOnClickListener(this);
        RLLessons.setOnClickListener(this);
        RLBookmarks.setOnClickListener(this);
        RLNotification.setOnClickListener(this);

    }


    /**
     * Attaches the drag tracker and, when the user has books, the adapter with accordion-style
     * group clicks, then re-expands the remembered group.
     */
    public void configureListView(View view) {

        // With no current user the call on user throws, and this catch swallows it, leaving
        // adapter null.
        try {
            listView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        clicable = false;
                    } else {
                        clicable = true;

                    }

                    // Returning false leaves the event to the list, so scrolling and clicks still
                    // work.
                    return false;
                }
            });
            User user = application.getCurrentUser();
            List<Book> myLessons = user.getBooks();
            if (myLessons != null && !myLessons.isEmpty()) {

                adapter = new MainAdapter(getActivity(), myLessons, application, this);
                listView.setAdapter(adapter);



                // Hidden until ThumbDownloaderTask's onPostExecute calls loadBooksToListview.
                listView.setVisibility(View.INVISIBLE);

                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {

                        // Example: group 2 is open and group 5 is tapped. Group 5 expands, group 2
                        // collapses, and previousGroup becomes 5. Tapping an open group collapses
                        // the group in previousGroup.
                        if (!listView.isGroupExpanded(groupPosition)) {
                            adapter.isGroupExpanded(true);
                            listView.expandGroupWithAnimation(groupPosition);
                            if (previousGroup != groupPosition) {
                                listView.collapseGroupWithAnimation(previousGroup);
                            }
                            previousGroup = groupPosition;

                        } else {
                            adapter.isGroupExpanded(false);
                            listView.collapseGroupWithAnimation(previousGroup);
                        }

                        snapToTop(previousGroup);

                        // Consuming the click stops ExpandableListView from toggling the group a
                        // second time without animation.
                        return true;
                    }
                });


                // Reopens the remembered group if it still exists. For example, previousGroup 3
                // with five groups reopens group 3; with only two groups it falls back to group 0.
                if (adapter != null && adapter.getGroupCount() > previousGroup) {
                    listView.expandGroupWithAnimation(previousGroup);
                } else {
                    adapter.isGroupExpanded(true);
                    listView.expandGroupWithAnimation(0);
                    previousGroup = 0;
                }

                snapToTop(previousGroup); //keep the expanded groups header on top

            }


        } catch (Exception e) {
        }

    }

    //keep the expanded groups header on top
    private void snapToTop(final int groupNumber) {
        // Bound to the looper of the calling thread, which is the UI thread for the callers here.
        Handler handler = new Handler();


        // The scroll is posted 255 ms later rather than run at once; it then animates over 400 ms
        // and puts the given position at the top edge (offset 0).
        handler.postDelayed(() -> {

            listView.smoothScrollToPositionFromTop(groupNumber, 0, 400);

            // getChildAt counts only the rows on screen, so it returns null when that index is not
            // laid out.
            if (listView.getChildAt(groupNumber) != null) {
                listView.requestChildRectangleOnScreen(listView.getChildAt(groupNumber), new Rect(0, 0, listView.getChildAt(groupNumber).getRight(), listView.getChildAt(groupNumber).getHeight()), false);
            }
        }, 255);


        // Runs at once, not in the delayed block, so the adapter learns which group is open before
        // the scroll.
        adapter.notifyGroupExpanded(previousGroup);


    }


    /**
     * With no user, this asks the server again through startRefreshTask. Otherwise it takes the
     * user's book list and pushes it into the adapter if there is one. The progress views stay up
     * until ThumbDownloaderTask's onPostExecute hides them.
     */
    public void loadBooks() {

        try {
            User user = application.getCurrentUser();

            if (user == null) { //user not fetch correctly. fetch again
                startRefreshTask();

            } else {
                books = user.getBooks();
                if (adapter != null)
                    adapter.fillBookItems(books);


                prgLoading.setVisibility(View.VISIBLE);
                txtWait.setVisibility(View.VISIBLE);


            }

        } catch (Exception e) {
            // Any failure leaves an empty list, so later iteration does not meet null.
            books = new ArrayList<>();
            e.printStackTrace();

        }

    }


    private void switchFragment(Fragment f) {
        // Does nothing while detached or when hosted by a different activity type.
        if (getActivity() == null) return;

        if (getActivity() instanceof FragmentActivity) {
            getFragmentActivity().switchContent(f);
        }

    }


    public FragmentActivity getFragmentActivity() {
        // Unchecked cast; returns null while detached.
        return (FragmentActivity) getActivity();
    }


    public void loadThumbs() {

        // The thread-pool executor runs this in parallel with other AsyncTasks instead of queuing
        // it on the default serial executor.
        new ThumbDownloaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void startRefreshTask() {
        // Set before the connectivity check, so it stays true even when no task is started.
        isRefresh = true;
        Log.i(TAG, "startRefreshTask: " + isRefresh);
        ConnectionUtils connection = new ConnectionUtils();


        // The task starts only when connectionSuccess reports a connection; its result arrives in
        // refreshBooks or nonUser.
        if (connection.connectionSuccess(getActivity())) {
            prgLoading.setVisibility(View.VISIBLE);
            txtProgress.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            RefreshBooksTask refreshBooksTask = new RefreshBooksTask(getActivity(), application);
            refreshBooksTask.setOnRefreshBooksListener(this);
            refreshBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    /**
     * Called back by RefreshBooksTask when the user's books have been fetched. It builds the
     * missing adapter, reloads books and starts a fresh thumbnail pass.
     */
    @Override
    public void refreshBooks() {

        try {


            prgLoading.setVisibility(View.VISIBLE);
            txtWait.setVisibility(View.VISIBLE);

            // The list got no adapter while there was no user; build it now that there is one.
            if (adapter == null && this instanceof MainFragment)
                configureListView(getView());
            loadBooks();
            ThumbDownloaderTask thumbDownloaderTask = new ThumbDownloaderTask();
            thumbDownloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the text; whether the warning is visible is left as it was.
     */
    @Override
    public void nonUser() {
        txtWarningMessage.setText(getString(R.string.nonUser));
    }


    /**
     * A non-null list, even an empty one, makes the list visible. Only a null list hides it and
     * shows the warning. Any exception, for example from a null adapter, is swallowed.
     */
    public void loadBooksToListview() {

        try {
            if (books != null) {
                listView.setVisibility(View.VISIBLE);
            } else if (books == null || books.size() == 0) {
                listView.setVisibility(View.INVISIBLE);
                txtWarningMessage.setVisibility(View.VISIBLE);
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
        }
    }


    /**
     * Called when a download finishes, so the book's button in the main list and in an open series
     * dialog shows the new state.
     */
    public void notifyAdapterDownloadComplete(Book book) {
        adapter.notifyBookDownloaded(book); //Indirme işlemi tamamlandıktan sonra arayüzdeki kitap butonunu güncelle

        if (seriesBooksAdapter != null) {//diyalog panelinde
            seriesBooksAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Opens a book that is downloaded, or any book when the network is up. Books whose deployment
     * is "faz2" go to Faz2Main and the rest go to EpubReaderActivity. read_code is the request
     * code, so the result reaches the host activity's onActivityResult.
     */
    public void readOrDownloadBook(Book book, int read_code, int page_no) {
        Log.i(TAG, "readOrDownloadBook: " + clicable);
        if (clicable) {
            ConnectionUtils connection = new ConnectionUtils();
            boolean downloaded = application.getDownloadBooksCached().isDownloadBook(book.getNewsId());
            if (downloaded || connection.isNetworkAvailable(getActivity())) { //İndirilmişse ya da internet varsa
                if (book.getDeployment().equals("faz2"))
                    readFaz2Act(book, page_no, read_code, downloaded);
                else
                    readerAct(book, page_no, read_code, downloaded);
            } else {
                new ConnectionUtils().showWarningNetwork(getActivity());
            }
        }

    }

    /**
     * Sends the book as Gson JSON together with its id, start page, downloaded flag and
     * orientation.
     */
    public void readerAct(Book book, int page_no, int read_code, boolean isDownloaded) {
        getActivity().startActivityForResult(new Intent(getActivity(), EpubReaderActivity.class)
                .putExtra("NEWSID-TO-READ", book.getNewsId())
                .putExtra("PAGE_NO", page_no)
                .putExtra("IS_DOWNLOADED", isDownloaded)
                .putExtra("CURR_BOOK", new Gson().toJson(book))
                .putExtra("READ_ROTATION",book.getOrientation())
                , read_code);

        // Called right after starting the activity so this transition uses the slide and scale
        // animations.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);

    }

    public void readFaz2Act(Book book, int page_no, int read_code, boolean isDownloaded) {

        // Unlike readerAct, only the page, the downloaded flag and the JSON book are passed.
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_NO", page_no);
        bundle.putBoolean("IS_DOWNLOADED", isDownloaded);
        bundle.putString("CURR_BOOK", new Gson().toJson(book));

        getActivity().startActivityForResult(new Intent(getContext(), Faz2Main.class).putExtras(bundle), read_code);

        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);

    }

    public void downloadBook(Book book) {
        ConnectionUtils connection = new ConnectionUtils();
        if (connection.connectionSuccess(getActivity())) {

            // Allows at most four downloads: with three running, a fourth is added; with exactly
            // four, the limit dialog is shown instead.
            if (application.getDownloads().size() == 4) {
                showDownloadLimitError(getActivity());
            } else {
                application.addDownload(book, this);
            }

        }
    }

    public void updateBook(Book book, String oldName) {

        // Hands the book and its previous name to the application, passing this fragment for both
        // callback parameters.
        application.addUpdateBook(book, oldName, this, this);


    }


    public void cancelDownloadingBook(Book book) {

        try {
            // Cancels every downloader for this book id and shows a toast for each one.
            for (Downloader downloader : application.getDownloads()) {
                if (downloader.getBookToDownload().getNewsId() == book.getNewsId()) {
                    downloader.cancel(adapter);
                    Toast.makeText(getActivity(), getString(R.string.toastCancelDownload), Toast.LENGTH_SHORT).show();
                }

            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }

    public void showDownloadLimitError(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled by back or an outside tap; the OK button has an empty
        // handler and only dismisses it.
        builder.setTitle(getString(R.string.error)).setMessage(getString(R.string.downloadCountMessage))
                .setCancelable(false).setPositiveButton(getString(R.string.ok2), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int id) {


            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }


    /**
     * Marks the lessons tab as selected, puts the other icons in their unselected state, and gives
     * the top bar and status bar a white background.
     */
    public void changeTopbar() {
        imgLessons.setImageResource(R.drawable.dersler_secili);
        imgBookmarks.setImageResource(R.drawable.yerimi_dersler);
        imgNotifications.setImageResource(R.drawable.bildirim_dersler);
        imgNotificationsCount.setImageResource(R.drawable.bildirim_dersler2);
        imgMenu.setImageResource(R.drawable.menu);

        txtTitle.setText(getString(R.string.derslerim));
        LLTopbarBackground.setBackgroundColor(Color.WHITE);
        txtTitle.setTextColor(MyColors.CLR_DB5054);
        setAppTheme(false, Color.WHITE);

    }


    public void setAppTheme(boolean whiteText, int background) {
        // From API 23, the current flags are read first so that only the light-status-bar bit
        // changes. whiteText true clears it for light icons; false sets it for dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            if (whiteText) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;


            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            }

            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // Status bar colour can be set only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(background);
        }

    }


    public MainAdapter getMainAdapter() {
        return adapter;
    }

    public SeriesBooksAdapter getSeriesBooksAdapter() {
        return seriesBooksAdapter;
    }

    public void setSeriesBooksAdapter(SeriesBooksAdapter seriesBooksAdapter) {
        this.seriesBooksAdapter = seriesBooksAdapter;
    }


    /**
     * An inner class, not a static one, so it reaches the fragment's views and fields directly. It
     * is started on the thread pool by loadThumbs and refreshBooks.
     */
    @SuppressLint("StaticFieldLeak")
    public class ThumbDownloaderTask extends AsyncTask<Void, Void, Void> {


        private BitmapFactory.Options options;

        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the UI thread before the background work starts.
            txtWarningMessage.setVisibility(View.GONE);
            if (prgLoading.getVisibility() != View.VISIBLE) {
                prgLoading.setVisibility(View.VISIBLE);
                txtWait.setVisibility(View.VISIBLE);
            }

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; //For showing properly

            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A book with serieId above zero also has the thumbnails of its series books
                // fetched. Any exception ends the pass quietly, and onPostExecute still runs.
                for (Book book : books) {//Kitap, seri kitap, seri kitap içindeki thumbler inmemişse indir.

                    loadBooksThumb(book);
                    if (book.getSerieId() > 0) {
                        if (book.getSeriesData() != null && book.getSeriesData().getSerieBooks() != null) {
                            for (Book serieBook : book.getSeriesData().getSerieBooks()) {
                                loadBooksThumb(serieBook);
                            }
                        }
                    }
                }
                application.refreshDownloads();
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Always sets the book's thumbnail path to the cache folder plus "/" plus its thumb name.
         * Only when that file is missing does it download the file synchronously on this
         * background thread, decode it, resize it and save it back to the same path.
         */
        private void loadBooksThumb(Book book) {
            book.setThumbsPath(application.getImageCacheFolder().getAbsolutePath() + "/" + book.getThumbName());
            if (!(new File(book.getThumbsPath()).exists())) {

                new Downloader(book.getThumb(), application.getImageCacheFolder().getAbsolutePath(), book.getThumbName() + "").startNonAsync();
                new DisplayUtils().saveBitmap(book.getThumbsPath(), new DisplayUtils().calculateImageSize(BitmapFactory.decodeFile(book.getThumbsPath(), options)));

            }
        }

        /**
         * Runs on the UI thread after the background pass, whether or not it failed.
         */
        @Override
        protected void onPostExecute(Void a) {
            //Model'de yapılan değişiklikleri, thumbleri indirdikten sonra arayüzde göster.
            loadBooksToListview();
            // Passing null makes onLoadedNotification recount the badge from cached notifications
            // without a network call.
            onLoadedNotification(null);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // An empty list after a refresh shows the warning once, since isRefresh is cleared,
            // and only while MainFragment is the current content of an attached screen.
            if (books!=null && books.isEmpty() && isRefresh) {

                isRefresh = false;

                Log.i(TAG, "onPostExecute: " + isRefresh);

                // The check needs an attached FragmentActivity whose current content is a
                // MainFragment.
                if (getFragmentActivity() != null && getFragmentActivity().fragContent != null && getFragmentActivity().fragContent instanceof MainFragment) {
                    txtWarningMessage.setText(getString(R.string.activedProsess));
                    txtWarningMessage.setVisibility(View.VISIBLE);
                }

            }

            // The progress views are hidden on every path.
            prgLoading.setVisibility(View.GONE);
            txtWait.setVisibility(View.GONE);
            txtProgress.setVisibility(View.GONE);

            super.onPostExecute(a);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    @Override
    public void onClick(View v) {

        // Each tab switch creates a new fragment instance, even when that screen is already
        // showing.
        switch (v.getId()) {

            case R.id.RLLessons:
            case R.id.imgLessons:
                switchFragment(new MainFragment());
                break;

            case R.id.RLBookmarks:
            case R.id.imgBookmarks:
                switchFragment(new BookmarkFragment());
                break;

            case R.id.RLNotification:
            case R.id.imgNotifications:
            case R.id.RLNotificationCount:
                switchFragment(new NotificationFragment());
                break;

            case R.id.RLMenu:
            case R.id.imgMenu:
                getFragmentActivity().openMenu();
                break;

            case R.id.txtWarningMessage:
                startRefreshTask();
                break;

        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Hands the current series adapter, which may be null, to the dialog. A NullPointerException
     * while detached is caught.
     */
    public void showSeries(Book book) {
        try {

            seriesDialogFragment = new SeriesDialogFragment(this, book, seriesBooksAdapter);
            seriesDialogFragment.show(getActivity().getSupportFragmentManager(), SeriesDialogFragment.class.getName());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void seriesFragmentClose() {

        seriesDialogFragment.dismiss();
    }


    /**
     * The result comes back through onLoadedNotification.
     */
    public void loadNotification() {
        NotificationLoaderTask loaderTask = new NotificationLoaderTask(getActivity());
        loaderTask.setOnLoadedListener(this);

        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLoadedNotification(List<Notification> notifications) {
        // A null or empty result falls back to the cached notifications.
        if (notifications == null || notifications.size() == 0)
            notifications = application.getNotificationCached().getCachedNotifications();

        int unReadedNotificationCount = 0;
        ReadNtfyCached readNtfyCached = application.getReadNtfyCached();

        // Example: five notifications, three of them marked read, give a count of 2 and a badge
        // showing "2".
        for (Notification notification : notifications)
            if (!readNtfyCached.isNotificationRead(notification.getId())) unReadedNotificationCount++;

        // Stored statically so that fragments created later show the same badge in onCreateView.
        IUApplication.nCount = unReadedNotificationCount;
        ntfyIconVisiblity(IUApplication.nCount);

    }

    public void ntfyIconVisiblity(int nCount) {

        // A positive count swaps the plain icon for the badge layout; zero or less shows the plain
        // icon again.
        if (nCount > 0) {
            RLNotificationCount.setVisibility(View.VISIBLE);
            txtNotificationCount.setText(nCount +"");
            imgNotifications.setVisibility(View.GONE);
        } else {
            RLNotificationCount.setVisibility(View.GONE);
            txtNotificationCount.setText(nCount +"");
            imgNotifications.setVisibility(View.VISIBLE);
        }

    }



}
