/*
 * Registers this device's FCM token with the e-book push registration endpoint for the cached
 * student login, running as an AsyncTask off the main thread. The task reads the current token and
 * the cached login itself, so callers pass no arguments. When there is no login, or the login is
 * not a student, nothing is sent.
 */
package tr.com.torterix.iu.auzef.firebase;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.cache.LoginCached;
import tr.com.torterix.iu.auzef.pojo.Login;
import tr.com.torterix.iu.auzef.pojo.StudentLogin;
import tr.com.torterix.iu.auzef.restful.HttpUtil;

public class SendRegistrationToServer extends AsyncTask<Void, Void, Void> {

    private static final String deviceType = "1";

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            LoginCached loginCached = new LoginCached(IUApplication.getInstance());
            Login loginCachedObj = loginCached.getCachedLogin();
            String customerOfPublisherId = "";

            // Only a student login supplies a customer id. For any other login, or none, the id
            // stays empty and the check below skips the request.
            if (loginCachedObj != null && loginCachedObj.getType().equals("student")) {
                customerOfPublisherId += ((StudentLogin) loginCachedObj).getCustomerOfPublisherId();
            }

            if (refreshedToken != null && !refreshedToken.isEmpty() && customerOfPublisherId != null && !customerOfPublisherId.isEmpty()) {
                // The token, the fixed device type and the customer id are sent as query
                // parameters.
                String url = String.format("https://mobile-api.example/rest/EbookService/uni/pushNotificationRegistration/?key=%s&deviceType=%s&customerOfPublisherId=%s", refreshedToken, deviceType, customerOfPublisherId);
                // The response is converted but not otherwise used.
                HttpUtil.getJSONObjectData(url).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
