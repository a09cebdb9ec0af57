/*
 * Loads the bookmarked books off the UI thread and shows them in an expandable list that keeps one
 * group open at a time. loadBooks starts BookmarksLoaderTask, whose background step reads the
 * cached bookmark books into the inherited books field. Its post-execute step runs back on the UI
 * thread and either shows the warning text when nothing loaded or calls onLoadedBooks to build the
 * adapter. previousGroup is static, so every instance shares the last opened group and it outlives
 * a recreated fragment.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.adapters.BookmarkAdapter;
import tr.com.torterix.iu.auzef.application.MyColors;

public class BookmarkFragment extends BaseFragment {

    /**
     * Index of the group kept expanded; being static it survives reloads, so the same group
     * reopens after the list is rebuilt.
     */
    private static int previousGroup = 0;
    private BookmarkAdapter adapter;

    @Override
    public void configureViewComponents(View view) {
        super.configureViewComponents(view);
    }

    @Override
    public void loadBooks() {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the serial executor.
        new BookmarksLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void loadThumbs() {
    }

    @Override
    public void configureListView(View view) {
    }

    @Override
    public void changeTopbar() {
        imgLessons.setImageResource(R.drawable.derslerim);
        imgBookmarks.setImageResource(R.drawable.yerimi_secili);
        imgNotifications.setImageResource(R.drawable.bildirim_dersler);
        imgNotificationsCount.setImageResource(R.drawable.bildirim_dersler2);
        imgMenu.setImageResource(R.drawable.menu);
        RLTopBarUnderLine.setVisibility(View.GONE);
        txtWarningMessage2.setBackgroundColor(Color.WHITE);
        txtWarningMessage2.setTextColor(Color.BLACK);
        txtTitle.setText(getString(R.string.yerimleri));
        LLTopbarBackground.setBackgroundColor(MyColors.CLR_FFCF00);
        txtTitle.setTextColor(MyColors.CLR_DB5054);
        setAppTheme(false, MyColors.CLR_FFCF00);
    }

    public void onLoadedBooks() {
        // A new adapter is built on every load, replacing the previous one along with its
        // expansion state.
        adapter = new BookmarkAdapter(getActivity(), books, application, this);
        listView.setAdapter(adapter);

        prgLoading.setVisibility(View.GONE);
        txtWait.setVisibility(View.GONE);

        // The group count decides between showing the list and showing the warning text.
        if(adapter != null && adapter.getGroupCount() > 0) {
            txtWarningMessage2.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else txtWarningMessage2.setVisibility(View.VISIBLE);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long id) {
                // Returning true below consumes every click, so tapping an already expanded group
                // does not collapse it. Example: group 0 open, tap group 2, so 2 expands, 0
                // collapses and previousGroup becomes 2.
                if (!listView.isGroupExpanded(position)) {
                    listView.expandGroupWithAnimation(position);
                    if (previousGroup != position) {
                        listView.collapseGroupWithAnimation(previousGroup);
                    }
                    previousGroup = position;
                }
                adapter.notifyGroupExpanded(previousGroup);
                return true;
            }
        });
        // Reopens the remembered group if it still exists. Example: previousGroup is 5 but only 3
        // groups load, so group 0 opens and previousGroup resets to 0.
        if(adapter != null && adapter.getGroupCount() > previousGroup) listView.expandGroupWithAnimation(previousGroup);
        else {
            listView.expandGroupWithAnimation(0);
            previousGroup = 0;
            adapter.notifyGroupExpanded(previousGroup);
            adapter.notifyDataSetChanged();
        }
    }

    private class BookmarksLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.i("TAG", "onPostExecute: " + prgLoading.getVisibility() + "VV");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // If the cache lookup throws NullPointerException, books keeps its earlier value,
                // and onPostExecute then deals with a null or empty list.
                books = application.getBookmarkBooksCached().getBooks();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                Log.i("TAG", "onPostExecute: " + prgLoading.getVisibility() + "ZZ");
                onLoadedNotification(null);
                // The warning text is set before the visibility decision so that it is ready
                // whichever branch runs.
                txtWarningMessage2.setText(getString(R.string.msg_ntfy));
                // With nothing to show, the loading indicators and the list are hidden and only
                // the warning stays visible.
                if (books == null || books.size() == 0) {
                    txtWarningMessage2.setVisibility(View.VISIBLE);
                    prgLoading.setVisibility(View.GONE);
                    txtWait.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }
                else onLoadedBooks();
            } catch (Exception e) {
                // Any UI failure here is printed and swallowed, so the screen can be left in its
                // loading state.
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

}
