package testutil;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import app.device.VideoRect;

import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;

/** Starts the app as Android does and reaches what the page sees. */
public final class App {
    private App() {
    }

    /** The manifest's content provider, then MainActivity through onCreate and onResume. */
    public static ActivityController<MainActivity> start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "skat.webtvapp.rconsulting.bg.mobiletv.firebaseinitprovider");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    public static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** The page finishes loading: the splash goes and the page gets events from now on. */
    public static void finishPage(MainActivity activity) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://webtv.example");
        idle();
    }

    /** A DASH manifest with an English and a Bulgarian audio set; ExoPlayer needs no segment for its tracks. */
    public static String dashManifest(String duration) throws Exception {
        File file = File.createTempFile("stream", ".mpd");
        file.deleteOnExit();
        String set = "<AdaptationSet mimeType='audio/mp4' lang='%s'><Representation id='%1$s' codecs='mp4a.40.2'"
                + " bandwidth='128000'><SegmentTemplate media='$Number$.m4s' duration='2'/></Representation></AdaptationSet>";
        Files.write(file.toPath(), ("<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' type='static' minBufferTime='PT2S'"
                + " mediaPresentationDuration='" + duration + "'><Period>" + String.format(set, "eng")
                + String.format(set, "bul") + "</Period></MPD>").getBytes());
        return file.toURI().toString();
    }

    /** ExoPlayer plays on its own thread: idle the main looper, moving the clock, until the page gets the event. */
    public static String awaitEvent(MainActivity activity, String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        String url = web(activity).getLastLoadedUrl();
        while (!url.contains("'" + event + "'") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(1);
            url = web(activity).getLastLoadedUrl();
        }
        assertTrue("page got " + url, url.contains("'" + event + "'"));
        return url;
    }

    /** The host's surface: Robolectric has no EGL, so one that is not valid and is never cleared. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface();
        surface.release();
        SurfaceHolder host = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(host);
        }
    }

    /** The view's layout params are the rect's size and margins. */
    public static void assertPlacedAt(View view, VideoRect rect) {
        RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(rect.getWidth(), placed.width);
        assertEquals(rect.getHeight(), placed.height);
        assertEquals(rect.getLeft(), placed.leftMargin);
        assertEquals(rect.getTop(), placed.topMargin);
        assertEquals(rect.getRight(), placed.rightMargin);
        assertEquals(rect.getBottom(), placed.bottomMargin);
    }
}
