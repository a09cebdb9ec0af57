/*
 * Shows a list of books as an expandable list in which each book is one group row with exactly one
 * child row under it. The child row shows the book's thumbnail, date, download state, update badge
 * and bookmark count. The constructor calls fillBookItems, which joins each Book with the
 * application's cached downloaded books, active downloads and bookmarks by news id into a
 * BookItem, and the view methods read only those BookItems. Clicks in a child row change BookItem
 * flags, hand the work to the fragment (which must be a BaseFragment) and call
 * notifyDataSetChanged to redraw. The last expanded group and the last bound child holder live in
 * static fields, so notifyGroupExpanded decides which child loads its thumbnail, and
 * setDownloadProgress and isVisibleBook act on that remembered state.
 */
package tr.com.torterix.iu.auzef.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.application.MyColors;
import tr.com.torterix.iu.auzef.customcomponents.AnimatedExpandableListView2;
import tr.com.torterix.iu.auzef.customcomponents.CustomImageView;
import tr.com.torterix.iu.auzef.devutils.FileSizeUtils;
import tr.com.torterix.iu.auzef.devutils.GrayScaleUtil;
import tr.com.torterix.iu.auzef.devutils.TimeUtils;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.download.Downloader;
import tr.com.torterix.iu.auzef.fragments.BaseFragment;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.BookmarkItem;

