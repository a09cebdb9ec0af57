/*
 * Holds constants shared across the app: string keys, fragment codes, the publisher id and REST
 * endpoint URLs built on host. Several URLs contain format placeholders (%s, %d) that must be
 * filled with arguments, in order, before use.
 */
package tr.com.torterix.iu.auzef.application;

public class Constants {

    /**
     * 539 is also written literally into the three asset URLs below, so changing this value does
     * not change them.
     */
    public static final int publisherId = 539;
    public static final String PAGE_NO = "PAGE_NO";

    public static final String CURR_BOOK = "CURR_BOOK";

    /**
     * Begins with "&", so it can only be appended after a URL that already has a query string.
     */
    public static final String VERSION_4 = "&v=4";
    public static final String READ_ROTATION = "READ_ROTATION";
    public static final int REQ_CODE = 9999;


    public static final String FIREBASE_TOPIC_NAME = "auzef";


    public static final String IS_FAZ2_BOOK = "IS_FAZ2_BOOK";
    public static final String IS_DOWNLOADED = "IS_DOWNLOADED";
    public static final String NEWSID_TO_READ = "NEWSID-TO-READ";

    /**
     * Passed by SeriesBooksAdapter as the page number when a row is opened.
     */
    public static final int   DEF_PAGE_NO = -1;

    public static final String UTF_8 = "UTF-8";

    public static final String configUrl = "http://ebook-mobile.example/rest/EbookService/config";
    public static final String host = "https://ebook-mobile.example";
    /**
     * Two %s placeholders, filled with username first and password second.
     */
    public static final String loginUrl = host+"/rest/EbookService/uni/loginList/?username=%s&password=%s&faz2Enabled=true";
    public static final String demoLoginUrl = host+"/rest/EbookService/uni/demologin/?faz2Enabled=true";
    public static final String academicLoginUrl = host+"/rest/EbookService/uni/academicLogin/?email=%s&password=%s";
    public static final String bookInfoUploadUrl = host+"/rest/EbookService/uni/saveOrUpdateStudentEBookOperation/";
    public static final String readerUrl = host+"/servlet/epub/?readers=true";
    public static final String pageNo = "pageNo";
    public static final String ebookId = "ebookId";
    public static final String externalPushLink = "externalPushLink";
    public static final String publishersWebPage = "http://publisher-site.example";

    public static final String downloadAssetsUrl = host+"/rest/EbookService/uni/downloadAssets/539/";
    public static final String configAssetsUrl = host+"/rest/EbookService/uni/checkLastAssets/539/";
    public static final String downloadPartial = host+"/rest/EbookService/uni/downloadPartial/539/";
    public static final String auzef_ver_edit = "auzef_ver_edit.json";

    /**
     * %d needs an integer argument.
     */
    public static final String notificationsurl = host+"/rest/EbookService/uni/notifications/?customerOfPublisherId=%d";


    /**
     * Distinct int codes naming screens; SeriesBooksAdapter passes FRG_BASE when a book row is
     * tapped.
     */
    public static final int FRG_BASE = 1111;
    public static final int FRG_BOOKMARK = 2222;
    public static final int FRG_NOTIFICATION = 3333;
    public static final int FRG_SETTINGS = 4444;
    public static final int APP_NOTIFICATION_SETTINGS = 3541;
    /**
     * Three %s placeholders, filled in order with key, deviceType and customerOfPublisherId.
     */
    public static final String APP_SERVER_URL = host+"/rest/EbookService/uni/pushNotificationRegistration/?key=%s&deviceType=%s&customerOfPublisherId=%s";

}
