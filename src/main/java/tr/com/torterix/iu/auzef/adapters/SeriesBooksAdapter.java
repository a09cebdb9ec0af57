/*
 * Backs a list of the books in a series and tracks each book's download state. It wraps every Book
 * in a BookItem flagged as downloaded when its news id is in the cached downloaded-ids list, or as
 * downloading when an active Downloader targets it. getView binds recycled rows through
 * SeriesHolder and records which holder shows which book, so setDownloadProgress can write a
 * percentage straight into the visible row without a full refresh. Clicks are forwarded to the
 * owning fragment, which must be a BaseFragment or the casts throw. Download and cancel clicks
 * first register this adapter with it, then flip the item flag and redraw.
 */
package tr.com.torterix.iu.auzef.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.devutils.FileSizeUtils;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.download.Downloader;
import tr.com.torterix.iu.auzef.fragments.BaseFragment;
import tr.com.torterix.iu.auzef.pojo.Book;

public class SeriesBooksAdapter extends BaseAdapter {

    /**
     * Rebuilt in place by fillBookItems; getCount and getItem index it directly, so positions
     * follow the order of the book list passed in.
     */
    private List<BookItem> bookItems = new ArrayList<>();
    private Context context;
    private Fragment fragmentToTrig;
    /**
     * Keys in map are this constant followed by the news id, e.g. news id 42 gives "prefix42".
     */
    private static final String prefix = "prefix";
    private IUApplication application;
    // Row holders keyed by book id, used to update download progress in place
    Map<String, SeriesHolder> map = new HashMap<>();

    /**
     * Per-row state. configureItemView tests downloading before downloaded, so an item with both
     * flags set is drawn as downloading. progress holds the last percentage text and stays empty
     * until setDownloadProgress sets it.
     */
    public static class BookItem {
        Book book;
        boolean downloading;
        boolean downloaded;
        String progress = "";
    }

    public SeriesBooksAdapter(List<Book> bookList, Context context, Fragment fragmentToTrig) {
        this.context = context;
        application = IUApplication.getInstance();
        this.fragmentToTrig = fragmentToTrig;
        fillBookItems(bookList);
    }

    public void updateBookList(List<Book> bookList) {
        fillBookItems(bookList);
    }

    /**
     * Clears and rebuilds bookItems from scratch, so flags set by earlier clicks are replaced by
     * what the download cache and active downloaders report now. Each book is compared against
     * every cached id and every downloader, so the cost grows with books times downloads.
     */
    private void fillBookItems(List<Book> bookList) {
        List<Long> downloadBooksId = application.getDownloadBooksCached().getDownloadBooksIds();
        List<Downloader> downloaders = application.getDownloads();

        bookItems.clear();

        for (Book book : bookList) {
            BookItem item = new BookItem();
            item.book = book;
            for (int i = 0; i < downloadBooksId.size(); i++) {
                // Ids are compared as long values; a duplicate id in the cache just sets the flag
                // true again.
                if (downloadBooksId.get(i).longValue() == book.getNewsId()) {
                    item.downloaded = true;
                }
            }
            for (int i = 0; i < downloaders.size(); i++) {
                // A book counts as downloading while any active downloader's target has the same
                // news id.
                if (downloaders.get(i).getBookToDownload().getNewsId() == book.getNewsId()) {
                    item.downloading = true;
                }
            }
            bookItems.add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BookItem bookItem = getItem(position);
        Book book = bookItem.book;

        SeriesHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_series_item, parent, false);

            holder = new SeriesHolder();

            holder.txtLessonName = convertView.findViewById(R.id.txtLessonName);
            holder.imgDownload = convertView.findViewById(R.id.imgDownload);
            holder.imgCancelDownload = convertView.findViewById(R.id.imgCancelDownload);
            holder.txtDownload = convertView.findViewById(R.id.txtDownload);
            holder.RLThinDivider = convertView.findViewById(R.id.RLThinDivider);
            holder.RLMainRow = convertView.findViewById(R.id.RLMainRow);
            holder.LLDelete = convertView.findViewById(R.id.LLDelete);

            holder.txtLessonName.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
            convertView.setTag(holder);
        } else {
            holder = (SeriesHolder) convertView.getTag();
        }

