/*
 * Builds a Player2 implementation from a numeric type code, and falls back to a choice based on
 * the device when the code is not recognised. Only type 1 uses the event dispatcher and the source
 * URL and title, which it passes on to the ExoPlayer engine.
 */
package player.factory;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;

import player.api.Player2;

import app.dvb.ExoPlayerEngine;
import dvb.AlternatePlayer;
import app.dvb.DvbPlayer;
import app.dvb.SurfacePlayer;

import web.JsEventDispatcher;

/**
 * Has a responsibility to create a player, depending on the type specified.
 * Tries to guess player type by default.
 */
public abstract class PlayerFactory {

    /**
     * Manufacturer and model are lower-cased and compared against one specific pair, which gets
     * SurfacePlayer. Every other device gets ExoPlayerEngine.
     */
    public static Player2 createDefaultPlayer(Activity activity, ViewGroup container) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if ("selnelor".equals(manufacturer.toLowerCase()) && "a312".equals(model.toLowerCase())) {
            // use SurfacePlayer
            return new SurfacePlayer(activity, container);
        }

        // use ExoPlayerEngine by default
        return new ExoPlayerEngine(activity, container);

    }

    public static Player2 createPlayerForType(Activity activity, ViewGroup container,
                                              JsEventDispatcher jsEventDispatcher, int containerType,
                                              String sourceUrl, String sourceTitle) {

        // Codes 1 to 4 choose a player directly. Anything else goes to createDefaultPlayer,
        // including the -1 and 0 that PlayerManager holds before a player is created or after
        // clear.
        switch (containerType) {
            case 1:
                // The dispatcher is passed to the constructor only when present; otherwise the
                // two-argument constructor is used. Both branches configure Widevine DRM with the
                // source URL and title before returning.
                if (jsEventDispatcher != null) {

                    ExoPlayerEngine player = new ExoPlayerEngine(activity, container, jsEventDispatcher);
                    String drmLicenseUrl = "";
                    player.configureWidevineDrm(drmLicenseUrl, sourceUrl, sourceTitle);
                    return player;

                }
                ExoPlayerEngine player = new ExoPlayerEngine(activity, container);
                String drmLicenseUrl = "";
                player.configureWidevineDrm(drmLicenseUrl, sourceUrl, sourceTitle);
                return player;
            case 2:
                return new SurfacePlayer(activity, container);

            case 3:
                return new AlternatePlayer(activity, container);

            case 4:
                return new DvbPlayer(activity, container);

            default:
                return createDefaultPlayer(activity, container);
        }

    }


}
