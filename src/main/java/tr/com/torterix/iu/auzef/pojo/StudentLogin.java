/*
 * Login subtype that adds the customerOfPublisherId sent with student and senator reader requests.
 * It is 0 until set.
 */
package tr.com.torterix.iu.auzef.pojo;

public class StudentLogin extends Login {
    private long customerOfPublisherId;

    public StudentLogin(String username, String password, String type) {
        super(username, password, type);
    }

    public void setCustomerOfPublisherId(long customerOfPublisherId) {
        this.customerOfPublisherId = customerOfPublisherId;
    }

    public long getCustomerOfPublisherId() {
        return customerOfPublisherId;
    }
}
