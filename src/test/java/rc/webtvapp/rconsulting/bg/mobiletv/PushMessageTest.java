/*
 * Drives the app's Firebase messaging service under Robolectric and checks what the WebView is
 * told. A notification message must reach the page as one javascript: URL that calls the
 * notification function with a JSON string, and its title and body must survive both JavaScript
 * and JSON escaping. A data-only message must load nothing. New tokens reach the page only while
 * the activity lives, and a token fetch that cannot reach the network leaves the bridge's token
 * empty. Each test starts the activity with App.start and runs the main looper with App.idle
 * before it reads the WebView's last loaded URL.
 */
package rc.webtvapp.rconsulting.bg.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testutil.App;
import webcast.WebCastBridge;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private static final String PREFIX = "javascript:iptv.metrics.showNotificationMessage(JSON.parse('";
    private static final String SUFFIX = "'));";

    private static MyFirebaseMessagingService service() {
        // Each call creates a fresh service and runs its onCreate, so no test shares service state
        // with another.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * With a title, the bundle carries the notification keys plus the title and body. With a null
     * title it carries only a data entry, which makes the message data-only.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        } else {
            bundle.putString("channel", "news");
        }
        return new RemoteMessage(bundle);
    }

    /** The value of a single-quoted JavaScript string literal; an unescaped quote ends it early. */
    private static String jsLiteral(String text) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            assertNotEquals("unescaped quote at " + i + " in " + text, '\'', c);
            // A backslash is dropped and the next character is kept as it stands, so it\'s reads
            // as it's. A backslash as the last character makes charAt throw
            // StringIndexOutOfBoundsException.
            value.append(c == '\\' ? text.charAt(++i) : c);
        }
        return value.toString();
    }

    @Test
    public void notificationReachesThePageAsJson() throws Exception {
        MainActivity activity = App.start().get();
        // The double quotes, the single quote and the backslashes need escaping at both levels. A
        // bare single quote would end the JavaScript literal early, and quotes and backslashes
        // must also be escaped inside the JSON.
        String title = "Say \"hi\" it's";
        String body = "C:\\tv\\ \\' \"x\"";

        service().onMessageReceived(message(title, body));
        App.idle();

        String url = App.web(activity).getLastLoadedUrl();
        assertTrue(url, url.startsWith(PREFIX) && url.endsWith(SUFFIX));
        // Strips the call wrapper, undoes the JavaScript escaping, then parses the JSON. The title
        // and body sit in the object under "notification".
        JSONObject notification = new JSONObject(jsLiteral(url.substring(PREFIX.length(), url.length() - SUFFIX.length())))
                .getJSONObject("notification");
        assertEquals(title, notification.getString("title"));
        assertEquals(body, notification.getString("body"));
    }

    @Test
    public void dataOnlyMessageLoadsNothing() {
        MainActivity activity = App.start().get();

        service().onMessageReceived(message(null, null));
        App.idle();

        // The last load is still the start URL, so no script was injected for the data-only
        // message.
        assertEquals("https://webtv.example", App.web(activity).getLastLoadedUrl());
    }

    @Test
    public void newTokenReachesThePageWhileTheActivityLives() {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        MyFirebaseMessagingService service = service();

        service.onNewToken("tok-1:AB_c");
        App.idle();
        assertEquals("javascript:iptv.metrics.setNotificationDeviceId('tok-1:AB_c');",
                App.web(activity).getLastLoadedUrl());

        // After destroy, neither the new token nor a notification may load a script. The expected
        // about:blank, rather than a javascript: URL, shows that nothing was loaded.
        controller.pause().stop().destroy();
        service.onNewToken("tok-2");
        service.onMessageReceived(message("t", "b"));
        App.idle();
        assertEquals("about:blank", App.web(activity).getLastLoadedUrl());
    }

    /** Firebase's servers are out of reach: its HTTP requests go to a closed local port. */
    @Test
    public void deviceTokenStaysEmptyWhileItCannotBeFetched() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        Proxy closed;
        // Binding port 0 picks a free loopback port. Closing the socket at the end of the try
        // leaves a port that nothing listens on, so HTTP proxy connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // startsWith("http") covers both http and https URIs; every other scheme connects
                // directly.
                return List.of(uri.getScheme().startsWith("http") ? closed : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            MainActivity activity = App.start().get();
            WebCastBridge rcCast = (WebCastBridge) App.web(activity).getJavascriptInterface("rcCast");
            for (int round = 0; round < 2; round++) {
                assertEquals("", rcCast.getFirebaseDeviceToken());
                Task<String> fetch = FirebaseMessaging.getInstance().getToken();
                // Waits at most 200 × 50 ms = 10 s for the fetch to complete.
                for (int i = 0; i < 200 && !fetch.isComplete(); i++) {
                    Thread.sleep(50);
                }
                // Runs any main-looper work queued by the failed fetch before the next round reads
                // the token again.
                App.idle();
                assertTrue(fetch.isComplete() && !fetch.isSuccessful());
            }
        } finally {
            // The default selector is JVM-wide, so it is restored even when an assertion fails.
            ProxySelector.setDefault(system);
        }
    }
}
