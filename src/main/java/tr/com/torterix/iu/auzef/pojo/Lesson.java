/*
 * A lesson known only by its name; RestfulUtils merges the lessons of different books by this
 * name.
 */
package tr.com.torterix.iu.auzef.pojo;

public class Lesson {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Lesson [name=" + name + "]";
    }
}
