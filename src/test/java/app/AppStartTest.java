/*
 * Robolectric tests of MainActivity's start and lifecycle, each launching it through the testutil
 * App helper. A normal start loads the portal with the player and cast bridges installed, while an
 * offline start shows a dialog instead. Finishing the page drops the splash, and the back key
 * closes full-screen video before it shows a toast. Pause, resume and destroy reach the WebView,
 * the cast manager and the player container.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.dvb.ExoPlayerEngine;
import app.dvb.PlayerManager;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;
import testutil.App;
import web.PlayerInterface;
import webcast.WebCastBridge;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsThePortalWithItsPlayerAndBridges() {
        MainActivity activity = App.start().get();

        assertEquals("https://webtv.example", App.web(activity).getLastLoadedUrl());
        assertTrue(App.web(activity).getJavascriptInterface("rcPlayer") instanceof PlayerInterface);
        assertTrue(App.web(activity).getJavascriptInterface("rcCast") instanceof WebCastBridge);
        assertTrue(App.webView(activity).getSettings().getJavaScriptEnabled());
        // Right after start, before the page picks a player, PlayerManager holds an
        // ExoPlayerEngine whose view is placed in the background container.
        assertTrue(PlayerManager.getPlayer() instanceof ExoPlayerEngine);
        ViewGroup container = activity.findViewById(R.id.background);
        assertTrue(container.getChildCount() > 0);
        // The splash stays visible until the page reports that it has finished loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void offlineStartShowsTheDialogAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must be cleared before start, because the activity checks
        // connectivity while it starts.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = App.start().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(activity.getString(R.string.no_internet_connection), shown.getTitle());
        assertEquals(activity.getString(R.string.you_must_be_connected), shown.getMessage());
        // Offline, the activity loads no URL at all, not even an error page.
        assertNull(App.web(activity).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedRemovesTheSplashAndOpensTheEventChannel() {
        MainActivity activity = App.start().get();

        App.finishPage(activity);

        // The splash is removed from the layout, not hidden, so the lookup returns null.
        assertNull(activity.findViewById(R.id.loadingView));
        // The page is told it has finished through a further URL load whose text names
        // onPageFinished.
        assertTrue(App.web(activity).getLastLoadedUrl().contains("onPageFinished"));
    }

    @Test
    public void backKeyClosesAFullScreenVideoFirstThenShowsTheToast() {
        MainActivity activity = App.start().get();
        FrameLayout target = activity.findViewById(R.id.target_view);
        View video = new View(activity);
        // Showing a custom view with a no-op callback stands in for the page entering full-screen
        // video.
        App.web(activity).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(View.VISIBLE, target.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());

        // The first back press only closes the full-screen view: the target is emptied, the main
        // content returns and no toast appears.
        activity.onBackPressed();

        assertEquals(0, target.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // The second back press shows the toast but keeps the activity open.
        activity.onBackPressed();

        assertEquals(activity.getString(R.string.on_back_pressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndDestroysWebViewAndPlayer() {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.background);

        VideoCastManager cast = VideoCastManager.getInstance();
        // Baseline of the cast manager's UI counter, because pause and resume are checked relative
        // to it.
        int shown = cast.getUiCounter();
        assertTrue(cast.isDiscovering());

        controller.pause();
        assertTrue(shadowOf(App.webView(activity)).wasOnPauseCalled());
        assertEquals(shown - 1, cast.getUiCounter());
        controller.resume();
        assertTrue(shadowOf(App.webView(activity)).wasOnResumeCalled());
        assertEquals(shown, cast.getUiCounter());

        // Destroying the activity empties the player container and destroys the WebView.
        controller.pause().stop().destroy();
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(App.webView(activity)).wasDestroyCalled());
    }
}
