/*
 * Groups cached bookmarks by book for an animated expandable list. At construction, each book
 * receives copies of the cached bookmarks whose newsId matches it, and books without any bookmark
 * are dropped. Group rows show the lesson name, or the book name when there is no lesson, together
 * with the bookmark count. Child rows show a bookmark's index and title, and tapping one sets that
 * index on the book and asks the BookmarkFragment to open it. The last-expanded group position is
 * kept in a static field that the divider visibility in both row types depends on.
 */
package tr.com.torterix.iu.auzef.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.customcomponents.AnimatedExpandableListView2;
import tr.com.torterix.iu.auzef.fragments.BookmarkFragment;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.BookmarkItem;

public class BookmarkAdapter extends AnimatedExpandableListView2.AnimatedExpandableListAdapter {
    private LayoutInflater inflater;
    private IUApplication application;
    /**
     * Holds only books that have at least one bookmark, in the order of the books list given to
     * the constructor.
     */
    private List<BookItem> bookItems;
    /**
     * Because this field is static, every adapter instance shares it and it outlives the adapter.
     * It starts at 0 until a group is expanded.
     */
    private static int position;
    private Context context;
    /**
     * Must be a BookmarkFragment, because the child click handler casts it to one.
     */
    private Fragment fragmentToTrig;

    public BookmarkAdapter(Context context, List<Book> books, IUApplication application, Fragment fragmentToTrig) {
        super();
        this.context = context;
        this.application = application;
        this.fragmentToTrig = fragmentToTrig;
        this.inflater = LayoutInflater.from(this.context);
        bookItems = new ArrayList<>();
        fillBookItems(books);
    }

    /**
     * Compares every book with every cached bookmark. For example, books A (newsId 5) and B
     * (newsId 7) with bookmarks whose newsIds are 5, 5 and 9 give one group, A with two items; B
     * is dropped and the bookmark with newsId 9 appears nowhere.
     */
    private void fillBookItems(List<Book> books) {
        List<BookmarkItem> bookmarkItems = application.getBookmarksCached().getBookmarkItems();

        // An empty bookmark cache leaves bookItems empty, so getGroupCount returns 0.
        if (bookmarkItems.size() > 0) {
            for (Book book : books) {
                BookItem bookItem = new BookItem();
                bookItem.bookmarkItemList = new ArrayList<>();
                for (int i = 0; i < bookmarkItems.size(); i++) {
                    if (bookmarkItems.get(i).getNewsId() == book.getNewsId()) {
                        BookmarkItem bookmarkItem = new BookmarkItem();
                        bookmarkItem.setBookmarkIndex(bookmarkItems.get(i).getBookmarkIndex());
                        bookmarkItem.setBookmarkTitle(bookmarkItems.get(i).getBookmarkTitle());
                        bookmarkItem.setNewsId(bookmarkItems.get(i).getNewsId());
                        bookmarkItem.setBookmarkUrl(bookmarkItems.get(i).getBookmarkUrl());
                        bookItem.bookmarkItemList.add(bookmarkItem);
                    }
                }
                if (bookItem.bookmarkItemList.size() > 0) {
                    bookItem.book = book;
                    bookItems.add(bookItem);
                }
            }
        }
    }


