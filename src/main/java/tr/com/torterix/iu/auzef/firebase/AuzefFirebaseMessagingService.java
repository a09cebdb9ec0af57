/*
 * Turns incoming FCM messages into a system notification that opens NotificationActivity.
 * onMessageReceived logs each message. When the message carries a non-empty data map, it converts
 * that map to JSON and passes it, with the notification body, to sendNotification.
 * sendNotification copies the e-book id, page number and external link into a bundle on the launch
 * intent. It then wraps that intent in a PendingIntent and posts the notification under id 0.
 */
package tr.com.torterix.iu.auzef.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.activities.NotificationActivity;

public class AuzefFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Never changed in the shown code, so every notification's PendingIntent uses request code 0,
     * and FLAG_UPDATE_CURRENT overwrites the extras of the earlier one.
     */
    private static int REQUEST_CODE = 0;
    /**
     * Kept at 0, so each notify call replaces the notification already on screen instead of adding
     * another.
     */
    private static int NOTIFICATION_ID = 0;

    private static final String TAG = "FrBsMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            JSONObject payloadJSON = new JSONObject(remoteMessage.getData());
            Log.d(TAG, "Message data payloadJSON: " + payloadJSON);

            // A message without a notification part passes null here, which leaves the
            // notification with no text under the app-name title.
            sendNotification(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, payloadJSON);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String messageBody, JSONObject payloadJSON) {
        Intent intent = null;

        if (payloadJSON != null) {
            try {
                intent = new Intent(AuzefFirebaseMessagingService.this, NotificationActivity.class);
                Bundle bundle = new Bundle();
                // Missing keys fall back to "0" for the e-book id and page number and to null for
                // the link, so NotificationActivity finds all three keys in notify_bundle.
                bundle.putString("ebookId", payloadJSON.has("ebookId") ? payloadJSON.getString("ebookId") : "0");
                bundle.putString("pageNo", payloadJSON.has("pageNo") ? payloadJSON.getString("pageNo") : "0");
                bundle.putString("externalPushLink", payloadJSON.has("externalPushLink") ? payloadJSON.getString("externalPushLink") : null);
                intent.putExtra("notify_bundle", bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. FLAG_UPDATE_CURRENT puts this
        // message's bundle into a matching pending intent that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(AuzefFirebaseMessagingService.this, REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later the notification appears only if a channel with the id
        // channel_auzef is registered. setAutoCancel removes the notification once it is tapped.
        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new androidx.core.app.NotificationCompat.Builder(AuzefFirebaseMessagingService.this, "channel_auzef")
                        .setSmallIcon(R.drawable.right_logo_mobile)
                        .setLargeIcon(icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setColor(Color.WHITE)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

    }
}
