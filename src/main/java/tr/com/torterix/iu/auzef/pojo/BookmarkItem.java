/*
 * Plain holder for one bookmark of a book, with its page index, title, URL and the newsId of the
 * book it belongs to, exposed through getters and setters with no validation.
 */
package tr.com.torterix.iu.auzef.pojo;

public class BookmarkItem {
    private int bookmarkIndex;
    private String bookmarkTitle;
    private String bookmarkUrl;
    private long newsId;

    /**
     * Fields start at 0 or null until their setters are called.
     */
    public BookmarkItem() {
    }

    public int getBookmarkIndex() {
        return this.bookmarkIndex;
    }

    public void setBookmarkIndex(int bookmarkIndex) {
        this.bookmarkIndex = bookmarkIndex;
    }

    public String getBookmarkTitle() {
        return this.bookmarkTitle;
    }

    public void setBookmarkTitle(String bookmarkTitle) {
        this.bookmarkTitle = bookmarkTitle;
    }

    public String getBookmarkUrl() {
        return this.bookmarkUrl;
    }

    public void setBookmarkUrl(String bookmarkUrl) {
        this.bookmarkUrl = bookmarkUrl;
    }

    public void setNewsId(long newsId) {
        this.newsId = newsId;
    }
    public long getNewsId() {
        return newsId;
    }

    @Override
    public String toString() {
        return "BookmarkItem[ bookmarkIndex=" + bookmarkIndex + ", bookmarkTitle=" + bookmarkTitle + ", bookmarkUrl=" + bookmarkUrl +
                ", newsId=" + newsId + "]";
    }
}
