/*
 * Subscribes the device to, or unsubscribes it from, the Firebase Cloud Messaging topic "auzef",
 * depending on the flag.
 */
package tr.com.torterix.iu.auzef.application;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class SendTopicToFireBase {

    /**
     * The call runs on a new thread so the caller does not wait; each call starts its own thread.
     */
    public static void sendTopic(boolean isSend) {
        new Thread() {
            @Override
            public void run() {
                Log.i("TAG", "run: " + isSend);
                if (isSend)
                    FirebaseMessaging.getInstance().subscribeToTopic("auzef");
                else
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("auzef");
            }
        }.start();
    }
}
