package tr.com.torterix.iu.auzef.pojo;

public class StudentLogin extends Login {
    /**
     * Sent as customerOfPublisherId in reader URLs for students and senators. It is 0 until set.
     */
    private long customerOfPublisherId;

    public StudentLogin(String token, String roles, String name) {
        super(token, roles, name);
    }

    public void setCustomerOfPublisherId(long customerOfPublisherId) {
        this.customerOfPublisherId = customerOfPublisherId;
    }

    public long getCustomerOfPublisherId() {
        return customerOfPublisherId;
    }
}
