/*
 * Student login subtype with no extra state, so it carries a customerOfPublisherId and can be cast
 * to StudentLogin.
 */
package tr.com.torterix.iu.auzef.pojo;

public class SenatorLogin extends StudentLogin {
    public SenatorLogin(String username, String password, String type) {
        super(username, password, type);

    }
}
