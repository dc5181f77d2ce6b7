/*
 * Holds at most one Widevine MediaDrm session and fetches its license over HTTP. setDrmProperty
 * stores the license server URL under the key "widevine", openSession replaces any earlier session
 * with a new one, and acquireLicense then posts that session's streaming key request to the stored
 * URL and gives the answer to the session. So setDrmProperty and openSession must both come before
 * acquireLicense. isProvisioned probes with its own short-lived MediaDrm and leaves the held
 * session alone. Failures are logged and become a null session or a -1 result instead of
 * exceptions.
 */
package app.dvb;

import android.app.Activity;
import android.media.MediaDrm;
import android.media.NotProvisionedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import app.log.Logger;

/**
 * Widevine sessions for SurfacePlayer on Android's MediaDrm: the license server is the property
 * named after the DRM type ("widevine").
 */
public class DrmManager {
    private static final String TAG = "DrmManager";

    /**
     * Keyed by DRM type; acquireLicense reads only the "widevine" entry, and a later put for the
     * same name overwrites the earlier URL.
     */
    private final Map<String, String> properties = new HashMap<>();
    private MediaDrm mediaDrm;
    private byte[] sessionId;

    public DrmManager(Activity activity) {
    }

    /** True when the device supports Widevine and can open a session without provisioning. */
    public boolean isProvisioned() {
        if (!MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)) {
            return false;
        }
        MediaDrm drm = null;
        try {
            // A separate instance, released in the finally block, so probing never touches
            // mediaDrm or sessionId.
            drm = new MediaDrm(C.WIDEVINE_UUID);
            byte[] session = drm.openSession();
            if (session == null) {
                return false;
            }
            drm.closeSession(session);
            return true;
        } catch (NotProvisionedException e) {
            return false;
        } catch (Exception e) {
            Logger.getInstance().error(TAG, String.valueOf(e));
            return false;
        } finally {
            if (drm != null) {
                drm.release();
            }
        }
    }

    public void setDrmProperty(String name, String value) {
        properties.put(name, value);
    }

    public void openSession(String url) {
        try {
            // Releases the previous MediaDrm and session first, so only one pair is held at a
            // time.
            closeSession();
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            sessionId = mediaDrm.openSession();
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "openSession failed for " + url + ": " + e);
            // If the MediaDrm was built but openSession threw, mediaDrm stays set with no session;
            // acquireLicense then returns -1, and the next openSession releases it.
            sessionId = null;
        }
    }

    /**
     * Sends the session's key request to the license server and hands its answer to the session.
     * Returns 0 on success and -1 otherwise.
     */
    public int acquireLicense(String url) {
        String licenseUrl = properties.get("widevine");
        if (mediaDrm == null || sessionId == null || licenseUrl == null) {
            return -1;
        }
        try {
            // Empty init data, "video/mp4" and a streaming key type with no optional parameters;
            // the request's bytes are posted as they are.
            MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, new byte[0], "video/mp4",
                    MediaDrm.KEY_TYPE_STREAMING, null);
            byte[] response = post(licenseUrl, request.getData());
            mediaDrm.provideKeyResponse(sessionId, response);
            return 0;
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "acquireLicense failed for " + url + ": " + e);
            return -1;
        }
    }

    private void closeSession() {
        if (mediaDrm != null) {
            if (sessionId != null) {
                // The session is closed before its MediaDrm is released.
                mediaDrm.closeSession(sessionId);
            }
            mediaDrm.release();
        }
        mediaDrm = null;
        sessionId = null;
    }

    private static byte[] post(String licenseUrl, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(licenseUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // HttpURLConnection throws here on an HTTP error status, which acquireLicense turns
            // into -1.
            try (InputStream in = connection.getInputStream()) {
                return Util.toByteArray(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
