package tr.com.torterix.iu.auzef.pojo;

/**
 * Extends StudentLogin so reader URLs can read customerOfPublisherId from senators as well.
 */
public class SenatorLogin extends StudentLogin {
    public SenatorLogin(String token, String roles, String name) {
        super(token, roles, name);

    }
}
