package tr.com.torterix.iu.auzef.pojo;

/**
 * One entry of auzef_ver_edit.json: a file of the book and what to do with it ("remove" or
 * another value, which copies it).
 */
public class UpdateBook {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
