package tr.com.torterix.iu.auzef.firebase;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AuzefFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FrBsInstanceIdService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Registers the refreshed token for the kept student login, as Splash does on every start.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        new SendRegistrationToServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
