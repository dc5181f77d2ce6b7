/*
 * Prints what the app set up at launch instead of asserting it, so the test fails only if an
 * exception is thrown. With native graphics the saved picture has real pixels, taken once queued
 * startup work has finished on the main looper.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import app.dvb.PlayerManager;
import player.api.Player2;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;

/**
 * Boots the app under Robolectric as Android does (the application, the manifest's content
 * provider, then MainActivity through onCreate and onResume), prints what it did and saves a
 * picture of its window as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The provider is set up before the activity, and the authority string must match the
        // provider's entry in the manifest.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "skat.webtvapp.rconsulting.bg.mobiletv.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during onCreate and onResume, so the loaded URL, interfaces and player
        // reflect them.
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        Player2 player = PlayerManager.getPlayer();
        View container = activity.findViewById(R.id.background);
        System.out.println("WebView loads:        " + web.getLastLoadedUrl());
        System.out.println("JavaScript interface: rcPlayer = " + name(web.getJavascriptInterface("rcPlayer")));
        System.out.println("JavaScript interface: rcCast = " + name(web.getJavascriptInterface("rcCast")));
        System.out.println("Player:               " + player.getClass().getName() + " (" + player.getTitle() + ")"
                + " in the video container " + activity.getResources().getResourceEntryName(container.getId())
                + " with " + ((ViewGroup) container).getChildCount() + " views");

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a window that has not been laid out
        // can report, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        // try-with-resources closes the file even if compression fails; PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture:       " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static String name(Object object) {
        // A null lookup means no interface was registered under that name.
        return object == null ? "not registered" : object.getClass().getName();
    }
}
