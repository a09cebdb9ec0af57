/*
 * Groups the books of one series under a series name.
 */
package tr.com.torterix.iu.auzef.pojo;

import java.util.ArrayList;
import java.util.List;

public class SeriesData {
    private List<Book> serieBooks;
    private String serieName;

    public List<Book> getSerieBooks() {
        // An unset list yields a fresh empty list each call, so items added to that returned list
        // are not stored.
        return serieBooks == null ?  new ArrayList<>() : serieBooks;
    }

    public void setSerieBooks(List<Book> serieBooks) {
        this.serieBooks = serieBooks;
    }

    public String getSerieName() {
        return serieName;
    }

    public void setSerieName(String serieName) {
        this.serieName = serieName;
    }
}
