/*
 * Client-side model of an e-book as listed by the reader portal, with metadata, scores, series
 * links and deployment details. Besides plain accessors it derives several values: the full
 * download URL, the local folder and thumbnail file names, and "read now" reader URLs built from
 * the current user's login. Folder naming depends on deployment. For "faz2" books the folder comes
 * from faz2Version, otherwise from newsId. getThumbName relies on setBookFolderPath having run
 * first. Status maps the server's numeric codes to named states.
 */
package tr.com.torterix.iu.auzef.pojo;

import android.net.Uri;

import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;

public class Book {
    private String thumbsPath;
    private String url;
    /**
     * Public and also reachable through setStatus and getStatus. It is null until one of them is
     * used.
     */
    public Book.Status status;
    private String thumb;
    private String name;
    private long newsId;
    private int pubId;
    private String orientation;
    private String formattedDate;
    private String date;
    private String uniqueKey;
    private int versionNumber;
    private int oldVersionId;
    private Lesson lesson;
    private float viewRatio;
    private int totalView;
    private String authors;
    private float meScore;
    private float avgScore;
    private String readersVersion;
    private long serieId;
    private SeriesData seriesData;
    private String deployment;
    private long zipSizeByte;
    private String faz2Version;
    private String assetsVersion;
    private String bookmark;
    /**
     * bookmark stays null until setBookmarkIndex is called, even though this index starts at 0.
     */
    private int bookmarkIndex = 0;
    private String bookFileSize;
    private String bookFolderPath;





    public void setThumb(String path) {
        thumb = path;
    }

