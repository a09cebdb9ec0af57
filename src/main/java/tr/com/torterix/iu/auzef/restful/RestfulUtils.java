/*
 * parseUsers maps each array element through parseUser, which builds the Login from "user" with
 * parseLogin and each book with parseBook, gathering the books' distinct lessons on the way.
 * Required keys are read with get methods, so one missing key throws JSONException out of the
 * whole array, while optional keys use opt methods with defaults. Notifications are parsed
 * separately, with every field read through opt methods.
 */
package tr.com.torterix.iu.auzef.restful;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tr.com.torterix.iu.auzef.pojo.AcademicLogin;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.Lesson;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.Notification;
import tr.com.torterix.iu.auzef.pojo.SenatorLogin;
import tr.com.torterix.iu.auzef.pojo.SeriesData;
import tr.com.torterix.iu.auzef.pojo.StudentLogin;
import tr.com.torterix.iu.auzef.pojo.User;

/**
 * Builds Users and Notifications from the e-book service's replies. A login reply is an object
 * {"@login": {"@result", "@message"}, "user": {...}, "books": [...]}; an account in several
 * faculties gets an array of them.
 */
public class RestfulUtils {

    public Context context;
    public String userAgent;

    public List<User> parseUsers(String userName, String password, JSONArray arr) throws JSONException {
        List<User> users = new ArrayList<>();
        // Every element must be a JSON object, or getJSONObject throws; the list keeps the array's
        // order.
        for (int i = 0; i < arr.length(); i++)
            users.add(parseUser(userName, password, arr.getJSONObject(i)));
        return users;
    }

    /**
     * The account of the given faculty, or the first one when none has it.
     */
    public User parseUserAtFaculty(String userName, String password, JSONArray arr, String faculty) throws JSONException {
        List<User> users = parseUsers(userName, password, arr);
        for (User user : users) {
            // Faculty comes from optString, so it is "" rather than null when missing, and equals
            // never runs on a null receiver.
            if (user.getLogin().getFaculty().equals(faculty))
                return user;
        }
        // With no match, the first account in array order is returned; an empty array gives null.
        return users.isEmpty() ? null : users.get(0);
    }

    public User parseUser(String userName, String password, JSONObject obj) throws JSONException {
        User user = new User();
        user.setLogin(parseLogin(userName, password, obj.getJSONObject("user")));
        List<Book> books = new ArrayList<>();
        Map<String, Lesson> lessons = new LinkedHashMap<>();
        JSONArray jsonBooks = obj.getJSONArray("books");
        for (int i = 0; i < jsonBooks.length(); i++) {
            Book book = parseBook(jsonBooks.getJSONObject(i));
            books.add(book);
            // Lessons are kept once per name, first seen first: books with lessons A, B, A give
            // three books but only lessons A and B, and the Lesson object kept is the one from the
            // first book. A book without a lesson adds nothing.
            if (book.getLesson() != null && !lessons.containsKey(book.getLesson().getName()))
                lessons.put(book.getLesson().getName(), book.getLesson());
        }
        user.setBooks(books);
        user.setLessons(new ArrayList<>(lessons.values()));
        return user;
    }

    private Login parseLogin(String userName, String password, JSONObject obj) throws JSONException {
        // type, id and name are required; faculty, facultyWeb and photo default to "".
        String type = obj.getString("type");
        Login login;
        // The three rights must all be present as booleans, while master defaults to false.
        if (type.equalsIgnoreCase("academic")) {
            AcademicLogin academicLogin = new AcademicLogin(userName, password, type);
            JSONObject rights = obj.getJSONObject("rights");
            academicLogin.setRights(rights.getBoolean("unpublishing"), rights.getBoolean("publishing"), rights.getBoolean("loading"));
            academicLogin.setMaster(obj.optBoolean("master"));
            login = academicLogin;
        } else {
            // Every other type, student and demo included, becomes a StudentLogin, or a
            // SenatorLogin for senator, and must carry customerOfPublisherId.
            StudentLogin studentLogin = type.equalsIgnoreCase("senator") ? new SenatorLogin(userName, password, type) : new StudentLogin(userName, password, type);
            studentLogin.setCustomerOfPublisherId(obj.getLong("customerOfPublisherId"));
            login = studentLogin;
        }
        login.setId(obj.getLong("id"));
        login.setName(obj.getString("name"));
        login.setFaculty(obj.optString("faculty"));
        login.setFacultyWeb(obj.optString("facultyWeb"));
        login.setPhoto(obj.optString("photo"));
        return login;
    }

    private Book parseBook(JSONObject obj) throws JSONException {
        Book book = new Book();
        // newsId, name, date, thumb, url and deployment are required; faz2Version, uniqueKey and
        // orientation default to null, and zipSizeByte and serieId to 0.
        book.setNewsId(obj.getLong("newsId"));
        book.setName(obj.getString("name"));
        if (obj.has("lesson")) {
            Lesson lesson = new Lesson();
            lesson.setName(obj.getString("lesson"));
            book.setLesson(lesson);
        }
        book.setDate(obj.getString("date"));
        book.setThumb(obj.getString("thumb"));
        book.setUrl(obj.getString("url"));
        book.setDeployment(obj.getString("deployment"));
        book.setFaz2Version(obj.optString("faz2Version", null));
        book.setZipSizeByte(obj.optLong("zipSizeByte"));
        book.setUniqueKey(obj.optString("uniqueKey", null));
        book.setOrientation(obj.optString("orientation", null));
        book.setSerieId(obj.optLong("serieId"));
        // Series members are parsed by this same method, so each needs the same required keys and
        // may carry its own serieBooks; serieName defaults to "".
        if (obj.has("serieBooks")) {
            SeriesData seriesData = new SeriesData();
            seriesData.setSerieName(obj.optString("serieName"));
            List<Book> serieBooks = new ArrayList<>();
            JSONArray jsonSerieBooks = obj.getJSONArray("serieBooks");
            for (int i = 0; i < jsonSerieBooks.length(); i++)
                serieBooks.add(parseBook(jsonSerieBooks.getJSONObject(i)));
            seriesData.setSerieBooks(serieBooks);
            book.setSeriesData(seriesData);
        }
        // Runs last, so the book it is given has every parsed field set.
        book.setBookFolderPath(book);
        return book;
    }

    /**
     * An empty list for null.
     */
    public static List<Notification> getNotificationsFromJsonArray(JSONArray arr) {
        List<Notification> notifications = new ArrayList<>();
        if (arr == null)
            return notifications;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            Notification notification = new Notification();
            notification.setId(obj.optString("id"));
            notification.setText(obj.optString("text"));
            notification.setDate(obj.optString("date"));
            // A missing pageNo or ebookId becomes "0", and a missing externalLink becomes "".
            notification.setPageNo(obj.optString("pageNo", "0"));
            notification.setEbookId(obj.optString("ebookId", "0"));
            notification.setExternalLink(obj.optString("externalLink"));
            notifications.add(notification);
        }
        return notifications;
    }
}
