/*
 * Records which books have been downloaded, as a Gson JSON array of Book objects in a private
 * SharedPreferences file. Entries are keyed by newsId: addDownloadBook replaces an existing entry
 * instead of duplicating it, and the removal methods drop entries with a matching newsId. Every
 * write goes through cacheDownloadBooks, which removes the key instead of storing an empty array.
 * Every read goes through getDownloadBooks, which turns a missing key into an empty list.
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

public class DownloadBooksCached {

    // Download edilmişleri tutan class.

    private final static String DOWNLOAD_BOOKS_CACHE = "DOWNLOAD_BOOKS_CACHE";

    /**
     * Private preferences file named after this class; it holds only DOWNLOAD_BOOKS_CACHE.
     */
    private SharedPreferences sharedPreferences;

    public DownloadBooksCached(Context context) {
        sharedPreferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);

    }

    /**
     * Kayıtlı listeyi alıyoruz sonra gelen book öğesini varsa aynısını remove edip
     * yeni kitabı add ediyoruz ve listeyi yeniden kaydediyoruz.
     */
    public void addDownloadBook(Book book){

        List<Book> books = getDownloadBooks();

        // Dropping the old entry before adding keeps one entry per newsId and moves the updated
        // book to the end; for example, [A(1), B(2)] plus a new B(2) becomes [A(1), new B(2)].
        for (Iterator<Book> iterator = books.iterator(); iterator.hasNext(); ) {
            Book b = iterator.next();
            if (b.getNewsId() == book.getNewsId()) {
                iterator.remove();
                break;
            }
        }

        books.add(book);

        cacheDownloadBooks(books);
    }

    /**
     * Builds a new list without any entry whose newsId matches, so it drops every match rather
     * than only the first, and it always writes.
     */
    public void removeDownloadBook1(Book book){

        List<Book> books = getDownloadBooks();
        List<Book> b = new ArrayList<>();
        for(Book bb : books){
            if (bb.getNewsId() != book.getNewsId()){
                b.add(bb);
            }
        }

        cacheDownloadBooks(b);
    }

    public void removeDownloadBook(Book book){


        // Nothing is written when the newsId is not stored; otherwise only the first matching
        // entry is removed.
        if (isDownloadBook(book.getNewsId())) {
            List<Book> bookmarkItems = getDownloadBooks();
            for (Iterator<Book> iterator = bookmarkItems.iterator(); iterator.hasNext(); ) {
                Book b = iterator.next();
                if (b.getNewsId() == book.getNewsId()) {
                    iterator.remove();
                    break;
                }
            }
            cacheDownloadBooks(bookmarkItems);
        }
    }

    /**
     * Verilen newsId'ye sahip kitabın indirilmiş olup olmadığını kontrol ediyoruz.
     */
    public boolean isDownloadBook(long book){
        // The long is boxed and contains compares by Long.equals, so the match is by value; each
        // call deserializes the whole stored list.
        return getDownloadBooksIds().contains(book);
    }

    /**
     * Gelen listeyi kaydediyoruz; liste boşsa kayıt silinir.
     */
    public void cacheDownloadBooks(List<Book> books){
        // An empty list removes the key, so the next read hits the "" default and returns an empty
        // list.
        if (books.isEmpty()){
            discacheDownloadBooks();
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String json = new Gson().toJson(books);
        editor.putString(DOWNLOAD_BOOKS_CACHE,json);
        editor.commit();
    }

    /**
     * Cache temizleyici
     */
    public void discacheDownloadBooks(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(DOWNLOAD_BOOKS_CACHE);
        editor.commit();
    }

    /**
     * Kayıtlı indirilen kitapları döndürür; kayıt yoksa boş liste döner.
     */
    public List<Book> getDownloadBooks(){
        String json = sharedPreferences.getString(DOWNLOAD_BOOKS_CACHE,"");
        List<Book> arrayList;

        // A missing key gives an empty mutable list; a null result from Gson is replaced by an
        // empty list on return.
        if (json.isEmpty()){
            arrayList = new ArrayList<Book>();
        }else {
            Type type = new TypeToken<List<Book>>(){}.getType();
            arrayList = new Gson().fromJson(json,type);
        }

        return arrayList != null ? arrayList :new ArrayList<Book>();
    }

    /**
     * Maps the stored books to their newsIds, in stored order.
     */
    public List<Long> getDownloadBooksIds(){
        List<Long> longs = new ArrayList<>();
        List<Book> downloadBooks = getDownloadBooks();

        if (downloadBooks != null){
            for (Book book :
                    downloadBooks) {

                longs.add(book.getNewsId());
            }
        }

        return longs;
    }
}