    @Override
    public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // getChild returns the whole BookItem of the group, so childPosition is applied here to
        // its bookmark list.
        final BookItem item = getChild(groupPosition, childPosition);
        final BookmarkItem bookmarkItem = item.bookmarkItemList.get(childPosition);
        ChildHolder holder;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.row_bookmark_child_item, parent, false);
            holder.txtBookmarkTitle = convertView.findViewById(R.id.txtBookmarkTitle);
            holder.txtBookmarkNo = convertView.findViewById(R.id.txtBookmarkNo);
            holder.LLBookmarkRow = convertView.findViewById(R.id.LLBookmarkRow);
            holder.RLChildDivider = convertView.findViewById(R.id.RLChildDivider);
            holder.childDivider = convertView.findViewById(R.id.childDivider);
            holder.imgBookmarkShadow = convertView.findViewById(R.id.imgBookmarkShadow);
            holder.txtBookmarkTitle.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // The inner divider is hidden on a group's last child. The outer divider appears only on
        // that last child, and only when the last-expanded group is not the final group. The
        // shadow appears on the first child only.
        holder.RLChildDivider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        holder.childDivider.setVisibility(isLastChild && position != getGroupCount() - 1 ? View.VISIBLE : View.GONE);
        holder.imgBookmarkShadow.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);

        // The listener is set again on every bind, so a recycled row opens the book and index of
        // its current item.
        childOnclick(holder, item.book, bookmarkItem.getBookmarkIndex());

        // Appending "" makes an int a String, so setText does not treat it as a resource id.
        holder.txtBookmarkNo.setText(bookmarkItem.getBookmarkIndex() + "");
        holder.txtBookmarkTitle.setText(bookmarkItem.getBookmarkTitle());

        return convertView;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (bookItems.size() > 0) {
            final BookItem item = getGroup(groupPosition);
            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.row_bookmark_group_item, parent, false);
                holder.imgBookmark = convertView.findViewById(R.id.imgBookmark);
                holder.txtBookmarkGroupNo = convertView.findViewById(R.id.txtBookmarkGroupNo);
                holder.txtBookmarkGroupTitle = convertView.findViewById(R.id.txtBookmarkGroupTitle);
                holder.RLGroupDivider = convertView.findViewById(R.id.groupDivider);
                holder.txtBookmarkGroupTitle.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
                holder.txtBookmarkGroupNo.setTypeface(application.getTypFace("SourceSansProSemibold"), Typeface.NORMAL);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // When a lesson exists but its name is null, the concatenation shows the text "null".
            holder.txtBookmarkGroupTitle.setText(item.book.getLesson() != null ? (item.book.getLesson().getName() + "") : item.book.getName());
            holder.txtBookmarkGroupNo.setText(item.bookmarkItemList.size() + "");

            // The group divider is hidden for the last-expanded group and for the final group.
            holder.RLGroupDivider.setVisibility(position != groupPosition && groupPosition != getGroupCount() - 1 ? View.VISIBLE : View.GONE);

            return convertView;
        }
        return null;
    }

    /**
     * Only records the expanded group for the divider checks above and does not call the
     * superclass method.
     */
    @Override
    public void notifyGroupExpanded(int groupPosition) {
        position = groupPosition;
    }

    @Override
    public BookItem getChild(int groupPosition, int childPosition) {
        return bookItems.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions within the group or list.
        return childPosition;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return bookItems.get(groupPosition).bookmarkItemList.size();
    }

    @Override
    public BookItem getGroup(int groupPosition) {
        return bookItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return bookItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class ChildHolder {
        TextView txtBookmarkTitle, txtBookmarkNo;
        ImageView imgBookmarkShadow;
        LinearLayout LLBookmarkRow;
        RelativeLayout RLChildDivider, childDivider;
    }

    public static class GroupHolder {
        ImageView imgBookmark;
        TextView txtBookmarkGroupTitle, txtBookmarkGroupNo;
        RelativeLayout RLGroupDivider;
    }

    /**
     * Pairs one book with the bookmarks copied for it in fillBookItems.
     */
    public class BookItem {
        public Book book;
        public List<BookmarkItem> bookmarkItemList;
    }

    /**
     * Writes the tapped bookmark index into the shared Book before handing the book to the
     * fragment with the bookmark-screen source and the default page number. It then rebinds the
     * list.
     */
    private void childOnclick(ChildHolder holder, Book book, int bookmarkIndex) {
        holder.LLBookmarkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                book.setBookmarkIndex(bookmarkIndex);
                ((BookmarkFragment) fragmentToTrig).readOrDownloadBook(book, Constants.FRG_BOOKMARK, Constants.DEF_PAGE_NO);
                notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

}
