/*
 * Holds one reading-statistics record parsed from, or rebuilt into, a
 * saveOrUpdateStudentEBookOperation URL. The URL constructor splits the query by position, and
 * generateUrl writes the parameters back in the same order. update merges a later record into this
 * one by appending page counters and timers. getId gives a key per customerOfPublisherId and
 * newsId pair, so records for the same book and customer can be matched and merged.
 */
package tr.com.torterix.iu.auzef.pojo;

public class BookInfo {
    private final static String NEWS_ID = "ebookId=";
    private final static String COP_ID = "customerOfPublisherId=";
    private final static String PAGE_COUNTER = "pageCounter=";
    private final static String PAGE_TIMERS = "pageTimers=";
    private final static String EBOOK_SESSION = "ebookSession=";
    private final static String ACCESS_TIME = "accessTime=";

    private long newsId;
    private int copId;
    private String pageCounter;
    private String pageTimers;


    private String accessTime;

    public BookInfo () {

    } public BookInfo(String url) {
        try {
            // Parsing is positional: after the marker the parameters must come in the order
            // ebookId, customerOfPublisherId, pageCounter, pageTimers, ebookSession, accessTime.
            // For example, "…Operation/?ebookId=5&customerOfPublisherId=9&…" splits into
            // "/?ebookId=5", "customerOfPublisherId=9" and so on, and the ebookId part after
            // "ebookId=" yields 5. Any failure is printed and leaves the remaining fields at their
            // defaults.
            String splittedurl[] = url.split("saveOrUpdateStudentEBookOperation");
            String queryUrl[] = splittedurl[1].split("&");
            setNewsId(Long.parseLong(queryUrl[0].split(NEWS_ID)[1]));
            setCopId( Integer.parseInt(queryUrl[1].replace(COP_ID, "")));
            setPageCounter(queryUrl[2].replace(PAGE_COUNTER, ""));
            setPageTimers(queryUrl[3].replace(PAGE_TIMERS, ""));
            setEbookSession(Boolean.valueOf(queryUrl[4].replace(PAGE_TIMERS, "")));
            setAccessTime(queryUrl[5].replace(ACCESS_TIME, ""));

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the parameters in the same order the URL constructor reads them, so a parsed record
     * survives a round trip.
     */
    public String generateUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("http://reader-portal.example/");
        builder.append("rest/EbookService/uni/saveOrUpdateStudentEBookOperation/?");
        builder.append(NEWS_ID);
        builder.append(getNewsId());
        builder.append("&");
        builder.append(COP_ID);
        builder.append(getCopId());
        builder.append("&");
        builder.append(PAGE_COUNTER);
        builder.append(getPageCounter());
        builder.append("&");
        builder.append(PAGE_TIMERS);
        builder.append(getPageTimers());
        builder.append("&");
        builder.append(EBOOK_SESSION);
        builder.append(isEbookSession());
        builder.append("&");
        builder.append(ACCESS_TIME);
        builder.append(getAccessTime());
        return builder.toString();
    }

    public long getNewsId() {
        return newsId;
    }

    public void setNewsId(long newsId) {
        this.newsId = newsId;
    }

    public int getCopId() {
        return copId;
    }

    public void setCopId(int copId) {
        this.copId = copId;
    }

    public String getPageCounter() {
        return pageCounter;
    }

    public void setPageCounter(String pageCounter) {
        this.pageCounter = pageCounter;
    }

    public String getPageTimers() {
        return pageTimers;
    }

    public void setPageTimers(String pageTimers) {
        this.pageTimers = pageTimers;
    }

    /**
     * Always true, and setEbookSession discards its argument, so generated URLs always carry
     * ebookSession=true.
     */
    public boolean isEbookSession() {
        return true;
    }

    public void setEbookSession(boolean ebookSession) {
    }

    public String getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(String accessTime) {
        this.accessTime = accessTime;
    }

    /**
     * For example, copId 9 and newsId 5 give the class name followed by "_9_5". Records for the
     * same customer and book share this id.
     */
    public String getId() {
        return this.getClass().getName() + "_" + getCopId() + "_" + getNewsId() ;
    }

    /**
     * Takes the other record's ids and accessTime, and appends its page counter and timer lists
     * after a comma when they are non-empty. For example, "1,2" updated with "3" becomes "1,2,3",
     * and an empty incoming list leaves "1,2" as it is. The incoming lists must be non-null.
     */
    public void update(BookInfo bookInfo) {
        this.newsId = bookInfo.getNewsId();
        this.copId =  bookInfo.getCopId();
        this.pageCounter = this.pageCounter + (!bookInfo.getPageCounter().isEmpty() ? ("," + bookInfo.getPageCounter()) : "");
        this.pageTimers  = this.pageTimers +  (!bookInfo.getPageTimers().isEmpty() ? ("," + bookInfo.getPageTimers())   : "");
        this.accessTime = bookInfo.getAccessTime();

    }
    @Override
    public String toString() {
        return "BookInfo{" +
                "newsId=" + newsId +
                ", copId=" + copId +
                ", pageCounter='" + pageCounter + '\'' +
                ", pageTimers='" + pageTimers + '\'' +
                '}';
    }
}
