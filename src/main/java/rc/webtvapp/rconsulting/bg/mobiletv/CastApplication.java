/*
 * Initializes the cast companion library's VideoCastManager in Application.onCreate, before any
 * activity calls getInstance. It sets a 0.05 volume step, feature and next/previous visibility
 * options, default-locale launch options and an immersive cast controller.
 */
package rc.webtvapp.rconsulting.bg.mobiletv;

import android.app.Application;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.Locale;

public class CastApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VideoCastManager.initialize(CastApplication.this, "CAST_APP_ID_PLACEHOLDER",
                null, null).setVolumeStep(0.05).enableFeatures(
                61);
        VideoCastManager.getInstance().setNextPreviousVisibilityPolicy(
                2);
        VideoCastManager.getInstance().setLaunchOptions(false, Locale.getDefault());
        VideoCastManager.getInstance().setCastControllerImmersive(true);
    }

}
