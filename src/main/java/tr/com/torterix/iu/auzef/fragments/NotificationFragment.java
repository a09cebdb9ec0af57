/*
 * Shows the fetched notifications a page at a time and opens a notification's book or web link on
 * request. configureListView sets up the adapter over the visible list, adds a footer that pages
 * further, and starts loading. onLoadedNotification then stores the full result in
 * allNotifications and shows the first page through loadMore. The adapter only ever reads
 * notifications, which loadMore rebuilds from allNotifications. readNotification uses getBook to
 * match a notification's ebook id against the current user's books.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.activities.WebsiteActivity;
import tr.com.torterix.iu.auzef.adapters.NotificationsAdapter;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.MyColors;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.Notification;

public class NotificationFragment extends BaseFragment {

    private NotificationsAdapter adapter;
    private TextView txtFooter;

    /**
     * Visible slice handed to the adapter; loadMore clears and refills this same object, so the
     * adapter keeps seeing it.
     */
    private List<Notification> notifications;
    private List<Notification> allNotifications;
    private static final int offset = 10;
    /**
     * Static, so every instance of this fragment shares it; configureListView resets it to offset
     * each time the list is set up.
     */
    private static int limit;

    @Override
    public void onLoadedNotification(List<Notification> notifications) {
        super.onLoadedNotification(notifications);
        try {
            // Clearing and refilling keeps the same list object that loadMore copies from.
            allNotifications.clear();
            allNotifications.addAll(notifications);
            prgLoading.setVisibility(View.GONE);
            txtWait.setVisibility(View.GONE);
            lstListView.setVisibility(View.VISIBLE);
            if (allNotifications != null && allNotifications.size() > 0) {
                txtWarningMessage2.setVisibility(View.GONE);
                // limit starts at 10 and loadMore adds 10 before copying, so the first page shows
                // up to 20 items.
                loadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configureViewComponents(View view) {
        super.configureViewComponents(view);
    }

    @Override
    public void configureListView(View view) {
        limit = offset;
        notifications = new ArrayList<Notification>();
        allNotifications = new ArrayList<Notification>();
        adapter = new NotificationsAdapter(application, notifications, getActivity(), this);
        listView.setVisibility(View.INVISIBLE);
        lstListView.setVisibility(View.INVISIBLE);
        RLMainBackground.setVisibility(View.VISIBLE);
        RLTopBarUnderLine.setVisibility(View.GONE);
        lstListView.setAdapter(adapter);
        prgLoading.setVisibility(View.VISIBLE);
        txtWarningMessage2.setText(getString(R.string.bildirim_yok));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.footer_layout, null, false);
        txtFooter = footerView.findViewById(R.id.txtFooter);
        txtFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();

            }
        });
        lstListView.addFooterView(footerView);
        loadNotification();
    }

    @Override
    public void changeTopbar() {
        imgLessons.setImageResource(R.drawable.dersler_bildirim);
        imgBookmarks.setImageResource(R.drawable.yerimi_bildirim);

        imgNotifications.setImageResource(R.drawable.bildirim_secili);
        imgNotificationsCount.setImageResource(R.drawable.bildirim_secili2);
        imgMenu.setImageResource(R.drawable.menu_white);
        txtTitle.setText(getString(R.string.bildirimler));

        LLTopbarBackground.setBackgroundColor(MyColors.CLR_DB5054);
        txtTitle.setTextColor(Color.WHITE);

        setAppTheme(true, MyColors.CLR_DB5054);
    }

    @Override
    public void loadNotification() {
        super.loadNotification();
    }

    @Override
    public void loadThumbs() {

    }

    /**
     * Raises the cap by ten, then copies the first limit items of the full list in order. Example:
     * with 25 notifications and limit 20, a footer click sets 30, copies all 25 and hides the
     * footer since 30 >= 25; with 45 it copies 30 and keeps the footer.
     */
    public void loadMore() {
        limit = limit + offset;
        notifications.clear();
        for (Notification notification : allNotifications) {
            if (notifications.size() < limit)
                notifications.add(notification);
        }
        txtFooter.setVisibility(limit >= allNotifications.size() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    public void readNotification(Notification notification) {
        // Both values arrive as strings; a non-numeric one makes parseInt or parseLong throw
        // NumberFormatException, which this method does not catch.
        int bookPosition = Integer.parseInt(notification.getPageNo());
        long bookId = Long.parseLong(notification.getEbookId());

        // An ebook id of 0 means no book. The external link is checked separately, so one
        // notification can open both a book and the website.
        if (bookId != 0) {
            Book book = getBook(bookId);
            if (book != null) {
                readOrDownloadBook(book, Constants.FRG_NOTIFICATION, bookPosition);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                adapter.notifyDataSetChanged();
            }
        }

        if (!notification.getExternalLink().isEmpty()) {
            String url = notification.getExternalLink();
            Intent intent = new Intent(getActivity(), WebsiteActivity.class).putExtra("URL_TO_GO",
                    url);
            startActivity(intent);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear search of the current user's books by news id; the first match wins, and null is
     * returned when none matches.
     */
    private Book getBook(long bookId) {

        for (Book book : application.getCurrentUser().getBooks()) {
            if (book.getNewsId() == bookId) {
                return book;
            }
        }
        return null;
    }

}
