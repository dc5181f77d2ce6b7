/*
 * Receives Firebase Cloud Messaging messages and token refreshes and passes them on as local
 * broadcasts, which MainActivity forwards to the web page. Only the notification part of a message
 * is forwarded; the data payload is just logged.
 */
package rc.webtvapp.rconsulting.bg.mobiletv;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import app.log.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.getInstance().debug(TAG, "Notification Message from " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Logger.getInstance().debug(TAG, "Message data payload: " + remoteMessage.getData());
        }

        RemoteMessage.Notification msg = remoteMessage.getNotification();
        if (msg!=null) {
            Logger.getInstance().debug(TAG, "Message Notification Body: " + msg.getBody());
            // quote title and body so that the payload stays valid JSON
            String js  = String.format("{\"notification\":{\"title\":%s,\"body\":%s}}",
                    JSONObject.quote(msg.getTitle()), JSONObject.quote(msg.getBody()));
            // A title Hi and a null body give {"notification":{"title":"Hi","body":""}}, because
            // JSONObject.quote turns null into an empty quoted string.
            Intent intent = new Intent("notificationMessageReceiver");
            intent.putExtra("payload", js);
            // Local broadcasts reach only receivers registered in this process, so the message is
            // dropped when no MainActivity receiver is registered.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }

    }

    @Override
    public void onNewToken(String token) {
        Logger.getInstance().debug(TAG, "Refreshed token: " + token);
        Intent intent = new Intent("firebaseTokenReceiver");
        intent.putExtra("token", token);
        // MainActivity's token receiver passes this token to the page's setNotificationDeviceId
        // script.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