        // a recycled holder no longer shows the book it was keyed under before
        map.values().remove(holder);
        // If two positions show the same news id, the later put replaces the earlier holder, so
        // only one row receives live progress.
        map.put(prefix + book.getNewsId(), holder);
        holder.txtLessonName.setText(book.getName());
        // Divider hidden only on the last row, e.g. with 5 items only position 4 hides it.
        holder.RLThinDivider.setVisibility(getCount() - 1 == (position) ? View.GONE : View.VISIBLE);
        // Called on every bind because a recycled holder still carries the visibility of the book
        // it showed before.
        configureItemView(holder, bookItem);
        itemOnclick(holder, bookItem);
        return convertView;
    }


    /**
     * Listeners are reassigned on each bind so a recycled row acts on the bookItem it shows now,
     * not the one it was created for.
     */
    private void itemOnclick(final SeriesHolder holder, final BookItem bookItem) {

        holder.imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the click does nothing here and the flag stays unchanged.
                if (new ConnectionUtils().connectionSuccess(context)) {
                    // Set before notifyDataSetChanged so the redraw shows the cancel button and
                    // progress text instead of the download button.
                    bookItem.downloading = true;
                    ((BaseFragment) fragmentToTrig).setSeriesBooksAdapter(SeriesBooksAdapter.this);
                    ((BaseFragment) fragmentToTrig).downloadBook(bookItem.book);
                    notifyDataSetChanged();
                }

            }
        });

        holder.imgCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookItem.downloading = false;
                ((BaseFragment) fragmentToTrig).setSeriesBooksAdapter(SeriesBooksAdapter.this);
                ((BaseFragment) fragmentToTrig).cancelDownloadingBook(bookItem.book);
                notifyDataSetChanged();
            }
        });

        holder.RLMainRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseFragment) fragmentToTrig).readOrDownloadBook(bookItem.book, Constants.FRG_BASE, Constants.DEF_PAGE_NO);
            }
        });
    }

    /**
     * Stores the progress on the matching item so a later rebind shows it, then writes it directly
     * into the row if that book is currently bound; e.g. progress "45" shows as "%45".
     */
    public void setDownloadProgress(String progress, Book book) {
        for (BookItem item : bookItems) {
            if (item.book.getNewsId() == book.getNewsId())
                item.progress = progress;
        }
        // Stops at the first matching key; when the book's row is not bound, only the stored value
        // changes.
        for (Map.Entry<String, SeriesHolder> entry : map.entrySet()) {
            String rowKey = prefix + book.getNewsId();
            if (entry.getKey().equals(rowKey)) {
                entry.getValue().txtDownload.setText("%" + progress);
                break;
            }
        }
    }

    /**
     * Starts from both buttons hidden and the delete area shown, then picks one of three states:
     * downloading shows cancel and progress, downloaded hides the delete area and shows the zip
     * size, otherwise the download button and zip size are shown.
     */
    public void configureItemView(SeriesHolder holder, BookItem bookItem) {
        holder.imgCancelDownload.setVisibility(View.GONE);
        holder.imgDownload.setVisibility(View.GONE);
        holder.LLDelete.setVisibility(View.VISIBLE);

        Log.i("TAG", "configureItemView: ");
        if (bookItem.downloading) {
            holder.imgCancelDownload.setVisibility(View.VISIBLE);
            holder.txtDownload.setText("%"+bookItem.progress);
            Log.i("TAG", "configureItemView: c");
        } else if (bookItem.downloaded) {
            String fileSize = FileSizeUtils.getFileSize(bookItem.book.getZipSizeByte());
            holder.txtDownload.setText(fileSize);
            holder.imgCancelDownload.setVisibility(View.GONE);
            holder.LLDelete.setVisibility(View.GONE);
            Log.i("TAG", "configureItemView: s");
        } else {
            holder.imgDownload.setVisibility(View.VISIBLE);
            String fileSize = FileSizeUtils.getFileSize(bookItem.book.getZipSizeByte());
            holder.txtDownload.setText(fileSize);
            Log.i("TAG", "configureItemView:w ");
        }

    }


    @Override
    public int getCount() {
        // A null list counts as an empty adapter.
        return bookItems == null ? 0 : bookItems.size();
    }

    @Override
    public BookItem getItem(int position) {
        return bookItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the book's news id.
        return position;
    }

    private static class SeriesHolder {
        TextView txtLessonName;
        ImageView imgDownload;
        ImageView imgCancelDownload;
        RelativeLayout RLThinDivider;
        RelativeLayout RLMainRow;
        LinearLayout LLDelete;
        TextView txtDownload;
    }

    /**
     * Checks in the background whether the book's id is already in the downloaded cache. On the
     * main thread it then clears the downloading flag and asks the fragment to cancel only when
     * the book is not downloaded, so a finished download is not cancelled.
     */
    public class CancelDownloadBookTask extends AsyncTask<Void, Void, Void> {
        boolean isDownloaded = false;
        BookItem bookItem;

        public CancelDownloadBookTask(BookItem bookItem) {
            this.bookItem = bookItem;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<Long> downloadBooksId = application.getDownloadBooksCached().getDownloadBooksIds();
            for (int i = 0; i < downloadBooksId.size(); i++) {
                if (downloadBooksId.get(i).longValue() == (bookItem.book.getNewsId())) {
                    isDownloaded = true;
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared in both cases so the row leaves the downloading state on the redraw below.
            bookItem.downloading = false;

            if (!isDownloaded) {
                ((BaseFragment) fragmentToTrig).setSeriesBooksAdapter(SeriesBooksAdapter.this);
                ((BaseFragment) fragmentToTrig).cancelDownloadingBook(bookItem.book);
            }
            notifyDataSetChanged();
        }
    }
}
