/*
 * Keeps the user's bookmarked books as one Gson JSON array under a single key, in a private
 * SharedPreferences file named after the class. Each operation reads the whole list through
 * getBooks, changes it in memory and writes the whole list back through cachedBook. Books are
 * matched only by newsId, and addBook skips a newsId that is already stored.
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

import tr.com.torterix.iu.auzef.pojo.Book;

public class BookmarkBooksCached {

    /**
     * Only key in this preferences file; it holds the serialized List<Book>.
     */
    private static final String BOOKMARK_BOOKS_CACHE = "BOOKMARK_BOOKS_CACHE";

    private SharedPreferences preferences;

    public BookmarkBooksCached(Context context) {
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);

    }

    /**
     * isBook deserializes the list again on its own, so one add reads storage twice; a book whose
     * newsId is already stored leaves storage unchanged.
     */
    public void addBook(Book book){
        List<Book> books = getBooks();
        if (!isBook(book)){
            books.add(book);
            cachedBook(books);
        }
    }

    /**
     * Kayıtlı kitaplar arasından book ile aynı newsId'ye sahip olanı siler
     * ve listeyi yeniden kaydeder.
     */
    public void removeBook(Book book){
        List<Book> books = getBooks();
        for (Iterator<Book> iterator = books.iterator(); iterator.hasNext(); ) {
            Book b = iterator.next();
            // Only the first entry with a matching newsId is removed, and the list is written back
            // even when nothing matched.
            if (b.getNewsId() == book.getNewsId()) {
                iterator.remove();
                break;
            }
        }
        cachedBook(books);
    }

    public void cachedBook(List<Book> newBookmarkBooks){
        // The old key is removed and committed in its own write before the new JSON is put and
        // committed.
        discachedBook();
        SharedPreferences.Editor editor = preferences.edit();
        // An empty list is stored as "[]", which getBooks reads back as an empty list.
        String json = new Gson().toJson(newBookmarkBooks);
        editor.putString(BOOKMARK_BOOKS_CACHE,json);
        editor.commit();
    }

    public void discachedBook(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(BOOKMARK_BOOKS_CACHE);
        editor.commit();
    }

    public boolean isBook(Book book){
        List<Book> books = getBooks();
        for (Book model: books) {
            if (model.getNewsId() == book.getNewsId()){
                return  true;
            }
        }
        return false;
    }

    public List<Book> getBooks(){
        String json = preferences.getString(BOOKMARK_BOOKS_CACHE,"");
        List<Book> arrayList;

        // A missing key gives the "" default and an empty mutable list; Gson may still return null
        // for other input, which the return below turns into an empty list.
        if (json.isEmpty()){
            arrayList = new ArrayList<Book>();
        }else {
            Type type = new TypeToken<List<Book>>(){}.getType();
            arrayList = new Gson().fromJson(json,type);
        }

        return arrayList != null ? arrayList :new ArrayList<Book>();
    }


}
