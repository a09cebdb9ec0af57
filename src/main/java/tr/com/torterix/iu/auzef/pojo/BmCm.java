/*
 * Counts a book's saved bookmarks and comments from the book's local storageData.json file. The
 * constructor fixes the file path from the archive path and the book's newsId. create() must be
 * called before the getters, or both counts stay at 0. create() reads the file, parses it as JSON
 * and counts the keys of the "bm" and "cm" objects. Any read or parse failure is printed and
 * leaves the counts as they were.
 */
package tr.com.torterix.iu.auzef.pojo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class BmCm {

    private static final String KEY_BOOKMARK = "bm";
    private static final String KEY_COMMENT = "cm";

    private String storageDataFilePath;
    private int bookmarkCount = 0;
    private int commentCount = 0;
    private Book book;

    public BmCm(Book book, String archivePath) {
        this.book = book;
        // For example, archivePath "/arc" and newsId 42 give "/arc/42/resource/storageData.json"
        // on a system whose separator is "/".
        this.storageDataFilePath = archivePath +File.separator+ book.getNewsId() +File.separator + "resource" +File.separator + "storageData.json";
    }

    public void create() {
        try {
            String jsonStringFromFile = getJSONStringFromFile(storageDataFilePath);
            JSONObject mainJSONObject  = new JSONObject(jsonStringFromFile);
            JSONObject bookmarkJSONObject = mainJSONObject.has(KEY_BOOKMARK) ? mainJSONObject.getJSONObject(KEY_BOOKMARK) : null;
            // The count is the number of keys in the "bm" object, not a sum of nested entries. A
            // missing key counts as 0.
            bookmarkCount = bookmarkJSONObject == null ? 0 : bookmarkJSONObject.length();
            JSONObject commentJSONObject = mainJSONObject.has(KEY_COMMENT) ? mainJSONObject.getJSONObject(KEY_COMMENT) : null;
            commentCount = commentJSONObject == null ? 0 : commentJSONObject.length();
        }catch (Exception e) {
        e.printStackTrace();
        }

    }



    /**
     * Reads the file line by line and appends "\n" after each line, so the result always ends with
     * a newline unless the file is empty. Any exception is printed and turns into an empty string
     * rather than propagating.
     */
    public String getJSONStringFromFile(String path){
        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();
            String result  = stringBuilder.toString();
            fis.close();
            return result;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getBookmarkCount() {
        return bookmarkCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Book getBook() {
        return book;
    }
    @Override
    public String toString() {
        return "BmCm [storageDataFilePath=" + storageDataFilePath + ", bookmarkCount=" + bookmarkCount
                + ", commentCount=" + commentCount + "]";
    }
}