    public String getThumb() {
        return thumb;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setNewsId(long newsId) {
        this.newsId = newsId;
    }
    public long getNewsId() {
        return newsId;
    }

    public void setPubId(int pubId) {
        this.pubId = pubId;
    }
    public int getPubId() {
        return pubId;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }
    public String getOrientation() {
        return orientation;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }
    public String getFormattedDate() {
        return formattedDate;
    }

    public void setDate(String date) {
        this.date = date;
    }
    public String getDate() {
        return date;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }
    public String getUniqueKey() {
        // Null becomes "" so the reader URLs never carry the text "null" as the uniqueKey
        // parameter.
        return uniqueKey == null ? "" : uniqueKey;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
    public int getVersionNumber() {
        return versionNumber;
    }

    public void setOldVersionId(int oldVersionId) {
        this.oldVersionId = oldVersionId;
    }
    public int getOldVersionId() {
        return oldVersionId;
    }

    public void setLesson(Lesson lesson) {
        this.lesson = lesson;
    }
    public Lesson getLesson() {
        return lesson;
    }

    public void setThumbsPath(String path) {
        this.thumbsPath = path;
    }
    public String getThumbsPath() {
        return thumbsPath;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        // The stored url is a path relative to the portal host, and this prefixes the host. A null
        // url gives the literal text "null" after the host.
        return "http://reader-portal.example" + url;
    }

    public String getThumbName() {
        // Uses the thumb's version text after "?v=" plus the cached bookFolderPath field, not
        // getBookFolderPath(). For example, folder "123" and thumb "cover.jpg?v=7" give
        // "123_7.jpeg". setBookFolderPath must run first, otherwise the name starts with "null_".
        return bookFolderPath +"_"+ this.thumb.substring(this.thumb.indexOf("?v=") + 3, this.thumb.length()) + ".jpeg";
    }

    public String getArchiveThumbPathWithoutAppDir() {
        // Continuing the example above, this gives "123/123_7.jpeg".
        return bookFolderPath +"/" + getThumbName();
    }

    /**
     * Students and senators are sent with the fixed userid publisherId (539) plus their
     * customerOfPublisherId, and other users with their own id. The cast holds for senators
     * because SenatorLogin extends StudentLogin.
     */
    public String getReadNowUrl(IUApplication app, LoginCached loginCached) {
        boolean isStudetOrSenator = app.getCurrentUser().getLogin().isStudent() || app.getCurrentUser().getLogin().isSenator();
        StringBuilder builder = new StringBuilder();
        builder.append("http://reader-portal.example/");
        builder.append("servlet/reader/?ebookId=");
        builder.append(getNewsId());
        builder.append("&service=saveHistory&udid=0&uniqueKey=");
        builder.append(getUniqueKey());
        builder.append("&useragent=");
        // Only the user agent is URL-encoded. The ids and uniqueKey are appended as they are.
        builder.append(Uri.encode(app.userAgent));
        builder.append("&userid=");
        builder.append(isStudetOrSenator ? Constants.publisherId : app.getCurrentUser().getLogin().getId());
        // Price, currency and location are always sent as fixed zero or TRY values.
        builder.append("&price=0&currency=TRY&longitude=0.0&latitude=0.0");
        if (isStudetOrSenator) {
            builder.append("&customerOfPublisherId=");
            builder.append(((StudentLogin) app.getCurrentUser().getLogin()).getCustomerOfPublisherId());
        }
        return builder.toString();
    }


    /**
     * Identical to getReadNowUrl except the ebookId comes from the newsId argument. The uniqueKey
     * is still this book's own.
     */
    public String getReadNowUrlWithNewsId(IUApplication app, LoginCached loginCached , long newsId) {
        boolean isStudetOrSenator = app.getCurrentUser().getLogin().isStudent() || app.getCurrentUser().getLogin().isSenator();
        StringBuilder builder = new StringBuilder();
        builder.append("http://reader-portal.example/");
        builder.append("servlet/reader/?ebookId=");
        builder.append(newsId);
        builder.append("&service=saveHistory&udid=0&uniqueKey=");
        builder.append(getUniqueKey());
        builder.append("&useragent=");
        builder.append(Uri.encode(app.userAgent));
        builder.append("&userid=");
        builder.append(isStudetOrSenator ? Constants.publisherId : app.getCurrentUser().getLogin().getId());
        builder.append("&price=0&currency=TRY&longitude=0.0&latitude=0.0");
        if (isStudetOrSenator) {
            builder.append("&customerOfPublisherId=");
            builder.append(((StudentLogin) app.getCurrentUser().getLogin()).getCustomerOfPublisherId());
        }
        return builder.toString();
    }

    /**
     * Numeric codes as exchanged with the server. Each code maps to exactly one constant.
     */
    public enum Status {
        LOAD(1), REQUESTED_TO_PUBLISH(2), PUBLISH(3), REJECTED_TO_PUBLISH(4), GARBAGE(5), APPROVED(6), SHARED(7);

        private int code;

        private Status(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }

        /**
         * Linear search over the seven constants. Any unknown code, such as 0 or 9, falls back to
         * LOAD instead of failing.
         */
        public static Book.Status fromCode(int code) {
            for (Book.Status status : Book.Status.values()) {
                if (status.code() == code) {
                    return status;
                }
            }
            return LOAD;
        }


    }


    public void setStatus(Book.Status status) {
        this.status = status;
    }
    public Status getStatus() {
        return status;
    }

    public float getViewRatio() {
        return viewRatio;
    }

    public void setViewRatio(float viewRatio) {
        this.viewRatio = viewRatio;
    }


    public int getTotalView() {
        return totalView;
    }

    public void setTotalView(int totalView) {
        this.totalView = totalView;
    }


    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public float getMeScore() {
        return meScore;
    }

    public void setMeScore(float meScore) {
        this.meScore = meScore;
    }

    public float getAvgScore() {
        return avgScore;
    }

    public void setAvgScore(float avgScore) {
        this.avgScore = avgScore;
    }

    public void setReadersVersion(String readersVersion) {
        this.readersVersion = readersVersion;
    }
    public String getReadersVersion() {
        return readersVersion;
    }

    //SeriesData
    private int serieNumber;
    public int getSerieNumber() {
        return serieNumber;
    }

    public void setSerieNumber(int serieNumber) {
        this.serieNumber = serieNumber;
    }

    public SeriesData getSeriesData() {
        return seriesData;
    }

    public void setSeriesData(SeriesData seriesData) {
        this.seriesData = seriesData;
    }

    public long getSerieId() {
        return serieId;
    }

    public void setSerieId(long serieId) {
        this.serieId = serieId;
    }

    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    public long getZipSizeByte() {
        return zipSizeByte;
    }

    public void setZipSizeByte(long zipSizeByte) {
        this.zipSizeByte = zipSizeByte;
    }

    public String getFaz2Version() {
        return faz2Version;
    }

    public void setFaz2Version(String faz2Version) {
        this.faz2Version = faz2Version;
    }

    public String getAssetsVersion() {
        return assetsVersion;
    }

    public void setAssetsVersion(String assetsVersion) {
        this.assetsVersion = assetsVersion;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmarkIndex(int bookmarkIndex) {
        // Setting the index also derives the bookmark page path. For example, index 3 gives
        // "3/index.html".
        this.bookmarkIndex = bookmarkIndex;
        this.bookmark = bookmarkIndex+"/index.html";
    }

    public int getBookmarkIndex() {
        return bookmarkIndex;
    }

    public String getBookFileSize() {
        return bookFileSize;
    }

    public String getBookFolderPath() {
       // Computed on each call. For deployment "faz2", faz2Version up to its last underscore is
       // the folder, so "abc_12" gives "abc". Any other deployment uses the newsId as text.
       // deployment must be non-null, and a faz2Version without "_" makes substring throw.
       return deployment.equals("faz2") ? faz2Version.substring(0, faz2Version.lastIndexOf("_")) : newsId+"";
    }

    /**
     * Caches the folder name for getThumbName. It tests the argument's deployment but takes
     * faz2Version and newsId from this book, so callers normally pass the book itself.
     */
    public void setBookFolderPath(Book book) {
        this.bookFolderPath = book.getDeployment().equals("faz2") ? getFaz2Version().substring(0, getFaz2Version().lastIndexOf("_")) : newsId+"";
    }

    public void setBookFileSize(String bookFileSize) {
        this.bookFileSize = bookFileSize;
    }

    @Override
    public String toString() {
        return "Book [thumb=" + thumb + ", name=" + name + ", newsId=" + newsId + ", pubId=" + pubId + ", orientation="
                + orientation + ", formattedDate=" + formattedDate + ", date=" + date + ", uniqueKey=" + uniqueKey
                + ", versionNumber=" + versionNumber + ", oldVersionId=" + oldVersionId + ", lesson=" + lesson
                + ", viewRatio=" + viewRatio + ", totalView=" + totalView + ", authors=" + authors + ", meScore="
                + meScore + ", avgScore=" + avgScore + ", thumbsPath=" + thumbsPath + ", url=" + url + ", status="
                + status + ", deployment="+deployment+", zipSizeByte=" + zipSizeByte+  ", faz2Version=" + faz2Version+  ", assetsVersion=" + assetsVersion+
                ", bookmark=" + bookmark + ", bookmarkIndex=" + bookmarkIndex+ ", bookFileSize=" + bookFileSize+ ", bookFolderPath=" + bookFolderPath +"]";
    }
}
