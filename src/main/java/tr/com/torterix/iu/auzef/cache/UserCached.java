/*
 * Stores a User's books and lessons as Gson JSON strings in a private SharedPreferences file and
 * rebuilds them on each read. cachedUser writes both keys, discachedUser removes both, and the
 * getters parse the stored text again on every call, so each call returns newly built objects.
 */
package tr.com.torterix.iu.auzef.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.Lesson;
import tr.com.torterix.iu.auzef.pojo.User;

public class UserCached {

    /**
     * Kullanıcının kitaplarını ve derslerini tutar; giriş bilgileri LoginCached'dedir.
     */

    private static final String BOOKS_CACHE = "BOOKS_CACHE";
    private static final String LESSONS_CACHE = "LESSONS_CACHE";

    private SharedPreferences preferences;

    public UserCached(Context context) {
        // getClass().getName() names the file, so a subclass would read and write a different file
        // than this class does.
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    public void cachedUser(User user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(BOOKS_CACHE, new Gson().toJson(user.getBooks()));
        editor.putString(LESSONS_CACHE, new Gson().toJson(user.getLessons()));
        // commit writes synchronously, so a read right after this sees the new values.
        editor.commit();
    }

    public void discachedUser() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(BOOKS_CACHE);
        editor.remove(LESSONS_CACHE);
        editor.commit();
    }

    /**
     * Kayıtlı kitapları döndürür; kayıt yoksa boş liste döner.
     */
    public List<Book> getAllBooks() {
        Type type = new TypeToken<List<Book>>(){}.getType();
        // A user whose list was null is stored as the JSON text null, which Gson parses back to
        // null; the check below turns that into an empty list, just as the missing-key default []
        // does.
        List<Book> books = new Gson().fromJson(preferences.getString(BOOKS_CACHE, "[]"), type);
        return books != null ? books : new ArrayList<Book>();
    }

    public List<Lesson> getLesson() {
        Type type = new TypeToken<List<Lesson>>(){}.getType();
        List<Lesson> lessons = new Gson().fromJson(preferences.getString(LESSONS_CACHE, "[]"), type);
        return lessons != null ? lessons : new ArrayList<Lesson>();
    }

    /**
     * Linear search over a freshly parsed list; it returns the first book with that newsId, or
     * null.
     */
    public Book getBook(long newsId) {
        for (Book book : getAllBooks()) {
            if (book.getNewsId() == newsId)
                return book;
        }
        return null;
    }
}
