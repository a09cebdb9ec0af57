package tr.com.torterix.iu.auzef.pojo;

import java.util.List;

/**
 * The logged-in account with its books and lessons.
 */
public class User {
    private Login login;
    private List<Book> books;
    private List<Lesson> lessons;

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public List<Book> getBooks() {
        return books;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    public void setLessons(List<Lesson> lessons) {
        this.lessons = lessons;
    }

    /**
     * Puts the book in place of the one with the same newsId.
     */
    public void updateBook(Book book) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getNewsId() == book.getNewsId()) {
                books.set(i, book);
                return;
            }
        }
    }
}
