/*
 * Hosts the web app in a WebView and wires native services to it. onCreate builds the
 * WebViewWrapper and a JsEventDispatcher, creates the player through PlayerManager, and exposes
 * player and cast bridges to page scripts as rcPlayer and rcCast. Firebase tokens and notification
 * messages arrive as local broadcasts and are forwarded into page JavaScript. onPause and onResume
 * pair up: pause stops the player, unregisters the network receiver and lowers the cast UI
 * counter, and resume undoes each step. onDestroy unregisters the local receivers and releases the
 * cast player, the player and the web controller.
 */
package rc.webtvapp.rconsulting.bg.mobiletv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.brasano.webview.BroadcastListeners.NetworkChangeReceiver;
import com.brasano.webview.commandsReceiver;

import app.device.DeviceUtils;
import app.device.ServiceStarter;
import app.dvb.PlayerManager;
import app.log.Logger;

import skat.webtvapp.rconsulting.bg.mobiletv.R;

import web.JsEventDispatcher;
import web.PlayerInterface;
import web.WebViewWrapper;

import webcast.CastPlayer;
import webcast.WebCastBridge;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the runtime class's simple name, used as the log tag.
     */
    final private String TAG = getClass().getSimpleName();
    private WebViewWrapper webController;
    private IntentFilter connectivityFilter;
    private NetworkChangeReceiver networkReceiver;
    private boolean resumeNeeded = false;
    private OrientationEventListener orientationListener;
    private PlayerInterface playerBridge;
    private WebCastBridge castBridge;
    private CastPlayer castPlayer;

    private MediaRouteButton mediaRouteButton;

    /**
     * Sets the static DeviceUtils flags before DeviceUtils.init runs; the returned 1 is passed to
     * PlayerManager.createPlayer as the player type.
     */
    private int initializeSettings(){
        DeviceUtils.tvDetected = true;
        DeviceUtils.logEnabled = false;
        DeviceUtils.recordingFlag = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            DeviceUtils.recordingFlag = false;
        }

        if (DeviceUtils.recordingFlag)
            ServiceStarter.start(getApplicationContext());
        DeviceUtils.init();
        return 1;
    }

    @Override
    public void onBackPressed() {
        String str = getString(R.string.on_back_pressed);
        // The web layer gets the first chance to handle Back; the default behaviour runs only when
        // handleBackPress returns true.
        if (this.webController.handleBackPress(str)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int playerType;

        super.onCreate(savedInstanceState);

        DeviceUtils.sendAnalytics(MainActivity.this, "https://webtv.example/bb/android/log.aspx", "@string/client_name.mobile");
        DeviceUtils.setLogTag("https://webtv.example");
        Logger.enabled = true;
        setContentView(R.layout.activity_main);
        // Registered with the network receiver in onResume and unregistered in onPause.
        this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        RelativeLayout loadingLayout = findViewById(R.id.loadingView);
        loadingLayout.setVisibility(View.VISIBLE);
        // CookieSyncManager is needed only below API 21 to keep WebView cookies synced.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieSyncManager.getInstance().sync();
        }
        ViewGroup background = this.findViewById(R.id.background);
        PlayerManager.clear();
        WebView webView = this.findViewById(R.id.webview);
        this.webController = new WebViewWrapper(webView, getWindow(), "https://webtv.example", this, loadingLayout, "mobile");
        DeviceUtils.setCallback(this.webController);
        this.webController.init(findViewById(R.id.target_view), findViewById(R.id.main_content));
        // Colour 0 is fully transparent, so whatever lies beneath the WebView in the layout shows
        // through the page.
        webView.setBackgroundColor(0);
        webView.requestFocus();
        JsEventDispatcher dispatcher = new JsEventDispatcher(webView);
        commandsReceiver.setWebBridge(dispatcher);
        // Settings are applied before the player manager is initialized, and their result selects
        // the player type created next.
        playerType = initializeSettings();
        PlayerManager.init(this,background,dispatcher);
        PlayerManager.createPlayer(playerType);

        this.playerBridge = new PlayerInterface(this,dispatcher, background);
        // Page scripts reach this object as window.rcPlayer; on API 17 and up only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(this.playerBridge, "rcPlayer");
        mediaRouteButton = findViewById(R.id.media_route_button);
        // Relies on CastApplication having initialized VideoCastManager, otherwise getInstance has
        // no manager to return.
        VideoCastManager.getInstance().addMediaRouterButton(mediaRouteButton);
        this.castPlayer = new CastPlayer(this, mediaRouteButton);
        this.castBridge = new WebCastBridge(castPlayer);
        webView.addJavascriptInterface(this.castBridge, "rcCast");
        this.networkReceiver = new NetworkChangeReceiver(dispatcher);
        this.webController.setEventListener(dispatcher);
        // Network changes reach the player as well only when the created player implements the
        // listener interface.
        if (PlayerManager.getPlayer() instanceof NetworkChangeReceiver.NetworkChangeListener) {
            networkReceiver.addListener((NetworkChangeReceiver.NetworkChangeListener) PlayerManager.getPlayer());
        }


        webView.setBackgroundColor(0);

        if (WebViewWrapper.isTvScreen(this.getApplicationContext())) {
            this.orientationListener = new OrientationEventListener(getApplicationContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Fires once the device is turned roughly sideways: a reading of 85 falls in
                    // 60–120, so sensor rotation is enabled and the listener switches itself off;
                    // -1, reported when the device lies flat, matches neither range.
                    if ((orientation > 60 && orientation < 120)
                            || (orientation > 240 && orientation < 300)) {
                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        MainActivity.this.orientationListener.disable();
                    }
                }
            };
            orientationListener.enable();
        }
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        // The action strings match the intents sent by MyFirebaseMessagingService; both receivers
        // are unregistered in onDestroy.
        bm.registerReceiver(tokenReceiver, new IntentFilter("firebaseTokenReceiver"));
        bm.registerReceiver(messageReceiver, new IntentFilter("notificationMessageReceiver"));
        DeviceUtils.setActivity(MainActivity.this);


    }

    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            WebView webView = MainActivity.this.findViewById(R.id.webview);
            if (token != null) {
                Logger.getInstance().debug(TAG, "Send Notification Token to Client App");
                final String script = String.format("javascript:iptv.metrics.setNotificationDeviceId('%s');", token);
                // loadUrl is posted to the WebView so the script runs on the view's thread after
                // the current work.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(script);
                    }
                });
            }

        }
    };

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String notification = intent.getStringExtra("payload");
            WebView webView = MainActivity.this.findViewById(R.id.webview);
            if (notification != null) {
                Logger.getInstance().debug(TAG, "Send Notification Message to Client App");
                // escape the payload for a single-quoted JavaScript string literal
                String escaped = notification.replace("\\", "\\\\").replace("'", "\\'");
                // A body such as It's is quoted as "It's" in the JSON and escaped to It\'s here,
                // so the JavaScript string literal holds the original JSON for JSON.parse.
                final String script = String.format("javascript:iptv.metrics.showNotificationMessage(JSON.parse('%s'));", escaped);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(script);
                    }
                });
            }

        }
    };

    @Override
    protected void onDestroy() {

        try{
            // Each receiver has its own try block and is nulled after unregistering, so one
            // failure does not skip the other and a repeated call does nothing.
            if (tokenReceiver!=null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            if (messageReceiver!=null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
                messageReceiver = null;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // These three share one try block, so an exception from an earlier release skips the later
        // ones.
        try {
            this.castPlayer.release();
            PlayerManager.getPlayer().onDestroy();
            this.webController.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            this.webController.pause();
            PlayerManager.getPlayer().onStop();
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.getInstance().stopSync();
            }
            // unregisterReceiver throws if the receiver is not registered; the catch absorbs it,
            // but resumeNeeded then stays false.
            unregisterReceiver(this.networkReceiver);
            this.resumeNeeded = true;
            VideoCastManager.getInstance().decrementUiCounter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already created the player, so onStart runs only on resumes that follow a
        // pause.
        if (this.resumeNeeded) {
            PlayerManager.getPlayer().onStart();
            resumeNeeded = false;
        }
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().startSync();
        }

        this.webController.resume();
        registerReceiver(this.networkReceiver, this.connectivityFilter);
        // Pairs with decrementUiCounter in onPause, so the cast manager counts this activity as
        // visible only while it is resumed.
        VideoCastManager.getInstance().incrementUiCounter();
        VideoCastManager.getInstance().startCastDiscovery();
    }
}
