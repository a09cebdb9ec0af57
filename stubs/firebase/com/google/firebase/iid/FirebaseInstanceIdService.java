// Stand-in for Firebase's instance id service, which needs Google Play services. The app's
// service extends it; onTokenRefresh runs when something tells it the token changed.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