public class MainAdapter extends AnimatedExpandableListView2.AnimatedExpandableListAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * One BookItem per book, in the order of the list given to fillBookItems, so a group position
     * indexes this list directly.
     */
    private List<BookItem> bookItems;

    /**
     * Group position last passed to notifyGroupExpanded, starting at 0. It is static, so every
     * MainAdapter instance shares it; only that group's child loads a thumbnail, and isVisibleBook
     * compares against it.
     */
    private static int position;
    private static boolean isExpanded;
    /**
     * Holder of the child row bound most recently by getRealChildView; setDownloadProgress writes
     * into it. Because each group has one child, this is the row of whichever group was drawn
     * last.
     */
    private static ChildHolder currentChildHolder;

    private Fragment fragmentToTrig;
    private IUApplication application;

    private String absPath;
    /**
     * Prefix for local thumbnail URIs; cutting it off again gives the plain filesystem path that
     * getRealChildView checks with File.exists.
     */
    private static String PRE_FILE = "file://";
    private static String SPRT = "/";

    public MainAdapter(Context context, List<Book> books, IUApplication application, Fragment fragmentToTrig) {
        this.context = context;
        this.application = application;
        this.fragmentToTrig = fragmentToTrig;
        inflater = LayoutInflater.from(this.context);
        // Read once here, so every thumbnail path built later uses the folder as it was when the
        // adapter was created.
        absPath = application.getDownloadFolder().getAbsolutePath();

        fillBookItems(books);
    }

    /**
     * Rebuilds bookItems from scratch and does not call notifyDataSetChanged itself, so a caller
     * replacing the books must redraw afterwards.
     */
    public void fillBookItems(List<Book> books) {
        bookItems = new ArrayList<>();

        List<Book> downloadedBooks = application.getDownloadBooksCached().getDownloadBooks();
        List<Downloader> downloadingBooks = application.getDownloads();
        List<BookmarkItem> bookmarkItems = application.getBookmarksCached().getBookmarkItems();

        for (Book book : books) {
            BookItem bookItem = new BookItem();
            bookItem.book = book;
            // Every downloaded entry is scanned; if several share the news id, the last one's faz2
            // version is kept. A book with no match keeps the default "no_version".
            for (int i=0;i<downloadedBooks.size();i++) {
                if(downloadedBooks.get(i).getNewsId() == book.getNewsId()) {
                    bookItem.downloaded = true;
                    Log.i("TAG", "fillBookItems: "+book);
                    Log.i("TAG", "fillBookItems: "+downloadedBooks.get(i));
                    bookItem.faz2Version = downloadedBooks.get(i).getFaz2Version();
                }
            }
            // A book counts as downloading if any active Downloader's target book has the same
            // news id.
            for (int i=0;i<downloadingBooks.size();i++) {
                if(downloadingBooks.get(i).getBookToDownload().getNewsId() == book.getNewsId())
                    bookItem.downloading = true;
            }
            // Counts matching bookmarks; for example, three bookmark items with this book's news
            // id give bookmarkItemSize 3, which the child row shows in its bookmark badge.
            for (int i=0;i<bookmarkItems.size();i++) {
                if(bookmarkItems.get(i).getNewsId() == book.getNewsId())
                    bookItem.bookmarkItemSize++;
            }
            bookItems.add(bookItem);
        }
    }

    @Override
    public Book getChild(int groupPosition, int childPosition) {
        // The child position is ignored because each group's single child stands for the group's
        // own book.
        return bookItems.get(groupPosition).book;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so after fillBookItems gets a reordered list the same id
        // belongs to a different book.
        return groupPosition;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return 1;//İçindeki grid için...
    }

    /**
     * Binds the single child row of a group. It resets visibilities, then derives each badge from
     * the group's BookItem. Any exception during binding is printed, and the partly bound row is
     * still returned.
     */
    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Book book = getChild(groupPosition, childPosition);

        final BookItem bookItem = bookItems.get(groupPosition);

        final ChildHolder cHolder;
        View result = convertView;

        // A new row is inflated with its views looked up and typefaces set only once; a recycled
        // row takes its holder back from the tag.
        if(convertView == null) {
            cHolder = new ChildHolder();
            result = inflater.inflate(R.layout.row_child_item, parent, false);

            cHolder.txtWeek = result.findViewById(R.id.txtWeek);
            cHolder.imgLessonThumb = result.findViewById(R.id.imgLessonThumb);
            cHolder.imgLessonThumbFaz2 = result.findViewById(R.id.imgLessonThumbFaz2);
            cHolder.prgDownloadPercent = result.findViewById(R.id.prgDownloadPercent);
            cHolder.imgCancelDownload = result.findViewById(R.id.imgCancelDownload);
            cHolder.imgDownload = result.findViewById(R.id.imgDownload);
            cHolder.RLReadBook = result.findViewById(R.id.RLReadBook);
            cHolder.txtDownloadInfo = result.findViewById(R.id.txtDownloadInfo);
            cHolder.txtLessonSize = result.findViewById(R.id.txtLessonSize);
            cHolder.txtUpdate = result.findViewById(R.id.txtUpdate);
            cHolder.RLChildThinDivider = result.findViewById(R.id.RLChildThinDivider);
            cHolder.RLBookmark = result.findViewById(R.id.RLBookmark);
            cHolder.RLBottomBar = result.findViewById(R.id.RLBottomBar);
            cHolder.txtBookmarkSize = result.findViewById(R.id.txtBookmarkSize);

            cHolder.txtWeek.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
            cHolder.txtDownloadInfo.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
            cHolder.txtLessonSize.setTypeface(application.getTypFace("SourceSansProBold"), Typeface.NORMAL);
            cHolder.txtUpdate.setTypeface(application.getTypFace("DINbekBold"), Typeface.NORMAL);
            cHolder.txtBookmarkSize.setTypeface(application.getTypFace("SourceSansProSemibold"), Typeface.NORMAL);

            result.setTag(cHolder);

        } else {
            cHolder = (ChildHolder)result.getTag();

        }

        // Remembered here so a later setDownloadProgress call writes into this row.
        currentChildHolder = cHolder;
        try {

            String thumbPath = PRE_FILE + absPath+SPRT+bookItem.book.getArchiveThumbPathWithoutAppDir();
            // Falls back to getThumbsPath, also with the file prefix, when the book is not
            // downloaded or the archive thumbnail file is absent.
            if (!bookItem.downloaded || !(new File(thumbPath.substring(PRE_FILE.length()))).exists()) {
                thumbPath = PRE_FILE + bookItem.book.getThumbsPath();
            }

            cHolder.txtWeek.setText(TimeUtils.getFormattedDate(context, book.getDate()));

            // Both buttons are hidden first; configureGridItemView then shows the one that fits
            // the current state.
            cHolder.imgCancelDownload.setVisibility(View.GONE);
            cHolder.imgDownload.setVisibility(View.GONE);

            // The badge shows only for a "faz2" book that is downloaded, whose stored version is
            // not the default and differs from the book's current faz2 version. For example,
            // stored "3" against current "4" shows it. configureGridItemView hides it again while
            // downloading.
            boolean update = book.getDeployment().equals("faz2") && bookItem.downloaded && !bookItem.faz2Version.equals("no_version") && !book.getFaz2Version().equals(bookItem.faz2Version);
            cHolder.txtUpdate.setVisibility(update ? View.VISIBLE : View.GONE);

            cHolder.RLBookmark.setVisibility(bookItem.bookmarkItemSize == 0 ? View.GONE : View.VISIBLE);
            // A book with series books keeps the space of its bottom bar but hides it, since
            // INVISIBLE rather than GONE is used.
            boolean hasSeries = book.getSeriesData() != null && book.getSeriesData().getSerieBooks() != null && book.getSeriesData().getSerieBooks().size() > 0;
            cHolder.RLBottomBar.setVisibility(hasSeries ? View.INVISIBLE : View.VISIBLE);

            cHolder.txtBookmarkSize.setText(bookItem.bookmarkItemSize + "");
            cHolder.prgDownloadPercent.setVisibility(View.GONE);
            // The child of the last group gets no divider.
            cHolder.RLChildThinDivider.setVisibility(getGroupCount()-1 == groupPosition ? View.GONE : View.VISIBLE);

            configureGridItemView(cHolder, bookItem);
            childOnclick(cHolder, book, bookItem);
            // Thumbnails load only for the group last reported as expanded; other children keep
            // whatever images their views already hold.
            if(MainAdapter.position == groupPosition)
                setThumb(cHolder, thumbPath, bookItem);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return bookItems.size();
    }

    @Override
    public Book getGroup(int groupPosition) {
        return bookItems.get(groupPosition).book;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a group row: a two-digit number, the lesson or book name and a divider. All labels get
     * the same fixed color.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Book book = getGroup(groupPosition);

        GroupHolder gHolder;
        View result = convertView;

        if(convertView == null) {
            gHolder = new GroupHolder();
            result = inflater.inflate(R.layout.row_group_item, parent, false);

            gHolder.txtLessonsNum = result.findViewById(R.id.txtLessonsNum);
            gHolder.txtLessonsName = result.findViewById(R.id.txtLessonName);
            gHolder.RLGroupThinDivider = result.findViewById(R.id.RLGroupThinDivider);

            gHolder.txtLessonsName.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
            gHolder.txtLessonsNum.setTypeface(application.getTypFace("PFDinTextCompProThin"), Typeface.NORMAL);

            result.setTag(gHolder);

        } else {
            gHolder = (GroupHolder)result.getTag();

        }

        try {
            // Pads to two digits. For example, position 0 gives "01", and position 9 gives "10".
            String lNumber = (groupPosition < 9 ? "0" : "") + (groupPosition + 1);
            gHolder.txtLessonsNum.setText(lNumber);

            if (book.getLesson() != null)
                gHolder.txtLessonsName.setText(book.getLesson().getName() + "");
            else
                gHolder.txtLessonsName.setText(book.getName());

            // The divider under the group is hidden while it is expanded, so the child row follows
            // directly.
            gHolder.RLGroupThinDivider.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
            int color = MyColors.CLR_58585B;
            gHolder.txtLessonsNum.setTextColor(color);
            gHolder.txtLessonsName.setTextColor(color);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyGroupExpanded(int groupPosition) {
        // Only records the group; its child loads a thumbnail on the next bind, and isVisibleBook
        // checks against it.
        MainAdapter.position = groupPosition;
    }

    public void isGroupExpanded(boolean isExpanded) {
        MainAdapter.isExpanded = isExpanded;
    }

    /**
     * Marks each BookItem with the book's news id as downloaded and not downloading. Copying the
     * new faz2 version makes the update badge disappear on the redraw that follows.
     */
    public void notifyBookDownloaded(Book book) {
        for (BookItem bookItem : bookItems) {
            if (bookItem.book.getNewsId() == book.getNewsId()) {
                bookItem.downloaded = true;
                bookItem.downloading = false;
                bookItem.faz2Version = book.getFaz2Version();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Writes into the last bound child row, not a row looked up by book. getRealChildView must
     * have run at least once before this is called. For example, progress 42 shows the downloading
     * text followed by " %42".
     */
    public void setDownloadProgress(int progress) {
        currentChildHolder.txtDownloadInfo.setText(context.getString(R.string.downloading) + " %" + progress);
        currentChildHolder.prgDownloadPercent.setProgress(progress);
        currentChildHolder.prgDownloadPercent.setVisibility(View.VISIBLE);
    }

    public boolean isVisibleBook(Book book) {
        // position must lie within bookItems, and the check is only as current as the last
        // notifyGroupExpanded call.
        return getGroup(position).getNewsId() == book.getNewsId();
    }

    /**
     * Picks one of three states. While downloading, it shows the cancel button and info text and
     * hides the size and update badge. When downloaded, it shows the downloaded text and the size
     * in parentheses. Otherwise, it shows the download button and the bare size.
     */
    public void configureGridItemView(ChildHolder cHolder, BookItem bookItem){
        cHolder.imgCancelDownload.setVisibility(View.GONE);
        cHolder.imgDownload.setVisibility(View.GONE);

        if (bookItem.downloading) {
            cHolder.imgCancelDownload.setVisibility(View.VISIBLE);
            cHolder.txtLessonSize.setVisibility(View.GONE);
            cHolder.txtUpdate.setVisibility(View.GONE);
            cHolder.txtDownloadInfo.setVisibility(View.VISIBLE);
        } else {
            if (bookItem.downloaded) {
                String fileSize = FileSizeUtils.getFileSize(bookItem.book.getZipSizeByte());
                cHolder.txtDownloadInfo.setText(R.string.lessonDownloaded);
                String deger = "(" + fileSize + ")";
                cHolder.txtLessonSize.setText(deger);
                cHolder.txtLessonSize.setVisibility(View.VISIBLE);
            } else {
                cHolder.imgDownload.setVisibility(View.VISIBLE);
                cHolder.txtDownloadInfo.setText(context.getString(R.string.download));
                cHolder.txtLessonSize.setVisibility(View.VISIBLE);
                String fileSize = FileSizeUtils.getFileSize(bookItem.book.getZipSizeByte());
                cHolder.txtLessonSize.setText(fileSize);
            }
        }
    }

    /**
     * Removes the application's download entry and clears the flag without redrawing, so the row
     * changes on the next redraw.
     */
    public void bookDownloadinError(Book book) {
        application.removeADownload(book);

        for (BookItem bookItem : bookItems) {
            if (bookItem.book.getNewsId() == book.getNewsId()) {
                bookItem.downloading = false;
            }
        }
    }

    private void childOnclick(final ChildHolder cHolder, final Book book, final BookItem bookItem) {

        // The click does nothing when there is no connection. The shown thumbnail, if one has
        // loaded, is saved in the BookItem before the download starts.
        cHolder.imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionUtils connectionUtils = new ConnectionUtils();
                boolean connectionIsEnable = connectionUtils.connectionSuccess(context);
                if (connectionIsEnable) {
                    bookItem.downloading = true;

                    if (book.getDeployment().equals("faz2")) {
                        if (cHolder.imgLessonThumbFaz2.getDrawable() instanceof BitmapDrawable)
                            bookItem.bitmap = ((BitmapDrawable) cHolder.imgLessonThumbFaz2.getDrawable()).getBitmap();
                    } else if (cHolder.imgLessonThumb.getDrawable() instanceof BitmapDrawable) {
                        bookItem.bitmap = ((BitmapDrawable) cHolder.imgLessonThumb.getDrawable()).getBitmap();
                    }

                    ((BaseFragment) fragmentToTrig).downloadBook(book);
                    notifyDataSetChanged();
                }
            }
        });

        // The flag is cleared before the fragment cancels, so the redraw below already shows the
        // download button.
        cHolder.imgCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookItem.downloading = false;
                ((BaseFragment) fragmentToTrig).cancelDownloadingBook(book);
                notifyDataSetChanged();
            }
        });

        // A book with a non-empty series list opens its series. Any other book is read or
        // downloaded from the default page through readOrDownloadBook.
        cHolder.RLReadBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (book.getSeriesData() != null && book.getSeriesData().getSerieBooks() != null && !book.getSeriesData().getSerieBooks().isEmpty()) {
                    ((BaseFragment)fragmentToTrig).showSeries(book);
                } else {

                    ((BaseFragment)fragmentToTrig).readOrDownloadBook(book, Constants.FRG_BASE, Constants.DEF_PAGE_NO);
                }
                notifyDataSetChanged();
            }
        });

        // Needs a connection. It finds the downloaded copy by news id and passes that copy's
        // stored faz2 version to updateBook. If no copy matches, nothing starts, but the list
        // still redraws.
        cHolder.txtUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ConnectionUtils connectionUtils = new ConnectionUtils();
                    boolean connectionIsEnable = connectionUtils.connectionSuccess(context);
                    if (connectionIsEnable) {
                        List<Book> downloadedBooks = application.getDownloadBooksCached().getDownloadBooks();
                        for (Book mBook : downloadedBooks) {
                            if (mBook.getNewsId() != book.getNewsId())
                                continue;

                            bookItem.downloading = true;
                            cHolder.txtDownloadInfo.setText(context.getString(R.string.downloading));
                            cHolder.txtUpdate.setVisibility(View.GONE);
                            cHolder.imgCancelDownload.setVisibility(View.GONE);
                            ((BaseFragment) fragmentToTrig).updateBook(book, mBook.getFaz2Version());
                            break;
                        }
                        notifyDataSetChanged();
                    }
                }
            });

    }

    /**
     * Loads the same path into both image views. Each success callback picks the view by the
     * loaded image's shape: wider than tall shows imgLessonThumbFaz2 (for example, 300×200),
     * otherwise imgLessonThumb. Books not yet downloaded are then turned gray, and a failed load
     * leaves the views unchanged.
     */
    private void setThumb(final ChildHolder cHolder, final String thumbPath, final BookItem bookItem) {

        application.picasso().load(thumbPath).into(cHolder.imgLessonThumb, new Callback() {
            public void onSuccess() {

                if (cHolder.imgLessonThumb.getDrawable().getIntrinsicWidth() > cHolder.imgLessonThumb.getDrawable().getIntrinsicHeight()) {
                    cHolder.imgLessonThumb.setVisibility(View.GONE);
                    cHolder.imgLessonThumbFaz2.setVisibility(View.VISIBLE);
                }
                else{
                    cHolder.imgLessonThumb.setVisibility(View.VISIBLE);
                    cHolder.imgLessonThumbFaz2.setVisibility(View.GONE);
                }

                try {
                    if (!bookItem.downloaded) {
                        new GrayScaleUtil().toGrayscale(cHolder.imgLessonThumb);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
            public void onError() { /* silent */ }
        });

        application.picasso().load(thumbPath).into(cHolder.imgLessonThumbFaz2, new Callback() {
            public void onSuccess() {

                if (cHolder.imgLessonThumbFaz2.getDrawable().getIntrinsicWidth() > cHolder.imgLessonThumbFaz2.getDrawable().getIntrinsicHeight()) {
                    cHolder.imgLessonThumb.setVisibility(View.GONE);
                    cHolder.imgLessonThumbFaz2.setVisibility(View.VISIBLE);
                }
                else{
                    cHolder.imgLessonThumb.setVisibility(View.VISIBLE);
                    cHolder.imgLessonThumbFaz2.setVisibility(View.GONE);
                }

                try {
                    if (!bookItem.downloaded) {
                        new GrayScaleUtil().toGrayscale(cHolder.imgLessonThumbFaz2);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
            public void onError() { /* silent */ }
        });
    }

    /**
     * Views of one child row, kept in the row's tag so recycled rows skip findViewById.
     */
    private static class ChildHolder {
        ImageView imgDownload;
        ImageView imgLessonThumb;
        CustomImageView imgLessonThumbFaz2;
        ImageView imgCancelDownload;
        ProgressBar prgDownloadPercent;
        TextView txtWeek;
        TextView txtDownloadInfo;
        TextView txtLessonSize;
        TextView txtBookmarkSize;
        TextView txtUpdate;
        RelativeLayout RLReadBook;
        RelativeLayout RLChildThinDivider;
        RelativeLayout RLBottomBar;
        RelativeLayout RLBookmark;
    }

    private static class GroupHolder {
        TextView txtLessonsName;
        TextView txtLessonsNum;
        RelativeLayout RLGroupThinDivider;
    }

    /**
     * Per-book state. downloaded and downloading start false, faz2Version stays "no_version" until
     * a downloaded copy is found, and bitmap is set from the shown thumbnail when a download is
     * started.
     */
    private class BookItem {
        public Book book;
        boolean downloaded;
        boolean downloading;

        String faz2Version = "no_version";
        Bitmap bitmap;
        int bookmarkItemSize;
    }

}
