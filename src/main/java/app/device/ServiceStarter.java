package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import app.log.Logger;

/**
 * A broadcast channel of the device's TV inputs, as DvbPlayer tunes it, with the play state that
 * DvbPlayer's TvView callbacks keep. Channels are known by their DVB locator "onid.tsid.sid", the
 * three ids in hexadecimal as in "dvb://onid.tsid.sid".
 */
public class ServiceStarter {
    private static final String TAG = "ServiceStarter";
    private static final String[] PROJECTION = {
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_INPUT_ID,
            TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID,
            TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID,
            TvContract.Channels.COLUMN_SERVICE_ID,
            TvContract.Channels.COLUMN_VIDEO_FORMAT,
    };
    private static final Map<String, ServiceStarter> channels = new LinkedHashMap<>();

    private final String serviceId;
    private final String inputId;
    private final TvInputInfo input;
    private final Uri uri;
    private final int videoWidth;
    private final int videoHeight;
    private long position;
    private long startPosition;
    private long timeBase;
    private boolean ready;

    private ServiceStarter(String serviceId, String inputId, TvInputInfo input, Uri uri, String videoFormat) {
        this.serviceId = serviceId;
        this.inputId = inputId;
        this.input = input;
        this.uri = uri;
        int lines = videoLines(videoFormat);
        this.videoHeight = lines;
        this.videoWidth = lines == 576 || lines == 480 ? 720 : lines * 16 / 9;
    }

    /**
     * Loads the channels of the device's TV inputs from the TV provider; a channel with the same
     * locator as an earlier one replaces it.
     */
    public static synchronized void initialize(Context context) {
        channels.clear();
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        try (Cursor cursor = context.getContentResolver().query(TvContract.Channels.CONTENT_URI,
                PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = locator(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
                String inputId = cursor.getString(1);
                TvInputInfo input = manager == null ? null : manager.getTvInputInfo(inputId);
                channels.put(id, new ServiceStarter(id, inputId, input,
                        TvContract.buildChannelUri(cursor.getLong(0)), cursor.getString(5)));
            }
        } catch (RuntimeException e) {
            Logger.getInstance().error(TAG, "channels not loaded: " + e);
        }
    }

    public static synchronized ServiceStarter findChannel(String serviceId) {
        return serviceId == null ? null : channels.get(serviceId);
    }

    /**
     * "dvb://233a.1004.1044?position=..." gives "233a.1004.1044"; leading zeros and case do not
     * matter. Anything else is returned as it is.
     */
    public static String normalizeId(String url) {
        if (url == null || !url.toLowerCase().startsWith("dvb://")) {
            return url;
        }
        String[] ids = url.substring(6).split("[?#/]", 2)[0].split("\\.");
        if (ids.length != 3) {
            return url;
        }
        try {
            return locator(Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16), Integer.parseInt(ids[2], 16));
        } catch (NumberFormatException e) {
            return url;
        }
    }

    /**
     * The time-shift position, in ms of the wall clock as the TvView reports positions, that the
     * URL's "position" parameter asks for; -1 (live) without one.
     */
    public static long getTimeShiftPosition(String url) {
        String value = url == null ? null : Uri.parse(url).getQueryParameter("position");
        try {
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The newest recorded program of the TV inputs, which time-shift plays; null without one. */
    public static Uri getTimeShiftUri(Context context) {
        try (Cursor cursor = context.getContentResolver().query(TvContract.RecordedPrograms.CONTENT_URI,
                new String[]{TvContract.RecordedPrograms._ID}, null, null,
                TvContract.RecordedPrograms.COLUMN_START_TIME_UTC_MILLIS + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return TvContract.buildRecordedProgramUri(cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            Logger.getInstance().error(TAG, "no recorded programs: " + e);
        }
        return null;
    }

    /** Starts the service of the channel's TV input for that channel. */
    public static void startService(Context context, String serviceId) {
        ServiceStarter channel = findChannel(serviceId);
        if (channel != null) {
            channel.startInputService(context, "serviceId", serviceId);
        }
    }

    /** Loads the channels and starts each TV input's service for recording. */
    public static void start(Context context) {
        initialize(context);
        Map<String, ServiceStarter> inputs = new LinkedHashMap<>();
        synchronized (ServiceStarter.class) {
            for (ServiceStarter channel : channels.values()) {
                inputs.put(channel.inputId, channel);
            }
        }
        for (ServiceStarter channel : inputs.values()) {
            channel.startInputService(context, "recording", "true");
        }
    }

    private void startInputService(Context context, String key, String value) {
        ServiceInfo service = input == null ? null : input.getServiceInfo();
        if (service == null) {
            Logger.getInstance().error(TAG, "no service for input " + inputId);
            return;
        }
        Intent intent = new Intent().setComponent(new ComponentName(service.packageName, service.name));
        intent.putExtra(key, value);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Logger.getInstance().error(TAG, "input service not started: " + e);
        }
    }

    private static String locator(int originalNetworkId, int transportStreamId, int serviceId) {
        return Integer.toHexString(originalNetworkId) + "." + Integer.toHexString(transportStreamId)
                + "." + Integer.toHexString(serviceId);
    }

    /** "VIDEO_FORMAT_1080I" gives 1080; an unknown format gives 0. */
    private static int videoLines(String videoFormat) {
        if (videoFormat == null) {
            return 0;
        }
        String digits = videoFormat.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The channel's TV input. */
    public TvInputInfo getChannel() {
        return input;
    }

    public Uri getUri() {
        return uri;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getChannelId() {
        return serviceId;
    }

    public String getInputId() {
        return inputId;
    }

    /** A reported position makes the channel ready; 0 (tuning) makes it not ready again. */
    public void setPosition(long position) {
        this.position = position;
        this.ready = position > 0;
    }

    public long getStartPosition() {
        return startPosition;
    }

    /** The first valid start position is the channel's time base. */
    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
        if (timeBase <= 0 && startPosition > 0) {
            timeBase = startPosition;
        }
    }

    public long getTimeBase() {
        return timeBase;
    }

    public boolean isReady() {
        return ready;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** The time-shift window: from the start position to the current one. */
    public long getDurationMillis() {
        return Math.max(0, position - startPosition);
    }
}
