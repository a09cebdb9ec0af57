/*
 * Stores the bookmarks a user places inside books as a Gson JSON array in a private
 * SharedPreferences file. An item is identified by the pair of newsId and bookmarkIndex, so one
 * book can hold many bookmarks but each index only once. Each method reloads the whole list
 * through getBookmarkItems, and each write replaces the whole stored array through
 * cachedBookmarkItem.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tr.com.torterix.iu.auzef.pojo.BookmarkItem;

/**
 * Kullanıcının kitaplara eklediği yer imlerini tutan bir sınıf.
 */
public class BookmarksCached {

    /**
     * Only key in this preferences file; it holds the serialized List<BookmarkItem>.
     */
    private static final String BOOKMARKS_ITEMS_CACHE = "BOOKMARKS_ITEMS_CACHE";

    private SharedPreferences preferences;

    public BookmarksCached(Context context) {
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }


    /**
     * Duplicates by the (newsId, bookmarkIndex) pair are ignored; for example, adding book 5 at
     * index 12 twice stores one entry.
     */
    public void addBookmark(BookmarkItem item ){
        List<BookmarkItem> bookmarkItems = getBookmarkItems();
        if (!isBookmarkItem(item)){
            bookmarkItems.add(item);
            cachedBookmarkItem(bookmarkItems);
        }
    }

    public void removeBookmark(BookmarkItem item ){

        // When the pair is absent nothing is written; when it is present the list is read a second
        // time and only the first match is removed.
        if (isBookmarkItem(item)) {
            List<BookmarkItem> bookmarkItems = getBookmarkItems();
            for (Iterator<BookmarkItem> iterator = bookmarkItems.iterator(); iterator.hasNext(); ) {
                BookmarkItem b = iterator.next();
                if (b.getNewsId() == item.getNewsId() && b.getBookmarkIndex() == item.getBookmarkIndex()) {
                    iterator.remove();
                    break;
                }
            }
            cachedBookmarkItem(bookmarkItems);
        }

    }

    /**
     * Removes the key in one commit, then stores the given list as-is in a second commit; an empty
     * list is stored as "[]".
     */
    public void cachedBookmarkItem(List<BookmarkItem> items){
        discachedBookmarkItem();
        SharedPreferences.Editor editor = preferences.edit();
        String json = new Gson().toJson(items);
        editor.putString(BOOKMARKS_ITEMS_CACHE, json);
        editor.commit();
    }

    public void discachedBookmarkItem(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(BOOKMARKS_ITEMS_CACHE);
        editor.commit();
    }

    public boolean isBookmarkItem(BookmarkItem item){

        List<BookmarkItem> bookmarkItems = getBookmarkItems();
        for (BookmarkItem model: bookmarkItems) {
            if (item.getNewsId() == model.getNewsId() && model.getBookmarkIndex() == item.getBookmarkIndex()){
                return true;
            }
        }
        return false;

    }

    /**
     * Counts the bookmarks of one book; for example, items (5,1), (5,9) and (7,2) with newsId 5
     * give 2.
     */
    public int bookmarkSize(Long newsId) {
        int size = 0;
        List<BookmarkItem> bookmarkItems = getBookmarkItems();
        for (BookmarkItem model: bookmarkItems) {
            if (model.getNewsId() == newsId)
                size ++;
        }
        return size;
    }

    /**
     * Returns a new list on every call, so changing it does not affect storage until it is passed
     * to cachedBookmarkItem; a missing key or a null parse gives an empty list.
     */
    public List<BookmarkItem> getBookmarkItems(){
        String json = preferences.getString(BOOKMARKS_ITEMS_CACHE,"");
        List<BookmarkItem> arrayList = null;

        if (json.isEmpty()){
            arrayList = new ArrayList<BookmarkItem>();
        }else {
            Type type = new TypeToken<List<BookmarkItem>>(){}.getType();
            arrayList = new Gson().fromJson(json,type);
        }

        return arrayList != null ? arrayList :new ArrayList<BookmarkItem>();
    }
}
