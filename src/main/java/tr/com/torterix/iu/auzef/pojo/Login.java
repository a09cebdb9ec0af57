/*
 * Holds the credentials and type given to the constructor fixed, while id, name, faculty,
 * facultyWeb and photo are filled in afterwards through setters, as RestfulUtils does. The type
 * checks ignore case, so "Student" passes isStudent, while a null type or an unknown one such as
 * "guest" passes none of them.
 */
package tr.com.torterix.iu.auzef.pojo;

/**
 * The account that logged in: its credentials, its type ("student", "senator", "academic" or
 * "demo") and what the drawer shows of it. Faculty comes as "Lesson, (Section)".
 */
public abstract class Login {
    private String username;
    private String password;
    private String type;
    private long id;
    private String name;
    private String faculty;
    private String facultyWeb;
    private String photo;

    /**
     * The type is stored as given, with no check against the four known values.
     */
    public Login(String username, String password, String type) {
        this.username = username;
        this.password = password;
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFaculty() {
        return faculty;
    }

    public void setFaculty(String faculty) {
        this.faculty = faculty;
    }

    public String getFacultyWeb() {
        return facultyWeb;
    }

    public void setFacultyWeb(String facultyWeb) {
        this.facultyWeb = facultyWeb;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * At most one of the four checks is true, since each compares against a different literal.
     */
    public boolean isStudent() {
        return "student".equalsIgnoreCase(type);
    }

    public boolean isSenator() {
        return "senator".equalsIgnoreCase(type);
    }

    public boolean isAcademic() {
        return "academic".equalsIgnoreCase(type);
    }

    public boolean isDemo() {
        return "demo".equalsIgnoreCase(type);
    }
}
